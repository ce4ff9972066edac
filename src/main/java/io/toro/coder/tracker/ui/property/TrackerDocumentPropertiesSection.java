/*
 * Shows the key/value properties of the selected tracker document in the inherited two-column
 * table and fetches them in a background job. setInput picks the API for the document's integrate
 * instance, cancels any running fetch, shows the loading panel and starts a TrackerPropertiesJob.
 * When that job completes or fails, it switches the stack back to the table or to the error panel,
 * on the UI thread. The fetched properties go into a WritableSet that the table observes, so
 * replacing its contents redraws the rows. Only the value column is given editing support.
 */
package io.toro.coder.tracker.ui.property;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.tracker.Document;
import io.toro.integrate.tracker.TrackerApi;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.databinding.observable.set.WritableSet;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.databinding.viewers.ObservableSetContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerDocumentPropertiesSection extends TrackerDocumentSection {
    private static final Logger logger = LoggerFactory.getLogger(TrackerDocumentPropertiesSection.class);

    private TrackerApi trackerApi;
    /**
     * The table observes this set through ObservableSetContentProvider, so rows appear and vanish
     * as the set changes; it is only modified inside Display.asyncExec.
     */
    private WritableSet<Document.Property> documentProperties;
    private TrackerPropertiesJob trackerPropertiesJob;
    /**
     * The document whose properties were last requested; selecting it again skips the fetch.
     */
    private TrackerDocument trackerDocument;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        documentProperties = new WritableSet<>();
        // The content provider has to be set before setInput, which JFace requires of a structured
        // viewer.
        tableViewer.setContentProvider(new ObservableSetContentProvider());
        tableViewer.setInput(documentProperties);

        tableViewerPropertyColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Rows are Document.Property elements; anything else falls back to the default
                // text.
                if (element instanceof Document.Property) {
                    return ((Document.Property) element).key();
                }
                return super.getText(element);
            }
        });

        tableViewerValueColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof Document.Property) {
                    return ((Document.Property) element).value();
                }
                return super.getText(element);
            }
        });

        tableViewerValueColumn.setEditingSupport(new DocumentEditingSuport(tableViewer) {
            @Override
            protected Object getValue(Object element) {
                if (element instanceof Document.Property) {
                    return ((Document.Property) element).value();
                }
                return null;
            }

            @Override
            protected String getSelectedPropertyName() {
                // Returns the key of the first selected row, or null when nothing or a
                // non-property is selected; the table allows a single selection, so the first
                // element is the only one.
                IStructuredSelection selection = TrackerDocumentPropertiesSection.this.tableViewer.getStructuredSelection();

                if (!selection.isEmpty() && (selection.getFirstElement() instanceof Document.Property)) {
                    return ((Document.Property) selection.getFirstElement()).key();
                }

                return null;
            }
        });
    }

    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);

        if (selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;

            if (structuredSelection.getFirstElement() instanceof TrackerDocument) {
                TrackerDocument selectedTrackerDocument = (TrackerDocument) structuredSelection.getFirstElement();

                // Reselecting the same document (by equals) leaves the table as it is and starts
                // no fetch.
                if (selectedTrackerDocument.equals(trackerDocument)) {
                    return;
                }

                // An absent factory throws here, before the document is kept, so a later selection
                // loads it.
                IntegrateApiFactory integrateApiFactory = integrateInstanceManager.getApiFactory(selectedTrackerDocument.getIntegrateInstance())
                        .get();
                trackerApi = integrateApiFactory.getTrackerApi();
                trackerDocument = selectedTrackerDocument;

                // Marks the previous fetch cancelled before the field is replaced by the new job,
                // so only the newest selection's job is tracked.
                if (trackerPropertiesJob != null && !trackerPropertiesJob.isCanceled()) {
                    trackerPropertiesJob.setCanceled(true);
                }

                trackerPropertiesJob = new TrackerPropertiesJob(selectedTrackerDocument);
                // The loading panel stays on top until the job's completion or exception handler
                // swaps it.
                stackLayout.topControl = loadingLogoComposite;
                stackComposite.layout();
                CoderJobRunner.getInstance().runJob("Fetching document properties", trackerPropertiesJob);
            }
        }
    }

    @Override
    protected String getSelectedPropertyValue() {
        IStructuredSelection selection = tableViewer.getStructuredSelection();

        if (!selection.isEmpty() && (selection.getFirstElement() instanceof Document.Property)) {
            return ((Document.Property) selection.getFirstElement()).value();
        }
        // An empty string rather than null; the copy action copies nothing for an empty value,
        // which SWT's clipboard rejects, as it does null.
        return "";
    }

    /**
     * An inner class, so it can reach the section's trackerApi, property set and stack panels; it
     * holds its own document, so a later selection does not change what it fetches.
     */
    private class TrackerPropertiesJob extends AbstractCoderJob<Set<Document.Property>> {
        private TrackerDocument trackerDocument;
        private CompletableFuture<Document> completableFutureDocuments;

        public TrackerPropertiesJob(TrackerDocument trackerDocument) {
            this.trackerDocument = trackerDocument;
        }

        @Override
        public void jobCancelled(IProgressMonitor monitor) {
            super.jobCancelled(monitor);
            if (completableFutureDocuments != null) {
                // Cancelling the future makes the blocked get() in executeJob throw
                // CancellationException.
                completableFutureDocuments.cancel(true);
            }
        }

        @Override
        public Set<Document.Property> executeJob(IProgressMonitor monitor) throws Exception {
            // Runs off the UI thread: it blocks on the async API call and returns the property set
            // of the freshly fetched document, looked up by its internalId.
            Document document = trackerDocument.getDocument();
            completableFutureDocuments = trackerApi.getDocumentAsync(document.internalId());
            return completableFutureDocuments.get().properties();
        }

        @Override
        public void jobCompleted(IProgressMonitor monitor, Set<Document.Property> jobResult) {
            super.jobCompleted(monitor, jobResult);

            // The set and widgets belong to the UI thread, so the update is posted to it; clear
            // followed by addAll replaces the rows instead of merging them with the previous
            // document's.
            Display.getDefault().asyncExec(() -> {
                documentProperties.clear();
                documentProperties.addAll(jobResult);
                // Resets the status so the Details dialog does not show a stale error.
                setErrorStatus(Status.OK_STATUS);
                stackLayout.topControl = tableComposite;
                stackComposite.layout();
            });
        }

        @Override
        public Set<Document.Property> handleException(IProgressMonitor monitor, Throwable jobException) {
            logger.error("Failed to fetch document properties", jobException);

            Display.getDefault().asyncExec(() -> {
                // Uses the cause when there is one, e.g. the exception wrapped by the
                // ExecutionException from get(), so the dialog shows the underlying failure.
                setErrorStatus(ExceptionUtil.createMultiStatus(null, (jobException.getCause() != null) ? jobException.getCause() : jobException));
                stackLayout.topControl = errorLogoComposite;
                stackComposite.layout();
            });

            // A failure yields a null result; the error panel is shown instead of the table.
            return null;
        }
    }
}
