/*
 * Publishes the selected tracker state and its tracker document as two workbench evaluation
 * sources that expressions can read by name. On component activation the provider registers itself
 * with the workbench evaluation service. Callers push new values through setSelectedTrackerState,
 * which stores both on the display thread and fires one change carrying both. getCurrentState
 * reports the same two keys, and both values are null until the first change.
 */
package io.toro.coder.tracker.ui.property;

import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.integrate.tracker.Document;

import java.util.Collections;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Pair;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * This service provides the selected tracker state and its document as evaluation sources.
 * 
 */
@Component(service = SelectedTrackerStateSourceProvider.class)
public class SelectedTrackerStateSourceProvider extends AbstractSourceProvider {
    public static final String SELECTED_TRACKER_STATE = "selectedTrackerState";

    public static final String SELECTED_TRACKER_STATE_DOCUMENT = "selectedTrackerStateDocument";

    /**
     * Lists every key that getCurrentState and the change events put in their maps.
     */
    public static final String[] SOURCE_NAMES = { SELECTED_TRACKER_STATE, SELECTED_TRACKER_STATE_DOCUMENT };

    private Document.State selectedTrackerState;

    private TrackerDocument trackerDocument;

    @SuppressWarnings("restriction")
    @Activate
    private void init() {
        // Needs a running workbench at activation, since the service is looked up from it.
        final IEvaluationService evaluationService = PlatformUI.getWorkbench().getService(IEvaluationService.class);
        evaluationService.addSourceProvider(this);
    }

    @Override
    public void dispose() {
    }

    @Override
    public Map<?, ?> getCurrentState() {
        final Pair<String, Document.State> selectedTrackerStatePair = Pair.of(SELECTED_TRACKER_STATE,
                selectedTrackerState);
        final Pair<String, TrackerDocument> trackerStateDocumentPair = Pair.of(SELECTED_TRACKER_STATE_DOCUMENT,
                trackerDocument);

        // HashMap accepts null values, so both keys are present even before any selection and then
        // map to null.
        return Collections.unmodifiableMap(CollectionLiterals.newHashMap(selectedTrackerStatePair,
                trackerStateDocumentPair));
    }

    @Override
    public String[] getProvidedSourceNames() {
        return SOURCE_NAMES;
    }

    public void setSelectedTrackerState(final TrackerDocument tracker, final Document.State selectedTrackerState) {
        // States and trackers are compared by reference; a new state or a different tracker with
        // the same state triggers an update.
        if (this.selectedTrackerState != selectedTrackerState || this.trackerDocument != tracker) {
            // Assigning inside the runnable means the fields change on the display thread, in the
            // same step as the event that announces them.
            final Runnable runnable = () -> {
                SelectedTrackerStateSourceProvider.this.selectedTrackerState = selectedTrackerState;
                SelectedTrackerStateSourceProvider.this.trackerDocument = tracker;

                final Pair<String, Document.State> selectedTrackerStatePair = Pair.of(SELECTED_TRACKER_STATE,
                        SelectedTrackerStateSourceProvider.this.selectedTrackerState);
                final Pair<String, TrackerDocument> trackerStateDocumentPair = Pair
                        .of(SELECTED_TRACKER_STATE_DOCUMENT, SelectedTrackerStateSourceProvider.this.trackerDocument);

                // Both values go out in one event, so listeners see a state and its document
                // change together rather than one at a time.
                fireSourceChanged(ISources.WORKBENCH,
                        Collections.unmodifiableMap(CollectionLiterals.newHashMap(selectedTrackerStatePair,
                                trackerStateDocumentPair)));
            };

            // syncExec blocks the caller until the runnable has run on the display thread; a
            // caller already on that thread runs it at once.
            PlatformUI.getWorkbench().getDisplay().syncExec(runnable);
        }
    }

}
