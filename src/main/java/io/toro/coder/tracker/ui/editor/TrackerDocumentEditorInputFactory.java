/*
 * Recreates tracker document editor inputs from mementos written by saveState. createElement reads
 * back the instance name and internal id, then looks up the instance in the store and its API
 * factory in the manager. It then fetches the document synchronously from the tracker API before
 * wrapping it in a new input.
 */
package io.toro.coder.tracker.ui.editor;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.integrate.tracker.Document;
import io.toro.integrate.tracker.TrackerApi;

import java.util.Optional;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * {@link IElementFactory} implementation for {@link TrackerDocumentEditorInput}s.
 *
 */
public class TrackerDocumentEditorInputFactory implements IElementFactory {

    /**
     * This is the value TrackerDocumentEditorInput returns from getFactoryId, which ties stored
     * mementos to this factory.
     */
    public static final String ID_FACTORY = TrackerDocumentEditorInputFactory.class.getName();

    /**
     * Memento keys shared by saveState and createElement. Renaming one stops inputs saved under
     * the old key from being restored.
     */
    private static final String MEMENTO_INSTANCE_NAME = "instanceName";
    private static final String MEMENTO_TRACKER_INTERNAL_ID = "trackerInternalId";

    /**
     * Holds the result of the lookup chain in createElement, kept as a field because the lambdas
     * there cannot assign a local.
     */
    private TrackerDocument trackerDocument;

    @Override
    public IAdaptable createElement(final IMemento memento) {

        final String instanceName = memento.getString(MEMENTO_INSTANCE_NAME);
        final String trackerInternalId = memento.getString(MEMENTO_TRACKER_INTERNAL_ID);

        final IntegrateInstanceStore instanceStore = CoderServiceUtil
                .getBundleService(IntegrateInstanceStore.class);
        final IntegrateInstanceManager instanceManager = CoderServiceUtil
                .getBundleService(IntegrateInstanceManager.class);

        // Each step runs only when the previous one found something. trackerDocument is therefore
        // assigned only when the instance, its API factory and the document all exist.
        instanceStore.getInstanceByName(instanceName).ifPresent(instance -> {
            instanceManager.getApiFactory(instance).ifPresent(apiFactory -> {
                final TrackerApi trackerApi = apiFactory.getTrackerApi();
                final Optional<Document> document = trackerApi.getDocument(trackerInternalId);
                document.ifPresent(doc -> trackerDocument = new TrackerDocument(doc, instance));
            });
        });

        // On a fresh factory where nothing was assigned, null is returned and no input is
        // restored.
        if (trackerDocument != null) {
            return new TrackerDocumentEditorInput(trackerDocument);
        }

        return null;
    }

    public static void saveState(final IMemento memento, final String instanceName, final String trackerInternalId) {
        memento.putString(MEMENTO_INSTANCE_NAME, instanceName);
        memento.putString(MEMENTO_TRACKER_INTERNAL_ID, trackerInternalId);
    }

}
