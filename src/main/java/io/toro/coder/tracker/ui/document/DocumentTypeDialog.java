/*
 * A modal JFace dialog with two modes: picking one document type from a list, or adding, renaming
 * and deleting document types on an Integrate instance. Both modes show a two-column table of ID
 * and name, filtered by a search box and sortable by clicking a column header. In edit mode, each
 * change runs as a background job against the instance's tracker API, and the shared documentTypes
 * list is updated only when that job returns a result. The chosen type is captured when Done is
 * pressed and read back through getSelectedDocumentType after open() returns. Closing the dialog
 * cancels the last create, rename and delete jobs.
 */
package io.toro.coder.tracker.ui.document;

import com.google.common.base.Preconditions;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.coder.ui.util.SearchPatternFilter;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.tracker.Document;
import io.toro.integrate.tracker.Document.Type;
import io.toro.integrate.tracker.TrackerApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.SearchPattern;

public class DocumentTypeDialog extends Dialog {

	/**
	 * Key for this dialog's own section in the plugin's dialog settings, where its size is kept.
	 */
	private static final String ID_DOCUMENT_TYPE_DIALOG = DocumentTypeDialog.class.getName();

	/**
	 * The list shown in the table and changed in place by the add, delete and rename handlers.
	 */
	private List<Type> documentTypes;
	/**
	 * The target of every save and delete job; it is null in selection mode.
	 */
	private IntegrateInstance integrateInstance;

	private boolean editableDocumentType;
	/**
	 * Set only in okPressed, so it stays null when the dialog is closed any other way.
	 */
	private Type selectedDocumentType;

	/**
	 * Each of these holds only the most recent job of its kind, so close() can cancel it.
	 */
	private ConfigureDocumentTypeJob createDocumentTypeJob;
	private ConfigureDocumentTypeJob editDocumentTypeNameJob;
	private DeleteDocumentTypeJob deleteDocumentTypeJob;

	private TableViewer docTypeViewer;

	/**
	 * Select the Document Type.
	 * 
	 * @param parentShell   The parent shell.
	 * @param documentTypes The Document Types to choose from.
	 * @return The chosen Document Type.
	 */
	public static Optional<Document.Type> selecteDocumentType(Shell parentShell, List<Document.Type> documentTypes) {
		// Selection mode: the caller's list is passed uncopied, and no Integrate instance is
		// needed because nothing is saved. A JFace Dialog blocks in open() by default, so the
		// selection is read only after the dialog has closed.
		DocumentTypeDialog documentTypeDialog = new DocumentTypeDialog(parentShell, documentTypes, false, null);
		documentTypeDialog.open();
		return documentTypeDialog.getSelectedDocumentType();
	}

	/**
	 * Select the Document Type by Type ID.
	 * 
	 * @param parentShell   The parent shell.
	 * @param documentTypes The Document Types to choose from.
	 * @return The chosen Document Type ID.
	 */
	public static Optional<String> selecteDocumentTypeId(Shell parentShell, List<Document.Type> documentTypes) {
		// Same as selecteDocumentType, but returns only the ID of the chosen type.
		DocumentTypeDialog documentTypeDialog = new DocumentTypeDialog(parentShell, documentTypes, false, null);
		documentTypeDialog.open();
		return documentTypeDialog.getSelectedDocumentTypeId();
	}

	/**
	 * Configure the Document Type copies.
	 * 
	 * @param parentShell       The parent shell.
	 * @param documentTypes     The Document Types to configure. A detached copy of the
	 *                          document type list.
	 * @param integrateInstance The Integrate instance the changes are saved to.
	 */
	public static void configureDocumentTypes(Shell parentShell, List<Document.Type> documentTypes,
			IntegrateInstance integrateInstance) {
		// The list is copied so that adds and deletes made in the dialog do not change the
		// caller's list.
		DocumentTypeDialog documentTypeDialog = new DocumentTypeDialog(parentShell, new ArrayList<>(documentTypes),
				true, integrateInstance);
		documentTypeDialog.open();
	}

	private DocumentTypeDialog(Shell parentShell, List<Document.Type> documentTypes, boolean editableDocumentType,
			IntegrateInstance integrateInstance) {
		super(parentShell);
		this.documentTypes = documentTypes;
		this.editableDocumentType = editableDocumentType;
		this.integrateInstance = integrateInstance;

		// Only edit mode needs an instance, because only the configure and delete jobs use it.
		if (editableDocumentType) {
			Preconditions.checkArgument(integrateInstance != null, "null Integrate instance");
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// The grid has two columns: the search box above the table, and the spacer above the
		// toolbar.
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(composite);

		// Search Text.
		DocumentTypeFitler documentTypeFitler = new DocumentTypeFitler();
		Text searchText = new Text(composite, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
		searchText.setMessage("Search document type name, ID or pattern (?, *)");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(searchText);
		// The filter is applied 300 ms after typing stops, not on every keystroke.
		IObservableValue<String> textObserveDelayedValue = WidgetProperties.text(SWT.Modify)
				.observeDelayed(300, searchText);
		textObserveDelayedValue.addValueChangeListener(e -> {
			documentTypeFitler.setSearchPattern(searchText.getText());
			docTypeViewer.refresh();
		});
		searchText.addKeyListener(KeyListener.keyPressedAdapter(e -> {
			if (e.keyCode == SWT.ARROW_DOWN) {
				docTypeViewer.getTable().setFocus();
			}
		}));

		// An empty composite fills the second column of the first row, so the table and toolbar
		// start together on the next row.
		CompositeBuilder.newComposite(composite)
				.layout(GridLayoutFactory.fillDefaults().create())
				.layoutData(GridDataFactory.fillDefaults().create())
				.build();

		Composite tableViewerComposite = new Composite(composite, SWT.NONE);
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableViewerComposite.setLayout(tableColumnLayout);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tableViewerComposite);

		// Table viewer.
		docTypeViewer = new TableViewer(tableViewerComposite, SWT.SINGLE | SWT.V_SCROLL);
		// With ArrayContentProvider, the documentTypes list itself becomes the rows, so refresh()
		// picks up changes made to that list.
		docTypeViewer.setContentProvider(new ArrayContentProvider());
		// Ctrl/Cmd + F moves the focus back to the search text.
		docTypeViewer.getTable().addKeyListener(KeyListener.keyPressedAdapter(e -> {
			if (e.keyCode == 'f' && (e.stateMask & SWT.MOD1) != 0) {
				searchText.setFocus();
			}
		}));
		// The filter is applied to every refresh, including those after add, delete and rename.
		docTypeViewer.addFilter(documentTypeFitler);
		docTypeViewer.getTable().setHeaderVisible(true);
		docTypeViewer.getTable().setLinesVisible(false);

		// Document Type ID column.
		TableViewerColumn idColumn = createTableViewerColumn("ID", 0);
		idColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public Image getImage(Object element) {
				// Every row shows the same icon.
				return CoderUIPlugin.getImage(Images.DOCUMENTATION);
			}

			@Override
			public String getText(Object element) {
				if (element instanceof Type) {
					Type type = (Type) element;
					return type.id();
				}
				// Non-Type elements get no label.
				return null;
			}

		});

		// Each column gets one comparator per direction, and addColumnSortSelectionListener swaps
		// them on header clicks.
		DocumentTypeIdComparator ascendingDocumentTypeIdComparator = new DocumentTypeIdComparator(true);
		DocumentTypeIdComparator descendingDocumentTypeIdComparator = new DocumentTypeIdComparator(false);
		addColumnSortSelectionListener(docTypeViewer, idColumn, ascendingDocumentTypeIdComparator,
				descendingDocumentTypeIdComparator);

		// Document Type Name column.
		TableViewerColumn nameColumn = createTableViewerColumn("Name", 0);
		nameColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if (element instanceof Type) {
					Type type = (Type) element;
					return type.name();
				}
				return null;
			}

		});

		// Set the viewer input.
		docTypeViewer.setInput(documentTypes);

		DocumentTypeNameComparator ascendingDocumentTypeNameComparator = new DocumentTypeNameComparator(true);
		DocumentTypeNameComparator descendingDocumentTypeNameComparator = new DocumentTypeNameComparator(false);
		addColumnSortSelectionListener(docTypeViewer, nameColumn, ascendingDocumentTypeNameComparator,
				descendingDocumentTypeNameComparator);

		// Set the column widths.
		tableColumnLayout.setColumnData(idColumn.getColumn(), new ColumnWeightData(50));
		// Equal weights split the table width in half between the two columns.
		tableColumnLayout.setColumnData(nameColumn.getColumn(), new ColumnWeightData(50));

		// Table actions.
		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.VERTICAL);
		CoderStyleUtil.styleFlatButton(toolBar);
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(toolBar);

		ToolItem addToolItem = new ToolItem(toolBar, SWT.NONE);
		addToolItem.setImage(CoderUIPlugin.getImage(Images.ADD));
		addToolItem.addSelectionListener((ISelectionListener) listener -> {
			// Nothing happens if the create dialog returns no type. Otherwise the new type is
			// saved, and it is added to the table only if the job gave a non-null result.
			CreateDocumentTypeDialog.createDocumentType(getShell(), documentTypes).ifPresent(type -> {
				createDocumentTypeJob = new ConfigureDocumentTypeJob(type);
				CoderUIJobRunner.getInstance().runUIJob("Creating New Document Type", getShell(),
						createDocumentTypeJob);
				Type result = createDocumentTypeJob.getResult();
				if (result == null) {
					return;
				}
				documentTypes.add(result);
				docTypeViewer.refresh();
			});
		});

		ToolItem deleteToolItem = new ToolItem(toolBar, SWT.NONE);
		deleteToolItem.setImage(CoderUIPlugin.getImage(Images.DELETE));
		// The button stays disabled until the selection listener, which is added only in edit
		// mode, enables it for a non-empty selection.
		deleteToolItem.setEnabled(false);
		deleteToolItem.addSelectionListener((ISelectionListener) listener -> {
			// The table uses SWT.SINGLE, so the first element is the whole selection; it is null
			// when nothing is selected.
			Type type = (Type) docTypeViewer.getStructuredSelection().getFirstElement();
			if (type == null) {
				return;
			}

			if (MessageDialog.openConfirm(getShell(), "Delete Document Type",
					String.format("Are you sure you want to delete document type '%s'?", type.id()))) {
				deleteDocumentTypeJob = new DeleteDocumentTypeJob(type);
				CoderUIJobRunner.getInstance().runUIJob("Deleting Document Type", getShell(), deleteDocumentTypeJob);
				// DeleteDocumentTypeJob.handleException returns false, so a failed delete leaves
				// the row in place.
				boolean isDeleted = deleteDocumentTypeJob.getResult();
				if (isDeleted) {
					documentTypes.remove(type);
					// refresh(false) rebuilds the rows without updating the labels of rows that
					// remain.
					docTypeViewer.refresh(false);
				}
			}

		});

		if (editableDocumentType) {
			docTypeViewer.addSelectionChangedListener(listener -> {
				deleteToolItem.setEnabled(!listener.getStructuredSelection().isEmpty());
			});

			// Only the Name column is editable; IDs stay fixed, because a rename saves a new Type
			// under the same ID.
			nameColumn.setEditingSupport(new DocumenTypeNameEditingSupport(docTypeViewer));

			// The name editor is only activated while a single row is selected.
			ColumnViewerEditorActivationStrategy editorStrategy = new ColumnViewerEditorActivationStrategy(
					nameColumn.getViewer()) {

				@Override
				protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
					boolean singleSelect = docTypeViewer.getStructuredSelection().size() == 1;
					// The MouseEvent cast runs only for a double click, because && short-circuits.
					boolean isLeftMouseSelect = event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
							&& ((MouseEvent) event.sourceEvent).button == 1;
					if (singleSelect && (isLeftMouseSelect
							|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
							|| event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL)) {
						return true;
					}
					return false;
				}

			};
			// Key presses are passed to isEditorActivationEvent, but none of their event types is
			// accepted there, so keyboard activation still returns false.
			editorStrategy.setEnableEditorActivationWithKeyboard(true);
			// Tab moves the editor between cells and on to neighbouring rows, and double-clicking
			// inside an open editor keeps it open.
			TableViewerEditor.create(docTypeViewer, editorStrategy, ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
					| ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.TABBING_HORIZONTAL
					| ColumnViewerEditor.KEEP_EDITOR_ON_DOUBLE_CLICK);
		} else {
			GridUtil.exclude(toolBar);
		}

		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(editableDocumentType ? "Configure Document Types" : "Choose Document Type");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Done", true);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings()
				.getSection(ID_DOCUMENT_TYPE_DIALOG);
		// On first use, a new section is created with a default size of 600 by 250. The dialog's
		// later bounds are stored in that same section.
		if (settings == null) {
			settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(ID_DOCUMENT_TYPE_DIALOG);
			settings.put("DIALOG_WIDTH", 600);
			settings.put("DIALOG_HEIGHT", 250);
		}
		return settings;
	}

	public Optional<Type> getSelectedDocumentType() {
		return Optional.ofNullable(selectedDocumentType);
	}

	public Optional<String> getSelectedDocumentTypeId() {
		return getSelectedDocumentType().map(Type::id);
	}

	private TableViewerColumn createTableViewerColumn(String title, int colNumber) {
		TableViewerColumn viewerColumn = new TableViewerColumn(docTypeViewer, SWT.NONE);
		TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setResizable(true);
		column.setMoveable(true);
		return viewerColumn;
	}

	@Override
	protected void okPressed() {
		// Save data in edit mode.
		docTypeViewer.applyEditorValue();

		// Read after any open cell edit has been applied. An empty selection gives null, which
		// getSelectedDocumentType returns as an empty Optional.
		selectedDocumentType = (Type) docTypeViewer.getStructuredSelection().getFirstElement();

		super.okPressed();
	}

	@Override
	public boolean close() {
		// Each job is cancelled only if it exists and is not already cancelled, and this happens
		// before the shell is disposed.
		if (editDocumentTypeNameJob != null && !editDocumentTypeNameJob.isCanceled()) {
			editDocumentTypeNameJob.setCanceled(true);
		}
		if (createDocumentTypeJob != null && !createDocumentTypeJob.isCanceled()) {
			createDocumentTypeJob.setCanceled(true);
		}
		if (deleteDocumentTypeJob != null && !deleteDocumentTypeJob.isCanceled()) {
			deleteDocumentTypeJob.setCanceled(true);
		}
		return super.close();
	}

	private void addColumnSortSelectionListener(TableViewer viewer, TableViewerColumn column,
			ViewerComparator ascendingComparator, ViewerComparator descendingComparator) {
		// Each click on a header steps through none, then ascending, then descending, and back to
		// none. The step is taken from the table's current sort direction, which both columns
		// share.
		ISelectionListener listener = e -> {
			Table table = viewer.getTable();
			switch (table.getSortDirection()) {
			case SWT.NONE:
				table.setSortColumn(column.getColumn());
				table.setSortDirection(SWT.UP);
				viewer.setComparator(ascendingComparator);
				break;
			case SWT.UP:
				table.setSortColumn(column.getColumn());
				table.setSortDirection(SWT.DOWN);
				viewer.setComparator(descendingComparator);
				break;
			case SWT.DOWN:
				// Clearing the comparator returns the rows to the order of the documentTypes list.
				table.setSortColumn(null);
				table.setSortDirection(SWT.NONE);
				viewer.setComparator(null);
				break;
			// No other direction is ever set here, so this branch does nothing.
			default:
				break;
			}
		};
		column.getColumn().addSelectionListener(listener);
	}

	private class DocumentTypeFitler extends SearchPatternFilter {

		@Override
		public boolean select(Viewer viewer, SearchPattern searchPattern, Object parentElement, Object element) {

			// The input holds only Type elements, so the cast holds. Both ID and name are
			// lowercased before matching.
			Type type = (Type) element;
			String documentTypeId = type.id().toLowerCase();
			String documentTypeName = type.name().toLowerCase();

			// A row matches if the SearchPattern matches the whole ID or name, or if the raw
			// pattern text appears anywhere in it. For example, the ID "invoice" is kept both for
			// "*voice" and for "voi".
			if (searchPattern.matches(documentTypeId) || documentTypeId.contains(searchPattern.getPattern())) {
				return true;
			}

			if (searchPattern.matches(documentTypeName) || documentTypeName.contains(searchPattern.getPattern())) {
				return true;
			}

			return false;
		}

	}

	private class DocumenTypeNameEditingSupport extends EditingSupport {

		/**
		 * One text editor is created on the table and reused for every row.
		 */
		private TextCellEditor textCellEditor;

		public DocumenTypeNameEditingSupport(TableViewer viewer) {
			super(viewer);
			this.textCellEditor = new TextCellEditor(viewer.getTable());
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return textCellEditor;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			Document.Type type = (Document.Type) element;
			return type.name();
		}

		@Override
		protected void setValue(Object element, Object value) {
			Document.Type type = (Document.Type) element;

			String name = value.toString();
			// An unchanged name returns before any job is started, so no save request is sent.
			if (name.equals(type.name())) {
				return;
			}
			// The rename is saved as a new Type with the same ID, which saveDocumentTypeAsync
			// stores.
			Document.Type documentTypeToEditName = Type.create(type.id(), name);

			editDocumentTypeNameJob = new ConfigureDocumentTypeJob(documentTypeToEditName);
			CoderUIJobRunner.getInstance().runUIJob("Editing Document Type Name", getShell(),
					editDocumentTypeNameJob);
			Type result = editDocumentTypeNameJob.getResult();
			if (result != null) {
				// The edited element is replaced in place by the saved result, so the row keeps
				// its position in the list.
				int index = documentTypes.indexOf(type);
				documentTypes.set(index, result);

				docTypeViewer.refresh();
			}

		}

	}

	private class DocumentTypeNameComparator extends ViewerComparator {

		private int order;

		public DocumentTypeNameComparator(boolean ascending) {
			// The sign of order flips the string comparison. For example, "a" compared with "b"
			// gives a negative value when ascending, and a positive one when descending, so "b"
			// comes first.
			this.order = ascending ? 1 : -1;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			String documentTypeName1 = ((Document.Type) e1).name();
			String documentTypeName2 = ((Document.Type) e2).name();
			return order * documentTypeName1.compareTo(documentTypeName2);
		}

	}

	private class DocumentTypeIdComparator extends ViewerComparator {

		private int order;

		public DocumentTypeIdComparator(boolean ascending) {
			// Works like DocumentTypeNameComparator, but orders rows by ID.
			this.order = ascending ? 1 : -1;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			String documentTypeId1 = ((Document.Type) e1).id();
			String documentTypeId2 = ((Document.Type) e2).id();
			return order * documentTypeId1.compareTo(documentTypeId2);
		}

	}

	/**
	 * Used both to create a type and to rename one; either way it saves the given Type through
	 * saveDocumentTypeAsync and returns what the server sends back.
	 */
	private class ConfigureDocumentTypeJob extends FutureCoderJob<Type> {

		private Type type;

		private ConfigureDocumentTypeJob(Type type) {
			this.type = type;
		}

		@Override
		public Document.Type executeJob(IProgressMonitor monitor) throws Exception {
			IntegrateInstanceManager instanceManager = CoderServiceUtil
					.getBundleService(IntegrateInstanceManager.class);
			Optional<IntegrateApiFactory> integrateApiFactory = instanceManager.getApiFactory(integrateInstance);
			if (integrateApiFactory.isPresent()) {
				TrackerApi trackerApi = integrateApiFactory.get().getTrackerApi();
				// The future is passed to setFuture before blocking on get(), so the job holds the
				// pending request while it waits.
				CompletableFuture<Document.Type> future = trackerApi.saveDocumentTypeAsync(type);
				setFuture(future);
				return future.get();
			} else {
				// An instance with no API factory fails the job with the instance name in the
				// message.
				throw new IllegalStateException(String.format(
						"Could not create API factory from the Integrate instance '%s'", integrateInstance.getName()));
			}
		}

	}

	private class DeleteDocumentTypeJob extends FutureCoderJob<Boolean> {

		private Type type;

		private DeleteDocumentTypeJob(Type type) {
			this.type = type;
		}

		@Override
		public Boolean handleException(IProgressMonitor monitor, Throwable jobException) {
			super.handleException(monitor, jobException);
			// Any failure gives false, so the delete handler keeps the row.
			return false;
		}

		@Override
		public Boolean executeJob(IProgressMonitor monitor) throws Exception {
			IntegrateInstanceManager instanceManager = CoderServiceUtil
					.getBundleService(IntegrateInstanceManager.class);
			Optional<IntegrateApiFactory> integrateApiFactory = instanceManager.getApiFactory(integrateInstance);
			if (integrateApiFactory.isPresent()) {
				TrackerApi trackerApi = integrateApiFactory.get().getTrackerApi();
				// The delete is made by ID only.
				CompletableFuture<Boolean> future = trackerApi.deleteDocumentTypeAsync(type.id());
				setFuture(future);
				return future.get();
			} else {
				throw new IllegalStateException(String.format(
						"Could not create API factory from the Integrate instance '%s'", integrateInstance.getName()));
			}
		}

	}

}
