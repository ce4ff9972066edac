/*
 * Drives the Configure Document Types dialog end to end through the workbench. tracker() writes a
 * tracker file holding the three TYPES, createInstance points a project at it, and execute runs
 * the command from the Project Explorer with that project selected. Each test finds widgets by
 * type and tree order inside the dialog's shell, changes them on the UI thread, and checks both
 * the table and the tracker file read back from disk. Buttons and commands that open modal shells
 * are fired asynchronously, and the test thread then polls for the new shell by its title.
 */
package io.toro.coder.tracker.ui.tests;

import static io.toro.coder.tracker.ui.tests.TestSupport.button;
import static io.toro.coder.tracker.ui.tests.TestSupport.cleanUp;
import static io.toro.coder.tracker.ui.tests.TestSupport.click;
import static io.toro.coder.tracker.ui.tests.TestSupport.clickLater;
import static io.toro.coder.tracker.ui.tests.TestSupport.createInstance;
import static io.toro.coder.tracker.ui.tests.TestSupport.find;
import static io.toro.coder.tracker.ui.tests.TestSupport.page;
import static io.toro.coder.tracker.ui.tests.TestSupport.readTracker;
import static io.toro.coder.tracker.ui.tests.TestSupport.sleep;
import static io.toro.coder.tracker.ui.tests.TestSupport.ui;
import static io.toro.coder.tracker.ui.tests.TestSupport.waitForShell;
import static io.toro.coder.tracker.ui.tests.TestSupport.waitUntil;
import static io.toro.coder.tracker.ui.tests.TestSupport.writeTracker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.coder.tracker.ui.document.DocumentTypeDialog;
import io.toro.integrate.core.TrackerFile;
import io.toro.integrate.tracker.Document;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Test;

public class DocumentTypesTest {
    /**
     * The command that execute runs through the active part's handler service.
     */
    static final String CONFIGURE = "io.toro.coder.tracker.ui.commands.ConfigureDocumentTypes";
    /**
     * The types tracker() writes into the file, in this order; rows and types render each as
     * id=name, so the first is order=Purchase Order.
     */
    static final List<Document.Type> TYPES = List.of(Document.Type.create("order", "Purchase Order"),
            Document.Type.create("invoice", "Invoice"), Document.Type.create("shipment", "Shipment Notice"));

    @After
    public void tearDown() {
        // Runs even when a test fails, so a dialog left open does not block the next test and the
        // project name alpha can be used again.
        cleanUp();
    }

    @Test
    public void configureDocumentTypesSavesWhatTheDialogChanges() {
        Path file = tracker();
        Shell dialog = configure(createInstance("alpha", file));
        // The dialog's first table lists the types; SWT widgets may be touched only on the UI
        // thread, hence ui.
        Table table = ui(() -> find(dialog, Table.class).get(0));
        // Before any header is clicked, the table shows the types in the file's order.
        assertEquals(List.of("order=Purchase Order", "invoice=Invoice", "shipment=Shipment Notice"),
                ui(() -> rows(table)));

        // add
        clickLater(ui(() -> find(dialog, ToolBar.class).get(0).getItem(0)));
        // The first tool item opened this modal shell; it was fired with clickLater, so the test
        // thread is free to wait for it.
        Shell create = waitForShell("New Document Type");
        ui(() -> {
            // The first text field takes the name and the second the id, as the expected row
            // credit-note=Credit Note shows.
            find(create, Text.class).get(0).setText("Credit Note");
            find(create, Text.class).get(1).setText("credit-note");
            click(button(create, "Save"));
        });
        // The save may finish after the click returns, so the table is polled; the file is checked
        // once the row shows.
        waitUntil("the new row", () -> rows(table).contains("credit-note=Credit Note"));
        assertTrue(types(file).contains("credit-note=Credit Note"));

        // rename
        ui(() -> {
            // Setting the selection in code sends no event, so the Selection notification is sent
            // by hand for the dialog's listeners.
            table.setSelection(1);
            table.notifyListeners(SWT.Selection, new Event());
            // Starts the viewer's cell editor on the name column of the second row, invoice.
            viewer(table).editElement(table.getItem(1).getData(), 1);
            // The cell editor's Text is made inside the table, so it is found under it rather than
            // under the dialog's other controls.
            Text name = find(table, Text.class).get(0);
            name.setText("Invoices");
            // DefaultSelection is what Enter sends to a Text, which commits the edit.
            name.notifyListeners(SWT.DefaultSelection, new Event());
        });
        waitUntil("the renamed row", () -> rows(table).contains("invoice=Invoices"));
        assertTrue(types(file).contains("invoice=Invoices"));

        // delete
        ui(() -> {
            // Selecting the first row, order, must enable the second tool item, the one the test
            // then uses to delete.
            table.setSelection(0);
            table.notifyListeners(SWT.Selection, new Event());
            assertTrue(find(dialog, ToolBar.class).get(0).getItem(1).isEnabled());
        });
        // Fired later because the confirmation that follows is modal.
        clickLater(ui(() -> find(dialog, ToolBar.class).get(0).getItem(1)));
        Shell confirm = waitForShell("Delete Document Type");
        click(ui(() -> button(confirm, "OK")));
        waitUntil("the row gone", () -> !rows(table).contains("order=Purchase Order"));
        // The file's list after the three changes: order is gone, credit-note follows shipment,
        // and the renamed invoice comes last.
        assertEquals(List.of("shipment=Shipment Notice", "credit-note=Credit Note", "invoice=Invoices"), types(file));
    }

    @Test
    public void aSelectionThatIsNoInstanceDoesNothing() throws Exception {
        // A project without integrate.properties, so it is not an instance.
        IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
        plain.create(null);
        plain.open(null);
        execute(plain);
        // When nothing opens there is no event to wait for, so the command gets a fixed time
        // before the shells are checked.
        sleep(1500);
        // Only a visible shell with the dialog's exact title counts.
        assertFalse(ui(() -> Arrays.stream(Display.getDefault().getShells())
                .anyMatch(shell -> shell.isVisible() && "Configure Document Types".equals(shell.getText()))));
    }

    @Test
    public void newDocumentTypeRefusesABlankNameABlankIdAndAnExistingId() {
        Shell dialog = configure(createInstance("alpha", tracker()));
        clickLater(ui(() -> find(dialog, ToolBar.class).get(0).getItem(0)));
        Shell create = waitForShell("New Document Type");
        ui(() -> {
            Text name = find(create, Text.class).get(0);
            Text id = find(create, Text.class).get(1);
            // Both fields start empty, so Save starts disabled.
            assertFalse(button(create, "Save").isEnabled());
            // An id with no name is not enough.
            id.setText("credit");
            assertFalse(button(create, "Save").isEnabled());
            name.setText("Credit");
            // A blank id counts as none, even with a name.
            id.setText(" ");
            assertFalse(button(create, "Save").isEnabled());
            // The id of the existing type order, typed in capitals, is refused too, so the test
            // expects ids to be compared without case.
            id.setText("ORDER");
            assertFalse(button(create, "Save").isEnabled());
            // A name and a new id are the case that enables Save.
            id.setText("credit");
            assertTrue(button(create, "Save").isEnabled());
        });
    }

    @Test
    public void theSearchFiltersByPatternOrSubstringAndHeadersSort() {
        Shell dialog = configure(createInstance("alpha", tracker()));
        Table table = ui(() -> find(dialog, Table.class).get(0));
        Text search = ui(() -> find(dialog, Text.class).get(0));

        // The text voice starts neither an id nor a name here, so invoice shows only through a
        // substring match.
        ui(() -> search.setText("voice"));
        waitUntil("the substring match", () -> rows(table).equals(List.of("invoice=Invoice")));
        // With the wild card, s*t matches only shipment among the three.
        ui(() -> search.setText("s*t"));
        waitUntil("the pattern match", () -> rows(table).equals(List.of("shipment=Shipment Notice")));
        // The text pur starts no id, only the name Purchase Order.
        ui(() -> search.setText("pur"));
        waitUntil("the name's prefix", () -> rows(table).equals(List.of("order=Purchase Order")));
        // Notice is the second word of Shipment Notice and typed with its capital, so the match
        // ignores case and is not tied to the start of the name.
        ui(() -> search.setText("Notice"));
        waitUntil("a word from inside the name, with its capitals",
                () -> rows(table).equals(List.of("shipment=Shipment Notice")));
        // An empty search keeps every row again.
        ui(() -> search.setText(""));
        waitUntil("every row", () -> table.getItemCount() == 3);

        ui(() -> {
            // Each click on the id header moves to the next sort: ascending, then descending, then
            // back to the file's order.
            table.getColumn(0).notifyListeners(SWT.Selection, new Event());
            assertEquals(List.of("invoice", "order", "shipment"), ids(table));
            table.getColumn(0).notifyListeners(SWT.Selection, new Event());
            assertEquals(List.of("shipment", "order", "invoice"), ids(table));
            table.getColumn(0).notifyListeners(SWT.Selection, new Event());
            assertEquals(List.of("order", "invoice", "shipment"), ids(table));
        });
    }

    @Test
    public void aFailedDeleteKeepsTheRow() {
        Path file = tracker();
        Shell dialog = configure(createInstance("alpha", file));
        Table table = ui(() -> find(dialog, Table.class).get(0));
        // the type is gone from the server already: nothing is deleted
        writeTracker(file);
        // The rewrite above leaves only writeTracker's own types, order and invoice, so shipment,
        // the third row, is no longer in the file while the dialog still lists it.
        ui(() -> {
            table.setSelection(2);
            table.notifyListeners(SWT.Selection, new Event());
        });
        clickLater(ui(() -> find(dialog, ToolBar.class).get(0).getItem(1)));
        click(ui(() -> button(waitForShell("Delete Document Type"), "OK")));
        // A fixed wait, since a delete that does nothing gives nothing to poll for.
        sleep(1000);
        // The row of the type that could not be deleted stays in the table.
        assertTrue(ui(() -> rows(table).contains("shipment=Shipment Notice")));
    }

    @Test
    public void aCallerChoosesADocumentType() {
        AtomicReference<Optional<Document.Type>> chosen = new AtomicReference<>();
        // The chooser is modal and returns only once closed, so it runs later on the UI thread and
        // hands its result through the reference; null there means it has not returned yet.
        Display.getDefault().asyncExec(() -> chosen.set(DocumentTypeDialog.selecteDocumentType(null, TYPES)));
        Shell dialog = waitForShell("Choose Document Type");
        ui(() -> {
            // In the chooser the tool bar is hidden, so no type can be added or deleted there.
            assertFalse(find(dialog, ToolBar.class).get(0).isVisible());
            Table table = find(dialog, Table.class).get(0);
            // Row 1 is invoice, the second entry of TYPES, which is what the chooser must return.
            table.setSelection(1);
            table.notifyListeners(SWT.Selection, new Event());
            click(button(dialog, "Done"));
        });
        waitUntil("the choice", () -> chosen.get() != null);
        assertEquals(Optional.of(TYPES.get(1)), chosen.get());

        AtomicReference<Optional<String>> chosenId = new AtomicReference<>();
        Display.getDefault().asyncExec(() -> chosenId.set(DocumentTypeDialog.selecteDocumentTypeId(null, TYPES)));
        Shell none = waitForShell("Choose Document Type");
        // Done with no row selected.
        click(ui(() -> button(none, "Done")));
        waitUntil("no choice", () -> chosenId.get() != null);
        // No selection gives an empty Optional, not null.
        assertEquals(Optional.empty(), chosenId.get());
    }

    // --- helpers

    static Path tracker() {
        // Writes a file with writeTracker's content, then writes it again with TYPES in place of
        // its types while keeping its users and documents.
        Path file = writeTracker();
        TrackerFile.Content content = readTracker(file);
        try {
            TestSupport.MAPPER.writeValue(file.toFile(),
                    new TrackerFile.Content(TYPES, content.users(), content.documents()));
        } catch (Exception e) {
            // Turns any write error into a test failure.
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * Selects the project in the Project Explorer and runs the command from there.
     */
    static void execute(IProject project) {
        ui(() -> {
            // The explorer is shown, given the project as its selection and made the active part,
            // so the command runs with that project selected.
            IViewPart explorer = page().showView(IPageLayout.ID_PROJECT_EXPLORER);
            ((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(project));
            page().activate(explorer);
            return explorer;
        });
        // Run later because the command opens a modal dialog, which would keep a syncExec from
        // returning.
        Display.getDefault().asyncExec(() -> {
            try {
                // The handler service of the active part's site, which is the explorer activated
                // above.
                page().getActivePart().getSite().getService(IHandlerService.class).executeCommand(CONFIGURE, null);
            } catch (Exception e) {
                // This runs on the UI thread, away from the test, so the failure is thrown there.
                throw new IllegalStateException(e);
            }
        });
    }

    static Shell configure(IProject instance) {
        execute(instance);
        Shell dialog = waitForShell("Configure Document Types");
        // The table may fill after the dialog shows, so the test waits for a row before handing
        // the dialog back.
        waitUntil("the types", () -> find(dialog, Table.class).get(0).getItemCount() > 0);
        return dialog;
    }

    static ColumnViewer viewer(Table table) {
        // JFace keeps each column's ViewerColumn in the widget's data under this key; its viewer
        // is needed to start cell editing.
        return ((org.eclipse.jface.viewers.ViewerColumn) table.getColumn(1).getData("org.eclipse.jface.columnViewer"))
                .getViewer();
    }

    /**
     * Each row as the texts of its first two columns joined by =, for example order=Purchase
     * Order.
     */
    static List<String> rows(Table table) {
        return Arrays.stream(table.getItems()).map(item -> item.getText(0) + "=" + item.getText(1)).toList();
    }

    /**
     * Only the ids, used to check the sort order.
     */
    static List<String> ids(Table table) {
        return Arrays.stream(table.getItems()).map(item -> item.getText(0)).toList();
    }

    /**
     * The types as saved in the file, in the same id=name form as rows so the two can be compared.
     */
    static List<String> types(Path file) {
        return readTracker(file).documentTypes().stream().map(type -> type.id() + "=" + type.name()).toList();
    }
}
