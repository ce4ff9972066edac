/*
 * Shows the log entries of the selected tracker document in a sortable three-column table, loaded
 * through the tracker API in a background job. setInput does nothing when the same document is
 * selected again. Otherwise it clears the rows, flags the previous fetch as cancelled, shows the
 * loading view and starts a new job. The job finds a tracker API for the document's Integrate
 * instance, loads the document asynchronously and returns its logs. Its completion and failure
 * handlers then post back to the display thread, to fill the observable list or to show the error
 * view. Message cells open the read-only text dialog, titled with the log's time and type.
 */
package io.toro.coder.tracker.ui.property;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.tracker.Document;
import io.toro.integrate.tracker.TrackerApi;

import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerDocumentLogsSection extends TrackerDocumentSection {
    private static final Logger logger = LoggerFactory.getLogger(TrackerDocumentLogsSection.class);
    /**
     * Observable list bound to the table; setDocumentLogs replaces its contents on the display
     * thread.
     */
    private IObservableList<Document.Log> documentLogs;
    /**
     * The last document whose logs were requested; setInput compares against it to skip fetching
     * the same document twice.
     */
    private TrackerDocument trackerDocument;
    /**
     * The most recent fetch job; setInput flags it as cancelled when a different document is
     * selected.
     */
    private FetchDocumentLogsJob fetchLogsJob;

    @Override
    public void createControls (Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        this.documentLogs = new WritableList<>();
        this.tableViewer.setContentProvider(new ObservableListContentProvider());
        this.tableViewer.setInput(this.documentLogs);
        // The inherited property column is reused to show the time.
        tableViewerPropertyColumn.getColumn().setText("Time Received");
        this.tableViewerPropertyColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText (Object element) {
                return getTimeReceived((Document.Log) element);
            }
        });
        // This extra column is added after the inherited ones and holds the log type.
        TableViewerColumn typeCol = new TableViewerColumn(this.tableViewer, SWT.NONE);
        typeCol.getColumn().setText("Type");
        typeCol.getColumn().setResizable(true);
        typeCol.getColumn().setMoveable(true);
        typeCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText (Object element) {
                Document.Log log = (Document.Log) element;
                return log.type();
            }
        });
        this.tableViewerValueColumn.getColumn().setText("Message");
        this.tableViewerValueColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText (Object element) {
                return ((Document.Log) element).message();
            }
        });
        // Supplies the dialog title and the message shown in the read-only text dialog.
        this.tableViewerValueColumn.setEditingSupport(new DocumentEditingSuport(this.tableViewer) {
            @Override
            protected String getSelectedPropertyName () {
                IStructuredSelection selection = TrackerDocumentLogsSection.this.tableViewer.getStructuredSelection();
                if (selection.getFirstElement() instanceof Document.Log) {
                    Document.Log log = (Document.Log) selection.getFirstElement();
                    // For example, the title reads as the formatted time, a dash, then the log
                    // type.
                    return getTimeReceived(log) + " - " + log.type();
                }

                return null;
            }

            @Override
            protected Object getValue (Object element) {
                if (element instanceof Document.Log) {
                    return ((Document.Log) element).message();
                }

                return null;
            }
        });
        Table table = this.tableViewer.getTable();
        // Shows creation-order column 2 between columns 0 and 1; with the type column created
        // last, Type appears between Time Received and Message.
        table.setColumnOrder(new int[] {0, 2, 1});
        // Each column registers an ascending and a descending comparator with the inherited sort
        // helper.
        addColumnSortSelectionListener(this.tableViewer, this.tableViewerPropertyColumn, new TimeRecievedComparator(true), new TimeRecievedComparator(false));
        addColumnSortSelectionListener(this.tableViewer, typeCol, new LogTypeComparator(true), new LogTypeComparator(false));
        addColumnSortSelectionListener(this.tableViewer, this.tableViewerValueColumn, new LogMessageComparator(true), new LogMessageComparator(false));
        // The table's parent must use a TableColumnLayout, or this cast throws a
        // ClassCastException.
        TableColumnLayout layout = (TableColumnLayout) this.tableViewer.getTable().getParent().getLayout();
        // The weights 30, 20 and 50 add up to 100, so the columns split the width in those
        // proportions; for example, about 600 pixels become 180, 120 and 300.
        layout.setColumnData(tableViewerPropertyColumn.getColumn(), new ColumnWeightData(30, true));
        layout.setColumnData(typeCol.getColumn(), new ColumnWeightData(20, true));
        layout.setColumnData(this.tableViewerValueColumn.getColumn(), new ColumnWeightData(50, true));
    }

    @Override
    protected String getSelectedPropertyValue () {
        IStructuredSelection selection = this.tableViewer.getStructuredSelection();
        // With an empty selection the first element is null, which fails the instanceof check and
        // gives the empty string.
        if (selection.getFirstElement() instanceof Document.Log) {
            Document.Log log = (Document.Log) selection.getFirstElement();
            // Produces text of the form "time - type: message" for the selected log.
            return getTimeReceived(log) + " - " + log.type() + ": " + log.message();
        }

        return "";
    }

    @Override
    public void setInput (IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);
        if (selection instanceof IStructuredSelection) {
            Object element = ((IStructuredSelection) selection).getFirstElement();
            if (element instanceof TrackerDocument) {
                TrackerDocument selectedTrackerDocument = (TrackerDocument) element;
                // On the first selection trackerDocument is null, so equals is false and a fetch
                // always starts.
                if (selectedTrackerDocument.equals(this.trackerDocument)) {
                    return;
                }

                this.documentLogs.clear();
                this.trackerDocument = selectedTrackerDocument;
                // Any still-active previous fetch is flagged as cancelled before the new job
                // replaces it.
                if (this.fetchLogsJob != null && !fetchLogsJob.isCanceled()) {
                    this.fetchLogsJob.setCanceled(true);
                }

                this.fetchLogsJob = new FetchDocumentLogsJob(this.trackerDocument);
                // The loading view stays on top until the job's completion or error handler
                // switches the stack.
                this.stackLayout.topControl = this.loadingLogoComposite;
                this.stackComposite.layout();
                CoderJobRunner.getInstance().runJob("Fetching document logs", this.fetchLogsJob);
            }
        }
    }

    private String getTimeReceived (Document.Log log) {
        // timeReceived is taken as epoch milliseconds.
        return this.simpleDateFormat.format(new Date(log.timeReceived()));
    }

    private void setDocumentLogs (Set<Document.Log> logs) {
        // Clearing before addAll replaces the earlier rows instead of adding to them.
        this.documentLogs.clear();
        this.documentLogs.addAll(logs);
    }

    private class FetchDocumentLogsJob extends FutureCoderJob<Set<Document.Log>> {
        private TrackerDocument trackerDocument;

        public FetchDocumentLogsJob (TrackerDocument trackerDocument) {
            this.trackerDocument = trackerDocument;
        }

        @Override
        public Set<Document.Log> executeJob (IProgressMonitor monitor) throws Exception {
            IntegrateInstanceManager instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
            // An empty Optional means no API factory could be made for the document's instance,
            // which the check below turns into an error.
            Optional<TrackerApi> trackerApi = instanceManager.getApiFactory(this.trackerDocument.getIntegrateInstance()).map(IntegrateApiFactory::getTrackerApi);

            if (!trackerApi.isPresent()) {
                throw new IllegalStateException(String.format("Could not create API factory from selected Integrate instance '%s'", this.trackerDocument.getIntegrateInstance().getName()));
            }

            Document document = this.trackerDocument.getDocument();
            CompletableFuture<Document> future = trackerApi.get().getDocumentAsync(document.internalId());
            // The pending future is registered with the base job before this thread blocks on it.
            setFuture(future);
            // get blocks until the document arrives; a failed future throws an ExecutionException,
            // and handleException unwraps its cause.
            return future.get().logs();
        }

        @Override
        public void jobCompleted (IProgressMonitor monitor, Set<Document.Log> jobResult) {
            super.jobCompleted(monitor, jobResult);
            // Widget and list updates must run on the display thread, so they are posted with
            // asyncExec.
            Display.getDefault().asyncExec(() -> {
                setDocumentLogs(jobResult);
                setErrorStatus(Status.OK_STATUS);
                stackLayout.topControl = tableComposite;
                stackComposite.layout();
            });
        }

        @Override
        public Set<Document.Log> handleException (IProgressMonitor monitor, Throwable jobException) {
            super.handleException(monitor, jobException);
            logger.error("Failed to fetch document logs", jobException);
            Display.getDefault().asyncExec(() -> {
                // Reports the underlying cause when there is one, for example the exception
                // wrapped inside an ExecutionException.
                setErrorStatus(ExceptionUtil.createMultiStatus(null, (jobException.getCause() != null) ? jobException.getCause() : jobException));
                stackLayout.topControl = errorLogoComposite;
                stackComposite.layout();
            });

            // The null result is never shown, because the error view replaces the table.
            return null;
        }
    }

    private class TimeRecievedComparator extends ViewerComparator {
        private int order;

        public TimeRecievedComparator(boolean ascending) {
            this.order = ascending ? 1 : -1;
        }

        @Override
        public int compare (Viewer viewer, Object e1, Object e2) {
            long timeReceived1 = ((Document.Log) e1).timeReceived();
            long timeReceived2 = ((Document.Log) e2).timeReceived();
            // An order of 1 keeps the natural order and -1 reverses it; for times 5 and 9,
            // Long.compare is negative, so 5 sorts first ascending and last descending.
            return this.order * Long.compare(timeReceived1, timeReceived2);
        }
    }

    private class LogTypeComparator extends ViewerComparator {
        private int order;

        public LogTypeComparator(boolean ascending) {
            this.order = ascending ? 1 : -1;
        }

        @Override
        public int compare (Viewer viewer, Object e1, Object e2) {
            String type1 = ((Document.Log) e1).type();
            String type2 = ((Document.Log) e2).type();
            // String.compareTo is case-sensitive, so uppercase types sort before lowercase ones in
            // ascending order.
            return this.order * type1.compareTo(type2);
        }
    }

    private class LogMessageComparator extends ViewerComparator {
        private int order;

        public LogMessageComparator(boolean ascending) {
            this.order = ascending ? 1 : -1;
        }

        @Override
        public int compare (Viewer viewer, Object e1, Object e2) {
            String message1 = ((Document.Log) e1).message();
            String message2 = ((Document.Log) e2).message();
            // Messages are also compared with case-sensitive String.compareTo, and the sign flips
            // for descending order.
            return this.order * message1.compareTo(message2);
        }
    }
}
