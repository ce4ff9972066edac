/*
 * Shows a tracker document in a multi-page form editor with Properties, States and Logs tabs, each
 * holding sections bound to the document. The toolbar buttons, the properties page action and the
 * refresh command all call refreshTrackerDocument. That method schedules a
 * RefreshTrackerDocumentJob, which fetches a fresh Document through the instance's tracker API. On
 * the UI thread the job then swaps the editor input and pushes the new document to every section
 * gathered in the sections set. Saving is disabled.
 */
package io.toro.coder.tracker.ui.editor;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.coder.tracker.ui.property.TrackerDocumentLogsSection;
import io.toro.coder.tracker.ui.property.TrackerDocumentSection;
import io.toro.coder.tracker.ui.property.TrackerDocumentStatesSection;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.tracker.Document;
import io.toro.integrate.tracker.TrackerApi;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Editor for displaying {@link TrackerDocument}s.
 *
 */
public class TrackerDocumentEditor extends FormEditor {

    /**
     * Set only in init from the input, so every refresh job asks for the internal id that was read
     * there.
     */
    private TrackerDocument trackerDocument;

    /**
     * Job that refreshes the tracker document by pulling document data from the
     * API underlying the Integrate instance.
     */
    private class RefreshTrackerDocumentJob extends FutureCoderJob<Document> {

        /**
         * Supplies the Integrate instance and internal id to fetch, and the instance that is
         * paired with the fetched result.
         */
        private TrackerDocument trackerDocument;

        public RefreshTrackerDocumentJob(final TrackerDocument trackerDocument) {
            this.trackerDocument = trackerDocument;
            // All refresh jobs of one editor share the same rule instance, which is created per
            // editor.
            setSchedulingRule(refreshJobRule);
        }

        /**
         * Runs in the job: it resolves the API factory for the document's instance, starts an
         * asynchronous fetch by internal id and then blocks on it. A failed future surfaces from
         * get as an exception, which becomes the job's failure.
         */
        @Override
        public Document executeJob(final IProgressMonitor monitor) throws Exception {

            final IntegrateInstanceManager instanceManager = CoderServiceUtil
                    .getBundleService(IntegrateInstanceManager.class);

            final Optional<IntegrateApiFactory> apiFactoryOpt = instanceManager
                    .getApiFactory(trackerDocument.getIntegrateInstance());
            if (apiFactoryOpt.isPresent()) {
                final IntegrateApiFactory apiFactory = apiFactoryOpt.get();
                final TrackerApi trackerApi = apiFactory.getTrackerApi();

                final CompletableFuture<Document> documentFuture = trackerApi
                        .getDocumentAsync(trackerDocument.getDocument().internalId());
                setFuture(documentFuture);

                return documentFuture.get();
            } else {
                // When the manager returns no API factory for the instance, the job fails with
                // this exception naming the instance.
                throw new IllegalStateException(String.format(
                        "Could not create API factory from the current Integrate instance '%s'",
                        trackerDocument.getIntegrateInstance().getName()));
            }
        }

        /**
         * A null result leaves the editor untouched. Otherwise the fetched Document is wrapped
         * with the original instance and applied on the UI thread.
         */
        @Override
        public void jobCompleted(final IProgressMonitor monitor, final Document jobResult) {
            super.jobCompleted(monitor, jobResult);

            if (jobResult == null) {
                return;
            }

            final TrackerDocument trackerDocument = new TrackerDocument(jobResult,
                    this.trackerDocument.getIntegrateInstance());

            // getDisplay on a disposed container would throw, so a closed editor is detected
            // before the display is reached.
            if (getContainer().isDisposed()) {
                return;
            }

            // syncExec blocks the job thread until the UI thread has run the update. The editor
            // may close between the earlier check and this run, which is why the check is repeated
            // inside.
            getContainer().getDisplay().syncExec(() -> {
                if (getContainer().isDisposed()) {
                    return;
                }

                // Replaces the editor input with one built from the fetched document. The
                // trackerDocument field, which later refreshes start from, is not changed here.
                setInput(new TrackerDocumentEditorInput(trackerDocument));

                final StructuredSelection documentSelection = new StructuredSelection(trackerDocument);
                // Each section gets the new document as a one-element selection. SafeRunnable
                // keeps an exception in one section from stopping the updates to the others, and
                // HashSet iteration fixes no order among sections.
                sections.forEach(section -> SafeRunnable.run(() -> section.setInput(TrackerDocumentEditor.this, documentSelection)));
            });
        }

    }

    /**
     * Targets for refresh results, filled by createStatesPage, createLogsPage and
     * initializePageSwitching.
     */
    private Set<TrackerDocumentSection> sections = new HashSet<>();

    /**
     * The most recently started refresh job, kept so dispose can cancel it. Each refresh
     * overwrites it, so earlier jobs are no longer referenced.
     */
    private RefreshTrackerDocumentJob refreshJob;

    /**
     * Prevents the initiation of simultaneous refresh jobs. This also prevents
     * the calls to update the {@link TrackerDocumentSection}s from fighting
     * each other.
     */
    private ISchedulingRule refreshJobRule = new MutexSchedulingRule(this);

    /**
     * Null until createPropertiesPage runs. It is kept so initializePageSwitching can reach the
     * page's sections.
     */
    private TrackerDocumentPropertiesPage propertiesPage;

    /**
     * The editor is read-only: doSave and doSaveAs do nothing and isSaveAsAllowed returns false.
     */
    @Override
    public void doSave(final IProgressMonitor monitor) {
        // do nothing
    }

    @Override
    public void doSaveAs() {
        // do nothing
    }

    /**
     * Any other input type is rejected before super.init, so the cast below cannot fail. Part name
     * and tool tip come from the input, e.g. a shortened id in the name and the full id in the
     * tool tip.
     */
    @Override
    public void init(final IEditorSite site, final IEditorInput input) throws PartInitException {
        if (!TrackerDocumentEditorInput.class.isInstance(input)) {
            throw new PartInitException("input must be an instance of " + TrackerDocumentEditorInput.class.getSimpleName());
        }

        super.init(site, input);

        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());

        final TrackerDocumentEditorInput editorInput = (TrackerDocumentEditorInput) input;
        trackerDocument = editorInput.getTrackerDocument();
    }

    /**
     * Registers the properties page's details and properties sections so refreshes reach them too.
     * This is skipped when no properties page has been constructed.
     */
    @Override
    protected void initializePageSwitching() {
        super.initializePageSwitching();

        if (propertiesPage != null) {
            // These sections should automatically update upon job completion
            sections.add(propertiesPage.getDetailsSection());
            sections.add(propertiesPage.getPropertiesSection());
        }
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Adds the Properties, States and Logs tabs in that order. All three share one try block, so a
     * PartInitException from the properties page also skips the other two. That failure is shown
     * to the user and logged rather than rethrown.
     */
    @Override
    protected void addPages() {
        try {
            createPropertiesPage();
            createStatesPage();
            createLogsPage();
        } catch (final PartInitException e) {
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to create form pages", e),
                    StatusManager.SHOW | StatusManager.LOG);
        }
    }

    public TrackerDocument getTrackerDocument() {
        return trackerDocument;
    }

    /**
     * Cancels the latest refresh before the widgets go away. A job that finishes anyway is stopped
     * by the disposal checks in jobCompleted.
     */
    @Override
    public void dispose() {
        if (refreshJob != null) {
            refreshJob.setCanceled(true);
        }

        super.dispose();
    }

    private void createPropertiesPage() throws PartInitException {
        propertiesPage = new TrackerDocumentPropertiesPage(this);
        addPage(propertiesPage);
    }

    /**
     * Builds a one-column page with the refresh toolbar above a States section that fills the rest
     * of the page. The section gets the current document at once, and the tab index returned by
     * addPage is used to label it.
     */
    private void createStatesPage() {
        final Composite statesPage = new Composite(getContainer(), SWT.NONE);

        GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).applyTo(statesPage);

        makeRefreshToolBar(statesPage);

        final TrackerDocumentStatesSection statesSection = new TrackerDocumentStatesSection();
        statesSection.createControls(statesPage, null);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(statesSection.getControl());
        statesSection.setInput(this, new StructuredSelection(trackerDocument));
        setPageText(addPage(statesPage), "States");

        sections.add(statesSection);
    }

    /**
     * Same layout as the States page, holding a Logs section. It is registered in sections so
     * refreshes update it as well.
     */
    private void createLogsPage() {
        final Composite logsPage = new Composite(getContainer(), SWT.NONE);

        GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).applyTo(logsPage);

        makeRefreshToolBar(logsPage);

        final TrackerDocumentLogsSection logsSection = new TrackerDocumentLogsSection();
        logsSection.createControls(logsPage, null);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(logsSection.getControl());
        logsSection.setInput(this, new StructuredSelection(trackerDocument));
        setPageText(addPage(logsPage), "Logs");

        sections.add(logsSection);
    }

    private void makeRefreshToolBar(final Composite parent) {
        // A flat toolbar aligned to the trailing end of the page's top row.
        final ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
        GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(toolBar);
        CoderStyleUtil.styleFlatButton(toolBar);

        final ToolItem refreshBtn = new ToolItem(toolBar, SWT.NONE);
        refreshBtn.setImage(CoderUIPlugin.getImage(Images.REFRESH));
        refreshBtn.setToolTipText("Refresh Tracker Document");
        // The button triggers the same refresh as the command handler and the properties page
        // action.
        refreshBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(evt -> refreshTrackerDocument()));
    }

    void refreshTrackerDocument() {
        // Each call builds a new job from the document read in init and runs it against the
        // editor's shell.
        refreshJob = new RefreshTrackerDocumentJob(trackerDocument);

        CoderUIJobRunner.getInstance().runUIJob("Refreshing Tracker Document", getEditorSite().getShell(), refreshJob,
                true);
    }

}
