/*
 * Shows the states of a selected tracker document in a property section and lets the user preview,
 * download or resubmit them. setInput resolves the tracker API for the document's Integrate
 * instance and starts a background job that fetches the states. When that job finishes, it fills
 * an observable set that a sorted table displays, and adds or removes a resubmit column depending
 * on whether any state can be resubmitted. Selecting a row records the state and builds an XML or
 * JSON read-only preview, or a too-large notice, whose content another job loads. Jobs return UI
 * changes through Display.asyncExec, and stackLayout switches between the loading, table and error
 * views.
 */
package io.toro.coder.tracker.ui.property;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.tracker.Document;
import io.toro.integrate.tracker.TrackerApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.set.WritableSet;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.databinding.viewers.ObservableSetContentProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerDocumentStatesSection extends TrackerDocumentSection {

	/**
	 * Resubmits one state of a document through the tracker API of the section's current Integrate
	 * instance. The future is registered with setFuture before the job blocks on it, and the
	 * returned Document is the job's result.
	 */
	private class ResubmitDocumentJob extends FutureCoderJob<Document> {

		private Document document;

		private Document.State state;

		private ResubmitDocumentJob(Document document, Document.State state) {
			this.document = document;
			this.state = state;
		}

		@Override
		public Document executeJob(IProgressMonitor monitor) throws Exception {
			// The API factory is resolved again on each run instead of using the trackerApi field.
			// If no factory is present, the job fails with an IllegalStateException that names the
			// instance.
			IntegrateInstance integrateInstance = trackerDocument.getIntegrateInstance();
			Optional<IntegrateApiFactory> integrateApiFactory = integrateInstanceManager
					.getApiFactory(integrateInstance);
			if (integrateApiFactory.isPresent()) {
				TrackerApi trackerApi = integrateApiFactory.get().getTrackerApi();
				CompletableFuture<Document> future = trackerApi.resubmitDocumentAsync(document, state);
				setFuture(future);
				return future.get();
			} else {
				throw new IllegalStateException(String.format(
						"Could not create API factory from the Integrate instance '%s'", integrateInstance.getName()));
			}
		}
	}

	/**
	 * Writes the full content of a state to the file the user chose. The result is true on success
	 * and false from handleException, and only success opens the confirmation dialog.
	 */
	private class TrackerStateDownloadContentJob extends AbstractCoderJob<Boolean> {

		private String fileName;

		private Document.State selectedState;

		public TrackerStateDownloadContentJob(String fileName, Document.State selectedState) {
			this.fileName = fileName;
			this.selectedState = selectedState;
		}

		@Override
		public Boolean executeJob(IProgressMonitor monitor) throws Exception {
			// Try-with-resources closes the file stream even when writeContent throws, so a failed
			// download does not leave it open.
			try (DownloadFileOutputStream fileOutputStream = new DownloadFileOutputStream(new File(fileName), monitor)) {
				selectedState.writeContent(fileOutputStream);
			}
			return true;
		}

		@Override
		public void jobCompleted(IProgressMonitor monitor, Boolean jobResult) {
			super.jobCompleted(monitor, jobResult);
			// The success dialog is opened through asyncExec on the default display, parented to
			// the active workbench window's shell.
			Display.getDefault()
					.asyncExec(() -> MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell(), "Success", "Successfully downloaded state content."));

		}

		@Override
		public Boolean handleException(IProgressMonitor monitor, Throwable jobException) {
			super.handleException(monitor, jobException);
			return false;
		}
	}

	/**
	 * Reads a state's whole content into memory and shows it in the preview document. The caller
	 * only starts it for states below MAX_FILE_SIZE. On failure, the preview composite is disposed
	 * so that the sash shows only the table.
	 */
	private class TrackerStateGetContentJob extends AbstractCoderJob<String> {

		private final Document.State selectedState;

		/**
		 * The preview document of this job's state, taken when the job is made.
		 */
		private final IDocument document = TrackerDocumentStatesSection.this.document;

		public TrackerStateGetContentJob(TrackerDocument trackerDocument, Document.State selectedState) {
			this.selectedState = selectedState;
		}

		@Override
		public String executeJob(IProgressMonitor monitor) throws Exception {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			selectedState.writeContent(baos);
			// The content is decoded as UTF-8, whatever the platform's default charset.
			return baos.toString(StandardCharsets.UTF_8);
		}

		@Override
		public void jobCompleted(IProgressMonitor monitor, String jobResult) {
			// Calling super first keeps the framework's completion handling ahead of the UI
			// update.
			super.jobCompleted(monitor, jobResult);
			// Sets the viewer document of this job's state, so a later selection's viewer keeps its
			// own content.
			Display.getDefault().asyncExec(() -> document.set(jobResult));
		}

		@Override
		public String handleException(IProgressMonitor monitor, Throwable jobException) {
			// Disposing sourceViewerComposite makes the next row selection see it as disposed, so
			// that selection builds a fresh one.
			String exception = super.handleException(monitor, jobException);
			Display.getDefault().asyncExec(() -> {
				sourceViewerComposite.dispose();
				sashForm.requestLayout();
			});
			return exception;
		}
	}

	/**
	 * Fetches the document again by its internal id and returns its states. Completion and failure
	 * both update the table, the error status and the visible stack page on the UI thread.
	 */
	private class TrackerStateJob extends AbstractCoderJob<Set<Document.State>> {

		private TrackerDocument trackerDocument;

		private CompletableFuture<Document> completableFutureDocuments;

		public TrackerStateJob(TrackerDocument trackerDocument) {
			this.trackerDocument = trackerDocument;
		}

		/**
		 * completableFutureDocuments is only set once executeJob has sent the request. A cancel
		 * before that point cancels just the job, and a cancel after it also interrupts the
		 * pending future.
		 */
		@Override
		public void jobCancelled(IProgressMonitor monitor) {
			super.jobCancelled(monitor);
			if (completableFutureDocuments != null) {
				completableFutureDocuments.cancel(true);
			}
		}

		@Override
		public Set<Document.State> executeJob(IProgressMonitor monitor) throws Exception {
			Document document = trackerDocument.getDocument();
			// Uses the section's trackerApi field, which setInput assigns before it creates this
			// job.
			completableFutureDocuments = trackerApi.getDocumentAsync(document.internalId());
			return completableFutureDocuments.get().states();
		}

		@Override
		public void jobCompleted(IProgressMonitor monitor, Set<Document.State> jobResult) {
			super.jobCompleted(monitor, jobResult);
			Display.getDefault().asyncExec(() -> {
				// The set is cleared and the columns are updated before addAll, so the resubmit
				// column already exists when the new rows arrive.
				documentStates.clear();
				updateStateTableViewerColumns(jobResult);
				documentStates.addAll(jobResult);
				setErrorStatus(Status.OK_STATUS);
				stackLayout.topControl = sashForm;
				stackComposite.layout();
			});
		}

		@Override
		public Set<Document.State> handleException(IProgressMonitor monitor, Throwable jobException) {
			logger.error("Failed to fetch document states", jobException);
			Display.getDefault().asyncExec(() -> {
				// Uses the cause when there is one, such as the exception that an
				// ExecutionException from future.get() wraps, so the status shows the underlying
				// error.
				setErrorStatus(ExceptionUtil.createMultiStatus(null,
						jobException.getCause() != null ? jobException.getCause() : jobException));
				stackLayout.topControl = errorLogoComposite;
				stackComposite.layout();
			});
			return null;
		}
	}

	/**
	 * Sorts by timeReceived. ascending=true puts the earlier state first: 100 sorts before 200.
	 */
	private class TimeRecievedComparator extends ViewerComparator {

		/**
		 * Holds 1 or -1 and is multiplied into Long.compare. For descending with times 100 and
		 * 200, Long.compare gives -1, which becomes 1, so 200 sorts first.
		 */
		private int order;

		public TimeRecievedComparator(boolean ascending) {
			this.order = ascending ? 1 : -1;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			long timeReceived1 = ((Document.State) e1).timeReceived();
			long timeReceived2 = ((Document.State) e2).timeReceived();
			return order * Long.compare(timeReceived1, timeReceived2);
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(TrackerDocumentStatesSection.class);

	/**
	 * A state whose contentSize is at or above this limit gets the too-large notice instead of a
	 * preview.
	 */
	private static final int MAX_FILE_SIZE = 5_000_000;

	private TrackerApi trackerApi;

	/**
	 * The observable set the table is bound to. TrackerStateJob changes it only inside asyncExec,
	 * so its rows change on the UI thread.
	 */
	private WritableSet<Document.State> documentStates;

	private TrackerStateJob trackerStateJob;

	private ResubmitDocumentJob resubmitDocumentJob;

	private SourceViewer sourceViewer;

	/**
	 * The current preview's document, replaced on every row selection. Each content job captures
	 * the value that is current when the job is created.
	 */
	private IDocument document;

	private SashForm sashForm;

	private Composite sourceViewerComposite;

	private Composite sourceViewerStackComposite;

	private Composite unableToDownloadLogoComposite;

	private StackLayout sourceViewerStackLayout;

	/**
	 * The Document of the tracker document taken at setInput. Resubmission sends this object
	 * together with the selected state.
	 */
	private Document currentDocument;

	private TrackerDocument trackerDocument;

	/**
	 * Set on each row selection and reset to null when setInput switches to another document.
	 */
	private Document.State selectedState;

	private TableColumnLayout tableColumnLayout;

	private TableViewerColumn resubmitColumn;

	@Override
	protected void createTableViewer(final Composite parent) {

		// The sash starts with only the table. The preview stack is added as its second child on
		// the first row selection.
		sashForm = new SashForm(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(sashForm);

		Composite tableViewerComposite = new Composite(sashForm, SWT.NONE);
		tableViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).span(2, 1)
				.applyTo(tableViewerComposite);

		tableViewer = new TableViewer(tableViewerComposite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		// Rows count as the same element only when they are the same instance, even if two State
		// objects are equal.
		tableViewer.setComparer(new IElementComparer() {
			public int hashCode(Object element) {
				return element.hashCode();
			}

			public boolean equals(Object first, Object second) {
				if (first == second) {
					return true;
				} else {
					return false;
				}
			}
		});
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(false);
		// ObservableSetContentProvider turns adds to and removes from documentStates into table
		// row updates.
		tableViewer.setContentProvider(new ObservableSetContentProvider());
		documentStates = new WritableSet<>();
		tableViewer.setInput(documentStates);

		tableColumnLayout = new TableColumnLayout();
		tableViewerComposite.setLayout(tableColumnLayout);

		TableViewerColumn timeRecieveColumn = createTableViewerColumn(tableViewer, "Time Received");
		timeRecieveColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Document.State) {
					return simpleDateFormat.format(((Document.State) element).timeReceived());
				}
				return super.getText(element);
			}
		});
		// Only sort by time received, newest first until the header is clicked
		TimeRecievedComparator ascendingTimeRecievedComparator = new TimeRecievedComparator(true);
		TimeRecievedComparator descendingTimeRecievedComparator = new TimeRecievedComparator(false);
		tableViewer.setComparator(descendingTimeRecievedComparator);
		addColumnSortSelectionListener(tableViewer, timeRecieveColumn, ascendingTimeRecievedComparator,
				descendingTimeRecievedComparator);

		TableViewerColumn stateColumn = createTableViewerColumn(tableViewer, "State");
		stateColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Document.State) {
					return ((Document.State) element).name();
				}
				return super.getText(element);
			}
		});
		// The cell value matches getSelectedPropertyValue: the formatted time, a space and the
		// state name.
		stateColumn.setEditingSupport(new DocumentEditingSuport(tableViewer) {

			@Override
			protected Object getValue(Object element) {
				if (element instanceof Document.State) {
					return getStatePropertyValue(element);
				}
				return null;
			}

			@Override
			protected String getSelectedPropertyName() {
				return "State Property";
			}

		});

		// Both columns share the width equally and remain resizable. The optional resubmit column
		// takes its own weight of 30.
		tableColumnLayout.setColumnData(timeRecieveColumn.getColumn(), new ColumnWeightData(50, true));
		tableColumnLayout.setColumnData(stateColumn.getColumn(), new ColumnWeightData(50, true));

		sourceViewerStackLayout = new StackLayout();
		// Each selection records the state and publishes it, with its tracker document, to
		// SelectedTrackerStateSourceProvider. It then shows either the too-large notice or a fresh
		// viewer for that state.
		tableViewer.getTable().addSelectionListener((ISelectionListener) listener -> {
			selectedState = (Document.State) tableViewer.getStructuredSelection().getFirstElement();
			CoderServiceUtil.getBundleService(SelectedTrackerStateSourceProvider.class)
					.setSelectedTrackerState(trackerDocument, selectedState);
			// setInput disposes this stack on each new input, so the first selection after that
			// rebuilds it as the sash's second child.
			if (sourceViewerStackComposite == null || sourceViewerStackComposite.isDisposed()) {
				sourceViewerStackComposite = new Composite(sashForm, SWT.NONE);
				sourceViewerStackComposite.setLayout(sourceViewerStackLayout);
			}
			// A content size of 5,000,000 equals the limit and shows the notice, while 4,999,999
			// gets a preview.
			if (getSelectedState().contentSize() >= MAX_FILE_SIZE) {
				if (unableToDownloadLogoComposite == null || unableToDownloadLogoComposite.isDisposed()) {
					createUnableToDownloadLogo();
				}
				sourceViewerStackLayout.topControl = unableToDownloadLogoComposite;
			} else {
				if (sourceViewerComposite == null || sourceViewerComposite.isDisposed()) {
					sourceViewerComposite = new Composite(sourceViewerStackComposite, SWT.NONE);
					sourceViewerComposite.setLayout(new FillLayout());
				} else {
					// The composite is reused, but the previous viewer's widgets are disposed so
					// that only the new viewer fills it.
					Arrays.asList(sourceViewerComposite.getChildren()).forEach(Widget::dispose);
					sourceViewerComposite.requestLayout();
					sourceViewerStackComposite.requestLayout();
				}
				// The comparison is case-sensitive, so only the extension "xml" gets the XML
				// viewer. "a.XML", a missing extension or a null file name all fall to the JSON
				// viewer.
				String fileExtension = FilenameUtils.getExtension(getSelectedState().contentFileName());
				if ("xml".equals(fileExtension)) {
					sourceViewer = SourceViewerFactory.makeXMLSourceViewer(sourceViewerComposite, true,
							SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
				} else {
					sourceViewer = SourceViewerFactory.makeJSONSourceViewer(sourceViewerComposite, true,
							SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
				}
				sourceViewerStackLayout.topControl = sourceViewerComposite;
				// The document must be assigned before the content job is created, because the job
				// captures this field when it is constructed.
				document = sourceViewer.getDocument();
				viewTrackerDocumentStateContent();
			}
			sashForm.requestLayout();
		});
		// The table becomes the visible page as soon as it has been built.
		stackLayout.topControl = sashForm;
		stackComposite.layout();

	}

	@Override
	protected void fillTableMenu(final IMenuManager menuMngr) {
		// With no state selected there is only the copy action.
		if (getSelectedState() == null) {
			return;
		}
		// Download is offered for every selected state, including states too large to preview.
		menuMngr.add(ActionUtil.createAction("downloadContent", "Download Content",
				"Download the content of the selected state", CoderUIPlugin.getImageDescriptor(Images.SAVE),
				IAction.AS_PUSH_BUTTON, () -> downloadStateContent(getSelectedState())));
		// Resubmit is offered only when the selected state allows it; download is offered for any
		// selected state.
		if (getSelectedState().canBeResubmitted()) {
			menuMngr.add(ActionUtil.createAction("resubmit", "Resubmit Document", "Resubmit the selected state",
					CoderUIPlugin.getImageDescriptor(Images.SAVE), IAction.AS_PUSH_BUTTON, () -> resubmitDocument()));
		}
	}

	private Document.State getSelectedState() {
		return selectedState;
	}

	/**
	 * Starts a content fetch only when the section's input selection holds a TrackerDocument.
	 * Otherwise the preview stays empty.
	 */
	private void viewTrackerDocumentStateContent() {
		if (!(getSelection() instanceof IStructuredSelection)) {
			return;
		}
		IStructuredSelection structuredSelection = (IStructuredSelection) getSelection();
		if (!(structuredSelection.getFirstElement() instanceof TrackerDocument)) {
			return;
		}
		TrackerDocument trackerDocument = (TrackerDocument) structuredSelection.getFirstElement();
		CoderJobRunner.getInstance().runJob("Fetching State Content",
				new TrackerStateGetContentJob(trackerDocument, getSelectedState()));
	}

	/**
	 * Builds the notice under the current preview stack: a warning image, a message and a link
	 * that downloads the selected state. It is disposed with that stack and is rebuilt the next
	 * time it is needed.
	 */
	private void createUnableToDownloadLogo() {
		unableToDownloadLogoComposite = new Composite(sourceViewerStackComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().margins(20, 10).spacing(0, 10).applyTo(unableToDownloadLogoComposite);

		Composite unableToDownloadComposite = new Composite(unableToDownloadLogoComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(unableToDownloadComposite);
		GridDataFactory.swtDefaults().grab(true, true).align(SWT.CENTER, SWT.CENTER)
				.applyTo(unableToDownloadComposite);

		Label errorLogo = new Label(unableToDownloadComposite, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(errorLogo);
		errorLogo.setImage(CoderUIPlugin.getImage(Images.WARNING_BIG));

		LabelBuilder.newLabel(unableToDownloadComposite, "The file is too large. Unable to load.")
				.layoutData(GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).create()).build();

		Link link = new Link(unableToDownloadComposite, SWT.NONE);
		String message = "Click <a>here</a> to download state content";
		link.setText(message);
		link.setSize(400, 100);
		link.addSelectionListener((ISelectionListener) listener -> downloadStateContent(getSelectedState()));
	}

	/**
	 * Suggests the state's file name when it is not blank. setOverwrite(true) makes the dialog ask
	 * before replacing an existing file. A null result means the dialog was cancelled, and nothing
	 * is downloaded.
	 */
	private void downloadStateContent(Document.State state) {
		FileDialog fileDialog = new FileDialog(getPart().getSite().getShell(), SWT.SAVE);
		fileDialog.setText("Download State Content");
		if (StringUtils.isNotBlank(state.contentFileName())) {
			fileDialog.setFileName(state.contentFileName());
		}
		fileDialog.setOverwrite(true);
		String fileName = fileDialog.open();
		if (fileName != null) {
			// The job writes the state that is selected at the moment the dialog closes.
			TrackerStateDownloadContentJob downloadJob = new TrackerStateDownloadContentJob(fileName,
					getSelectedState());
			CoderUIJobRunner.getInstance().runUIJob(
					"Downloading State Content " + fileName,
					getPart().getSite().getShell(), downloadJob);
		}
	}

	/**
	 * Appends a column that shows a refresh icon only for resubmittable states and no text. Its
	 * weight of 30 is fixed rather than resizable.
	 */
	private TableViewerColumn createResubmitTableColumn() {
		TableViewerColumn tableViewerColumn = createTableViewerColumn(tableViewer, "Resubmit");
		tableViewerColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public Image getImage(Object element) {
				if (element instanceof Document.State) {
					Document.State state = (Document.State) element;
					if (state.canBeResubmitted()) {
						return CoderUIPlugin.getImage(Images.REFRESH);
					}
				}
				return null;
			}

			@Override
			public String getText(Object element) {
				return null;
			}
		});
		tableViewerColumn.setEditingSupport(new ResubmitEditingSupport(tableViewer));

		tableColumnLayout.setColumnData(tableViewerColumn.getColumn(), new ColumnWeightData(30, false));
		return tableViewerColumn;
	}

	/**
	 * With states {A resubmittable, B not}, the column is created if it is missing. When none of
	 * the states is resubmittable, an existing column is disposed. Otherwise the column is left as
	 * it is.
	 */
	private void updateStateTableViewerColumns(Set<Document.State> states) {
		boolean resubmittable = states.stream().anyMatch(Document.State::canBeResubmitted);
		if (resubmittable && (resubmitColumn == null || resubmitColumn.getColumn().isDisposed())) {
			resubmitColumn = createResubmitTableColumn();
		} else if (!resubmittable && resubmitColumn != null && !resubmitColumn.getColumn().isDisposed()) {
			resubmitColumn.getColumn().dispose();
		}
		tableViewer.getTable().requestLayout();
	}

	/**
	 * Asks for confirmation, then runs a resubmit of currentDocument with the selected state. The
	 * field keeps only the latest job, so only that job is cancelled on dispose.
	 */
	private void resubmitDocument() {
		if (selectedState == null) {
			return;
		}
		String message = String.format("Are you sure you want to resubmit document state '%s'?", selectedState.name());
		if (MessageDialog.openConfirm(tableViewer.getTable().getShell(), "Resubmit Document", message)) {
			resubmitDocumentJob = new ResubmitDocumentJob(currentDocument, getSelectedState());
			CoderUIJobRunner.getInstance().runUIJob("Resubmitting Document", getPart().getSite().getShell(),
					resubmitDocumentJob);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		if (resubmitDocumentJob != null && !resubmitDocumentJob.isCanceled()) {
			resubmitDocumentJob.setCanceled(true);
		}
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		if (sourceViewerStackComposite != null && !sourceViewerStackComposite.isDisposed()) {
			sourceViewerStackComposite.dispose();
			sashForm.requestLayout();
		}
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			if (structuredSelection.getFirstElement() instanceof TrackerDocument) {
				TrackerDocument selectedTrackerDocument = (TrackerDocument) structuredSelection.getFirstElement();
				if (selectedTrackerDocument.equals(trackerDocument)) {
					return;
				}
				// Assumes a factory exists; an absent one throws NoSuchElementException from
				// Optional.get() before the document is kept, so a later selection loads it.
				this.trackerApi = integrateInstanceManager.getApiFactory(selectedTrackerDocument.getIntegrateInstance()).get()
						.getTrackerApi();
				trackerDocument = selectedTrackerDocument;
				// A state of the previous document is no longer the selected one.
				selectedState = null;
				this.currentDocument = trackerDocument.getDocument();
				if (trackerStateJob != null && !trackerStateJob.isCanceled()) {
					trackerStateJob.setCanceled(true);
				}
				trackerStateJob = new TrackerStateJob(trackerDocument);
				stackLayout.topControl = loadingLogoComposite;
				stackComposite.layout();
				CoderJobRunner.getInstance().runJob("Fetching document states", trackerStateJob);
			}
		}

	}

	@Override
	protected String getSelectedPropertyValue() {
		IStructuredSelection selection = tableViewer.getStructuredSelection();
		if (!selection.isEmpty() && (selection.getFirstElement() instanceof Document.State)) {
			return getStatePropertyValue(selection.getFirstElement());
		}
		return "";
	}

	private String getStatePropertyValue(Object element) {
		Document.State state = (Document.State) element;
		String timeReceived = simpleDateFormat.format(state.timeReceived());
		return timeReceived + " " + state.name();
	}

	/**
	 * The cell editor acts as a single Resubmit button that fills the cell. Pressing it runs
	 * resubmitDocument, and the returned null means no value is stored. createContents returns
	 * null, so the button is the only content.
	 */
	private class ResubmitCellEditor extends DialogCellEditor {

		public ResubmitCellEditor(Composite parent) {
			super(parent);
		}

		@Override
		protected Object openDialogBox(Control cellEditorWindow) {
			resubmitDocument();
			return null;
		}

		@Override
		protected Control createControl(Composite parent) {
			Composite control = (Composite) super.createControl(parent);
			control.setLayout(new FillLayout());
			return control;
		}

		@Override
		protected Control createContents(Composite cell) {
			return null;
		}

		@Override
		protected Button createButton(Composite parent) {
			Button result = new Button(parent, SWT.PUSH);
			result.setText("Resubmit");
			return result;
		}
	}

	/**
	 * Editing is allowed only on resubmittable states, and one cell editor is shared by every row.
	 * getValue and setValue do nothing because the editor only triggers resubmission.
	 */
	private class ResubmitEditingSupport extends EditingSupport {

		private ResubmitCellEditor resubmitCellEditor;

		public ResubmitEditingSupport(TableViewer viewer) {
			super(viewer);
			this.resubmitCellEditor = new ResubmitCellEditor(viewer.getTable());
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return resubmitCellEditor;
		}

		@Override
		protected boolean canEdit(Object element) {
			if (element instanceof Document.State) {
				return ((Document.State) element).canBeResubmitted();
			}
			return false;
		}

		@Override
		protected Object getValue(Object element) {
			return null;
		}

		@Override
		protected void setValue(Object element, Object value) {
		}
	}
}
