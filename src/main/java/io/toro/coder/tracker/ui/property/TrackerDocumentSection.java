/*
 * Builds the shared layout for tracker document property sections: a StackLayout that holds a
 * two-column Property/Value table, an error panel with a Details button and a loading panel, and
 * subclasses choose which one is on top. Controls must be built in order. The stack layout must
 * exist before createTableViewer puts the table on top, and the table must exist before
 * createTableMenu attaches the copy menu and key handler. Copying takes its text from the
 * subclass's getSelectedPropertyValue. The Details dialog shows whatever status the subclass last
 * passed to setErrorStatus.
 */
package io.toro.coder.tracker.ui.property;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.tab.TabbedPropertySection;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.ISelectionListener;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class TrackerDocumentSection extends AbstractPropertySection implements TabbedPropertySection {
    /**
     * Looked up from the bundle services in createControls; it is null until then.
     */
    protected IntegrateInstanceManager integrateInstanceManager;
    protected TableViewer tableViewer;
    protected TableViewerColumn tableViewerPropertyColumn;
    protected TableViewerColumn tableViewerValueColumn;
    protected StackLayout stackLayout;
    protected Composite stackComposite;
    protected Composite tableComposite;
    protected Composite errorLogoComposite;
    protected Composite loadingLogoComposite;
    protected SimpleDateFormat simpleDateFormat;
    /**
     * Shown by the Details button; it stays null until a subclass calls setErrorStatus.
     */
    private IStatus errorStatus;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);

        this.integrateInstanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
        this.simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.stackComposite = new Composite(parent, SWT.NONE);
        this.stackLayout = new StackLayout();
        this.stackComposite.setLayout(stackLayout);

        // Must follow the stack layout setup, as createTableViewer sets stackLayout.topControl and
        // lays out stackComposite.
        createTableViewer(stackComposite);
        createTableMenu();

        // The error panel holds a centred warning image, a label and a Details button, and is
        // visible only when a subclass puts it on top.
        errorLogoComposite = new Composite(stackComposite, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .margins(20, 10)
                .spacing(0, 10)
                .applyTo(errorLogoComposite);

        Composite errorComposite = new Composite(errorLogoComposite, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .applyTo(errorComposite);
        GridDataFactory.swtDefaults()
                .grab(true, true)
                .align(SWT.CENTER, SWT.CENTER)
                .applyTo(errorComposite);

        Label errorLogo = new Label(errorComposite, SWT.NONE);
        GridDataFactory.swtDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .applyTo(errorLogo);
        errorLogo.setImage(CoderUIPlugin.getImage(Images.WARNING_BIG));

        LabelBuilder.newLabel(errorComposite, "Error Occurred")
                .layoutData(GridDataFactory.swtDefaults()
                        .align(SWT.CENTER, SWT.CENTER)
                        .create())
                .build();

        ButtonBuilder.newButton(errorComposite, "Details")
                .selectionListener(SelectionListener.widgetSelectedAdapter(e -> {
                    // Reads errorStatus when clicked, so it shows the latest status set rather
                    // than the one present at creation.
                    ErrorDialog.openError(getPart().getSite().getShell(), "Error", "Error fetching document", errorStatus);
                }))
                .layoutData(GridDataFactory.swtDefaults()
                        .align(SWT.CENTER, SWT.CENTER)
                        .create());

        // The loading panel holds only a centred image and is put on top while the subclass
        // fetches data.
        loadingLogoComposite = new Composite(stackComposite, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .margins(20, 10)
                .spacing(0, 10)
                .applyTo(loadingLogoComposite);

        Composite loadingComposite = new Composite(loadingLogoComposite, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .applyTo(loadingComposite);
        GridDataFactory.swtDefaults()
                .grab(true, true)
                .align(SWT.CENTER, SWT.CENTER)
                .applyTo(loadingComposite);

        Label loadingLogo = new Label(loadingComposite, SWT.NONE);
        GridDataFactory.swtDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .applyTo(loadingLogo);
        loadingLogo.setImage(CoderUIPlugin.getImage(Images.LOADING));
    }

    public List<Control> getFocusableControls() {
        // Only the table takes focus; the error and loading panels are left out.
        return Collections.singletonList(tableViewer.getTable());
    }

    protected void createTableViewer(Composite parent) {
        tableComposite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults()
                .numColumns(1)
                .applyTo(tableComposite);

        Composite tableViewerComposite = new Composite(tableComposite, SWT.NONE);
        tableViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // SWT.SINGLE allows one selected row, so code that reads the selection only needs its
        // first element.
        tableViewer = new TableViewer(tableViewerComposite,
                SWT.SINGLE |
                        SWT.H_SCROLL |
                        SWT.V_SCROLL |
                        SWT.FULL_SELECTION);
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setLinesVisible(false);

        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        tableViewerComposite.setLayout(tableColumnLayout);

        tableViewerPropertyColumn = createTableViewerColumn(tableViewer, "Property");
        tableViewerValueColumn = createTableViewerColumn(tableViewer, "Value");

        // Equal weights of 100 give each column half the table width, e.g. 200 pixels each in a
        // 400 pixel area, and the user can still resize both columns.
        tableColumnLayout.setColumnData(tableViewerPropertyColumn.getColumn(), new ColumnWeightData(100, true));
        tableColumnLayout.setColumnData(tableViewerValueColumn.getColumn(), new ColumnWeightData(100, true));

        // The table is the stack's initial top panel.
        stackLayout.topControl = tableComposite;
        stackComposite.layout();
    }

    protected TableViewerColumn createTableViewerColumn(TableViewer tableViewer, String text) {
        TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
        TableColumn column = tableViewerColumn.getColumn();
        column.setText(text);
        column.setResizable(true);
        // Lets users drag columns to reorder them.
        column.setMoveable(true);
        return tableViewerColumn;
    }

    /**
     * Supplies the text for the copy action; an empty result makes copyToClipboard do nothing.
     */
    protected abstract String getSelectedPropertyValue();

    @Override
    public boolean shouldUseExtraSpace() {
        // Lets the section take the remaining height of the tabbed page.
        return true;
    }

    public Composite getControl() {
        return stackComposite;
    }

    private void createTableMenu() {
        Action copyAction = ActionUtil.createAction("copy",
                "Copy",
                "Copy the selected property",
                PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY),
                Action.AS_PUSH_BUTTON,
                () -> copyToClipboard(getSelectedPropertyValue()));
        // The accelerator only shows the shortcut in the menu; the key listener below performs the
        // copy on the table.
        copyAction.setAccelerator(SWT.MOD1 | 'c');

        MenuManager menuManager = new MenuManager();
        // The menu is emptied each time it is shown and rebuilt with Copy first, then whatever
        // fillTableMenu adds.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener((menuMngr) -> {
            menuMngr.add(copyAction);
            fillTableMenu(menuMngr);
        });

        Table table = tableViewer.getTable();
        Menu menu = menuManager.createContextMenu(table);
        table.setMenu(menu);

        table.addKeyListener(KeyListener.keyPressedAdapter((e) -> {
            // MOD1 is Ctrl, or Command on macOS; only that bit is tested, so extra modifiers such
            // as Shift still trigger the copy.
            if (((e.stateMask & SWT.MOD1) == SWT.MOD1) && (e.keyCode == 'c')) {
                copyAction.run();
            }
        }));
    }

    private void copyToClipboard(String content) {
        // SWT's text transfer refuses an empty value, e.g. with no row selected: nothing is copied.
        if (StringUtils.isEmpty(content)) return;
        // A native clipboard is opened for each copy and disposed in finally, even if setContents
        // throws.
        Clipboard clipboard = new Clipboard(tableViewer.getTable().getDisplay());
        try {
            clipboard.setContents(new Object[]{content}, new Transfer[]{TextTransfer.getInstance()});
        } finally {
            clipboard.dispose();
        }
    }

    protected void addColumnSortSelectionListener(TableViewer viewer, TableViewerColumn column, ViewerComparator ascendingComparator, ViewerComparator descendingComparator) {
        // Each click cycles the column through ascending, descending and unsorted
        ISelectionListener listener = e -> {
            Table table = viewer.getTable();

            // The direction is read from the whole table, not per column: with column A sorted UP,
            // clicking column B sorts B descending rather than ascending.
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
                    // Removing the comparator returns the rows to the content provider's order.
                    table.setSortColumn(null);
                    table.setSortDirection(SWT.NONE);
                    viewer.setComparator(null);
                    break;
            }
        };

        column.getColumn().addSelectionListener(listener);
    }

    /**
     * A hook for subclasses to add entries after Copy each time the menu opens; it does nothing
     * here.
     */
    protected void fillTableMenu(IMenuManager menuMngr) {}

    protected void setErrorStatus(IStatus errorStatus) {
        // Only stores the status; switching to the error panel is left to the caller.
        this.errorStatus = errorStatus;
    }
}
