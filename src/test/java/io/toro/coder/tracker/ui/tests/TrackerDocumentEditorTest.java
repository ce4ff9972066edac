/*
 * Opens the tracker document editor on documents written into a tracker file, mostly as a user
 * would: open makes the project alpha an instance, shows the tracker view and runs the open
 * command on its first row. Helpers then reach the editor's tab folder, turn to the properties
 * (0), states (1) or logs (2) page with a Selection event, and read its tables and preview. State
 * contents are fetched by jobs, so checks poll with waitUntil, and one test uses a job change
 * listener to force the order of two fetches. Native dialogs are found through the X server with
 * xwininfo and typed into with key events posted to the display.
 */
package io.toro.coder.tracker.ui.tests;

import static io.toro.coder.tracker.ui.tests.TestSupport.button;
import static io.toro.coder.tracker.ui.tests.TestSupport.cleanUp;
import static io.toro.coder.tracker.ui.tests.TestSupport.click;
import static io.toro.coder.tracker.ui.tests.TestSupport.createInstance;
import static io.toro.coder.tracker.ui.tests.TestSupport.document;
import static io.toro.coder.tracker.ui.tests.TestSupport.find;
import static io.toro.coder.tracker.ui.tests.TestSupport.page;
import static io.toro.coder.tracker.ui.tests.TestSupport.readTracker;
import static io.toro.coder.tracker.ui.tests.TestSupport.ui;
import static io.toro.coder.tracker.ui.tests.TestSupport.waitForShell;
import static io.toro.coder.tracker.ui.tests.TestSupport.waitUntil;
import static io.toro.coder.tracker.ui.tests.TestSupport.writeTracker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.toro.coder.tracker.ui.TrackerUIConstants;
import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.coder.tracker.ui.editor.TrackerDocumentEditor;
import io.toro.coder.tracker.ui.editor.TrackerDocumentEditorInput;
import io.toro.coder.tracker.ui.editor.TrackerDocumentEditorInputFactory;
import io.toro.coder.tracker.ui.property.DownloadFileOutputStream;
import io.toro.integrate.tracker.Document;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Test;

public class TrackerDocumentEditorTest {
    /**
     * The time of every test document; the date itself plays no part.
     */
    static final long T0 = TrackerViewTest.at(2025, 7, 20);
    /**
     * The pattern the expected Time Received text is formatted with.
     */
    static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The active editor, set by open and openFromDocument for the helpers that look inside it.
     */
    private TrackerDocumentEditor editor;

    @After
    public void tearDown() {
        cleanUp();
    }

    @Test
    public void propertiesPageShowsTheDetailsAndProperties() {
        // No receiver id, and the expected details have no Receiver Id row.
        open(writeTracker(document("a1-b2", "acme", null, "order", "Received", T0, "admin")));

        ui(() -> {
            // The properties page holds two tables: the document's details, then its properties.
            List<Table> tables = find(showPage(0), Table.class);
            // Time Received is T0 formatted with FORMAT in the default time zone.
            assertEquals(List.of("Internal Id=a1-b2", "External Id=ext-a1-b2", "Sender Id=acme",
                    "Document Type=order", "State Name=Received",
                    "Time Received=" + new SimpleDateFormat(FORMAT).format(T0), "Username=admin"), rows(tables.get(0)));
            // The one property every test document has.
            assertEquals(List.of("channel=AS2"), rows(tables.get(1)));
        });
    }

    @Test
    public void statesPageListsNewestFirstAndPreviewsTheContent() throws Exception {
        open(writeTracker(withStates(document("a-1", T0),
                new Document.State("Received", T0, "order.xml", "<order/>", true),
                new Document.State("Mapped", T0 + 60_000, "order.json", "{\"order\":1}", false),
                new Document.State("Huge", T0 + 120_000, "huge.json", "x".repeat(5_000_000), false))));
        Table states = statesTable();
        // The states arrive after a fetch, so the count is polled.
        waitUntil("three states", () -> states.getItemCount() == 3);
        // Newest first: Huge at T0 + 120 s, Mapped at + 60 s, Received at T0; column 1 holds the
        // state's name.
        ui(() -> assertEquals(List.of("Huge", "Mapped", "Received"),
                Arrays.stream(states.getItems()).map(item -> item.getText(1)).toList()));

        // Row 2 is Received, the oldest, with XML content.
        selectRow(states, 2);
        waitUntil("the XML content", () -> previewText().equals("<order/>"));
        // Row 1 is Mapped, with JSON content.
        selectRow(states, 1);
        waitUntil("the JSON content", () -> previewText().equals("{\"order\":1}"));

        // the XML state's content, fetched after the JSON state was selected, stays out of its preview
        Set<Job> contentJobs = ConcurrentHashMap.newKeySet();
        // The first content fetch to start, held asleep so that it ends after the second.
        AtomicReference<Job> first = new AtomicReference<>();
        // Counts down once for each of the two fetches that end while the listener is added.
        CountDownLatch done = new CountDownLatch(2);
        IJobChangeListener holdFirst = new JobChangeAdapter() {
            @Override
            public void scheduled(IJobChangeEvent event) {
                // Only jobs of this name are tracked; every other job passes untouched.
                if (event.getJob().getName().equals("Fetching State Content")) {
                    contentJobs.add(event.getJob());
                }
            }

            @Override
            public void aboutToRun(IJobChangeEvent event) {
                // compareAndSet holds just the first tracked job to run; the second runs normally.
                if (contentJobs.contains(event.getJob()) && first.compareAndSet(null, event.getJob())) {
                    // A job put to sleep just before it runs waits in the SLEEPING state until
                    // wakeUp.
                    event.getJob().sleep();
                }
            }

            @Override
            public void done(IJobChangeEvent event) {
                // remove makes each tracked job count once.
                if (contentJobs.remove(event.getJob())) {
                    done.countDown();
                }
            }
        };
        // Added just for this part and removed in finally, so no other job is ever held.
        Job.getJobManager().addJobChangeListener(holdFirst);
        try {
            // Received again; its fetch is the one held.
            selectRow(states, 2);
            waitUntil("the first fetch held", () -> first.get() != null && first.get().getState() == Job.SLEEPING);
            // Then Mapped, whose fetch runs past the held one.
            selectRow(states, 1);
            // A count of 1 means only the second fetch has ended.
            waitUntil("the second fetch done", () -> done.getCount() == 1);
            // Lets the stale XML fetch end last.
            first.get().wakeUp();
            assertTrue(done.await(20, TimeUnit.SECONDS));
            // The late XML result must not replace the selected state's JSON preview.
            assertEquals("{\"order\":1}", ui(() -> previewText()));
        } finally {
            Job.getJobManager().removeJobChangeListener(holdFirst);
        }
        // Row 0 is Huge, whose content has 5,000,000 characters.
        selectRow(states, 0);
        // Content that large shows a notice label and a link instead of a preview.
        waitUntil("the too large notice", () -> find(container(), Label.class).stream()
                .anyMatch(label -> label.isVisible() && label.getText().equals("The file is too large. Unable to load."))
                && find(container(), Link.class).stream().anyMatch(Control::isVisible));
    }

    @Test
    public void downloadContentSavesTheStatesContent() throws Exception {
        // é takes two bytes in UTF-8, so the byte check below shows the content is written in
        // UTF-8.
        String content = "{\"order\":\"é\"}";
        open(writeTracker(withStates(document("a-1", T0), new Document.State("Received", T0, "order.json", content, true))));
        Table states = statesTable();
        waitUntil("the state", () -> states.getItemCount() == 1);
        selectRow(states, 0);
        Path target = Files.createTempDirectory("download").resolve("saved.json");

        // The menu item opens a native save dialog, which holds the UI thread, so it is fired
        // later.
        Display.getDefault().asyncExec(() -> menuItem(states, "Download Content").notifyListeners(SWT.Selection, new Event()));
        // The path typed into the dialog is where the content is saved.
        typeIntoNativeDialog("Download State Content", target.toString());
        // A Success shell shows once the download ends.
        Shell success = waitForShell("Success");
        ui(() -> success.close());
        // The saved bytes must equal the content's UTF-8 bytes.
        assertArrayEquals(content.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target));

        // a write that fails fails the download
        try (DownloadFileOutputStream full = new DownloadFileOutputStream(new File("/dev/full"), new NullProgressMonitor())) {
            // A write to the full device fails, and the stream must pass that on as an
            // IOException; one from close is caught the same way.
            full.write(content.getBytes(StandardCharsets.UTF_8));
            // Reached only when no exception was thrown.
            fail("a write to a full device passed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void resubmitDocumentAddsTheStateAfterConfirmation() {
        // Received at T0 with its flag true, and Error a minute later with its flag false.
        Path file = writeTracker(withStates(document("a-1", T0),
                new Document.State("Received", T0, "order.json", "{}", true),
                new Document.State("Error", T0 + 60_000, "order.json", "{}", false)));
        open(file);
        Table states = statesTable();
        waitUntil("two states", () -> states.getItemCount() == 2);
        // With these states a third column titled Resubmit is expected.
        ui(() -> assertEquals("Resubmit", states.getColumn(2).getText()));
        // Newest first, so row 1 is Received.
        selectRow(states, 1);

        // Fired later because it opens a modal confirmation.
        Display.getDefault().asyncExec(() -> menuItem(states, "Resubmit Document").notifyListeners(SWT.Selection, new Event()));
        Shell confirm = waitForShell("Resubmit Document");
        click(ui(() -> button(confirm, "OK")));
        // The third state is written to the file outside the test thread, so the file is polled.
        waitUntil("the resubmitted state in the file", () -> readTracker(file).documents().get(0).states().size() == 3);
        // The document's state name becomes that of the resubmitted state.
        assertEquals("Received", readTracker(file).documents().get(0).stateName());

        // The states page's first tool item fetches the document again; notifyListeners fires it
        // directly.
        ui(() -> find(statesPage(), ToolBar.class).get(0).getItem(0).notifyListeners(SWT.Selection, new Event()));
        waitUntil("three states", () -> states.getItemCount() == 3);
        // The new Received state is the newest, so it is on top.
        ui(() -> assertEquals("Received", states.getItem(0).getText(1)));
        // the refreshed document has no selected state: its menu has only Copy
        ui(() -> assertEquals(1, menu(states).getItemCount()));
    }

    @Test
    public void theResubmitColumnIsShownOnlyWhenAStateCanBeResubmitted() {
        // A single state, with its flag false.
        open(writeTracker(withStates(document("a-1", T0), new Document.State("Error", T0, "order.json", "{}", false))));
        Table states = statesTable();
        waitUntil("the state", () -> states.getItemCount() == 1);
        // Only two columns: no Resubmit column for such a state.
        ui(() -> assertEquals(2, states.getColumnCount()));
        selectRow(states, 0);
        // No menu item starting with Resubmit is offered for it.
        ui(() -> assertFalse(Arrays.stream(menu(states).getItems()).anyMatch(item -> item.getText().startsWith("Resubmit"))));
    }

    @Test
    public void logsPageShowsTheLogsInSortableColumns() {
        Document document = document("a-1", T0);
        // The ERROR log, the later one, is put first in the set; the states and properties are
        // kept.
        open(writeTracker(new Document(document.internalId(), document.externalId(), document.senderId(),
                document.receiverId(), document.type(), document.stateName(), T0, "admin", document.states(),
                new LinkedHashSet<>(List.of(new Document.Log(T0 + 1000, "ERROR", "b failed"),
                        new Document.Log(T0, "INFO", "a received"))),
                document.properties())));
        // Logs is the third page.
        showPage(2);
        Table logs = ui(() -> find(logsPage(), Table.class).get(0));
        waitUntil("two logs", () -> logs.getItemCount() == 2);
        ui(() -> {
            // getColumnOrder gives column indices in display order, so this checks the headers as
            // shown.
            assertEquals(List.of("Time Received", "Type", "Message"),
                    Arrays.stream(logs.getColumnOrder()).mapToObj(i -> logs.getColumn(i).getText()).toList());
            // The first click on column 1's header sorts its texts ascending, the second
            // descending.
            logs.getColumn(1).notifyListeners(SWT.Selection, new Event());
            // Column index 1 holds the messages.
            assertEquals(List.of("a received", "b failed"), column(logs, 1));
            logs.getColumn(1).notifyListeners(SWT.Selection, new Event());
            assertEquals(List.of("b failed", "a received"), column(logs, 1));
        });
    }

    @Test
    public void refreshFetchesTheDocumentAgainForEverySection() throws Exception {
        // The id has a dash, and the title checked below shows it cut short.
        Path file = writeTracker(document("ab12-cd34", T0));
        open(file);
        // The instance name, then the id shortened to ab12..., as the test expects.
        assertEquals("alpha ab12...", ui(() -> editor.getTitle()));
        // Same id, with state name Done, another user and two states instead of one.
        Document changed = withStates(document("ab12-cd34", "acme", "globex", "order", "Done", T0, "jdoe"),
                new Document.State("Received", T0, "a.json", "{}", false),
                new Document.State("Done", T0 + 1, "a.json", "{}", false));
        writeTracker(file, changed);

        // Run through the workbench's handler service, with the editor active.
        ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
                .executeCommand("io.toro.coder.tracker.ui.commands.RefreshTrackerDocument", null));
        // Both the details and the states are fetched again.
        waitUntil("the new details", () -> rows(find(showPage(0), Table.class).get(0)).contains("State Name=Done"));
        waitUntil("the new states", () -> statesTable().getItemCount() == 2);
    }

    @Test
    public void aValueOpensTheValueDialogAndIsCopied() {
        open(writeTracker(document("a-1", T0)));
        Table details = ui(() -> find(showPage(0), Table.class).get(0));
        // Row 1 of the details is External Id.
        selectRow(details, 1);
        ui(() -> {
            details.setFocus();
            Event copy = new Event();
            copy.keyCode = 'c';
            // MOD1 is the platform's command key, Ctrl on Linux, so this is the copy shortcut as a
            // key event.
            copy.stateMask = SWT.MOD1;
            details.notifyListeners(SWT.KeyDown, copy);
        });
        // The row's value, not its label, is copied.
        assertEquals("ext-a-1", clipboard());
        // Row 2 is Sender Id; the menu's Copy copies its value the same way.
        selectRow(details, 2);
        ui(() -> menuItem(details, "Copy").notifyListeners(SWT.Selection, new Event()));
        assertEquals("acme", clipboard());

        // a click on the value cell: its editor, then its button
        ui(() -> ((ViewerColumn) details.getColumn(1).getData("org.eclipse.jface.columnViewer")).getViewer()
                .editElement(details.getItem(1).getData(), 1));
        // The value cell's editor puts a button in the table; it is fired later since it opens a
        // modal dialog.
        TestSupport.clickLater(ui(() -> find(details, org.eclipse.swt.widgets.Button.class).get(0)));
        // The dialog is titled with the row's label.
        Shell dialog = waitForShell("External Id");
        ui(() -> {
            assertEquals("ext-a-1", find(dialog, Text.class).get(0).getText());
            // The value is shown read-only.
            assertFalse(find(dialog, Text.class).get(0).getEditable());
            // The clipboard is set to something else first, so the next check proves the button
            // copied.
            new Clipboard(Display.getDefault()).setContents(new Object[] { "-" }, new TextTransfer[] { TextTransfer.getInstance() });
            click(button(dialog, "Copy to Clipboard"));
        });
        assertEquals("ext-a-1", clipboard());
        click(ui(() -> button(dialog, "Done")));
    }

    @Test
    public void theInputIsSavedAndRestoredByItsFactory() throws Exception {
        Path file = writeTracker(document("a-1", T0));
        open(file);
        // The editor's input, which the workbench saves to restore the editor later.
        TrackerDocumentEditorInput input = (TrackerDocumentEditorInput) ui(() -> editor.getEditorInput());
        // An XML memento with root input, written and read back in memory.
        XMLMemento memento = XMLMemento.createWriteRoot("input");
        input.saveState(memento);
        // A fresh factory rebuilds the input from the memento.
        TrackerDocumentEditorInput restored = (TrackerDocumentEditorInput) restore(memento);
        // The input for the same document and instance is equal; one for a document with another
        // internal id is not.
        assertEquals(input, restored);
        assertNotEquals(input, new TrackerDocumentEditorInput(new TrackerDocument(document("a-2", T0),
                input.getTrackerDocument().getIntegrateInstance())));

        // The file now holds only a-2, so a-1 can no longer be found.
        writeTracker(file, document("a-2", T0));
        // null once the document is gone.
        assertNull(restore(memento));
        // Without the alpha project, restore gives null as well.
        ResourcesPlugin.getWorkspace().getRoot().getProject("alpha").delete(true, null);
        assertNull(restore(memento));
    }

    @Test
    public void aFailedFetchShowsTheErrorWithItsDetails() throws Exception {
        Path file = writeTracker(document("a-1", T0));
        // Invalid JSON, so any fetch of this file fails.
        Files.writeString(file, "{ broken");
        // openFromDocument, since open needs a row in the tracker view.
        openFromDocument(file, document("a-1", T0));
        // The fetch's failure is shown on the logs page.
        showPage(2);
        waitUntil("the error", () -> find(logsPage(), Label.class).stream()
                .anyMatch(label -> label.isVisible() && "Error Occurred".equals(label.getText())));
        // Details opens a modal shell, so it is clicked later.
        TestSupport.clickLater(ui(() -> button(logsPage(), "Details")));
        Shell details = waitForShell("Error");
        ui(() -> details.close());
        // the job shows its failure in the workbench's dialog too, which may come later
        Shell problem = waitForShell("Problem Occurred");
        ui(() -> problem.close());
    }

    // --- helpers

    /**
     * Restores the input as the workbench does, with a new factory each time.
     */
    static Object restore(XMLMemento memento) {
        // The factory is looked up by its id, as the workbench does when it restores editors.
        return PlatformUI.getWorkbench().getElementFactory(TrackerDocumentEditorInputFactory.ID_FACTORY)
                .createElement(memento);
    }

    void open(Path file) {
        // Makes alpha the instance whose tracker file the view reads.
        createInstance("alpha", file);
        IViewPart view = ui(() -> page().showView(TrackerViewTest.VIEW_ID));
        // The row must also be visible before it is selected.
        waitUntil("the document row", () -> table(view).getItemCount() > 0 && table(view).isVisible());
        ui(() -> {
            // Selects the first row with its event, so the open command acts on that document.
            table(view).setSelection(0);
            table(view).notifyListeners(SWT.Selection, new Event());
            // The command is run from the view's site, where the selection lies.
            return view.getSite().getService(IHandlerService.class)
                    .executeCommand(TrackerUIConstants.ID_COMMAND_OPEN_TRACKER_DOCUMENT, null);
        });
        // The editor may open after the command returns, so the test polls for it.
        waitUntil("the editor", () -> page().getActiveEditor() instanceof TrackerDocumentEditor);
        editor = ui(() -> (TrackerDocumentEditor) page().getActiveEditor());
    }

    /**
     * Opens the editor on a document whose fetch may fail, as the open command does.
     */
    void openFromDocument(Path file, Document document) {
        createInstance("alpha", file);
        // The input wraps the given document and the instance registered as alpha; get fails when
        // alpha is no instance.
        editor = ui(() -> (TrackerDocumentEditor) page().openEditor(new TrackerDocumentEditorInput(
                new TrackerDocument(document, io.toro.coder.core.inject.CoderServiceUtil
                        .getBundleService(io.toro.coder.integrate.api.IntegrateInstanceStore.class)
                        .getInstanceByName("alpha").get())),
                TrackerUIConstants.ID_TRACKER_DOCUMENT_EDITOR));
    }

    static Table table(IViewPart view) {
        // The MPart's widget is the view's root control; its first table lists the documents.
        return find((Control) view.getSite().getService(MPart.class).getWidget(), Table.class).get(0);
    }

    Composite container() {
        // The editor's root control, under which its tab folder lies.
        return ui(() -> (Composite) editor.getSite().getService(MPart.class).getWidget());
    }

    /**
     * Turns to the page as its tab does, and gives its control.
     */
    Control showPage(int index) {
        return ui(() -> {
            CTabFolder folder = find(container(), CTabFolder.class).get(0);
            // setSelection alone sends no event, so a Selection event naming the tab item is sent,
            // as a click on the tab would.
            folder.setSelection(index);
            Event event = new Event();
            event.item = folder.getItem(index);
            folder.notifyListeners(SWT.Selection, event);
            return folder.getItem(index).getControl();
        });
    }

    Control statesPage() {
        return showPage(1);
    }

    Control logsPage() {
        return showPage(2);
    }

    Table statesTable() {
        // The states page's first table.
        return ui(() -> find(statesPage(), Table.class).get(0));
    }

    String previewText() {
        // Several previews may exist; only the visible one counts, and an empty string means none,
        // so waitUntil can compare.
        return find(statesPage(), StyledText.class).stream().filter(Control::isVisible).map(StyledText::getText)
                .findFirst().orElse("");
    }

    static Document withStates(Document document, Document.State... states) {
        // Copies every field but the states, which the LinkedHashSet keeps in the given order.
        return new Document(document.internalId(), document.externalId(), document.senderId(), document.receiverId(),
                document.type(), document.stateName(), document.timestamp(), document.username(),
                new LinkedHashSet<>(List.of(states)), document.logs(), document.properties());
    }

    static void selectRow(Table table, int row) {
        ui(() -> {
            // setSelection sends no event, so Selection is sent by hand.
            table.setSelection(row);
            table.notifyListeners(SWT.Selection, new Event());
        });
    }

    static Menu menu(Table table) {
        // Items are read after a Show event, which lets the menu's listeners fill it, as on a
        // right click.
        table.getMenu().notifyListeners(SWT.Show, new Event());
        return table.getMenu();
    }

    static MenuItem menuItem(Table table, String text) {
        // Matched by the start of the text; fails when none matches.
        return Arrays.stream(menu(table).getItems()).filter(item -> item.getText().startsWith(text)).findFirst()
                .orElseThrow();
    }

    /**
     * Each row as label=value from its first two columns.
     */
    static List<String> rows(Table table) {
        return Arrays.stream(table.getItems()).map(item -> item.getText(0) + "=" + item.getText(1)).toList();
    }

    static List<String> column(Table table, int column) {
        return Arrays.stream(table.getItems()).map(item -> item.getText(column)).toList();
    }

    static String clipboard() {
        // Reads the clipboard as text; null when it holds none.
        return ui(() -> (String) new Clipboard(Display.getDefault()).getContents(TextTransfer.getInstance()));
    }

    /**
     * Types the text into a native modal dialog, such as GTK's file chooser, once the X server
     * shows it. A dialog that does not close on Enter is closed with Escape, for it would hold
     * the workbench for good.
     */
    static void typeIntoNativeDialog(String title, String text) throws Exception {
        // Up to 30 s for the dialog to appear, checked every 200 ms.
        long end = System.currentTimeMillis() + 30_000;
        while (!shown(title)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the dialog " + title);
            }
            TestSupport.sleep(200);
        }
        // Half a second for the dialog to take the keyboard focus before typing starts.
        TestSupport.sleep(500);
        typeIntoFocus(text);
        // Then up to 20 s for Enter to close it.
        end = System.currentTimeMillis() + 20_000;
        while (shown(title)) {
            if (System.currentTimeMillis() > end) {
                post(SWT.KeyDown, SWT.ESC, (char) SWT.ESC);
                post(SWT.KeyUp, SWT.ESC, (char) SWT.ESC);
                throw new AssertionError("the dialog " + title + " did not close on Enter");
            }
            TestSupport.sleep(200);
        }
    }

    /**
     * Whether the X server shows a window of that title, asked of xwininfo on the test thread:
     * while a native dialog runs, the UI thread may not answer.
     */
    private static boolean shown(String title) throws Exception {
        // Error output joins the same stream, so one read drains all output before waitFor.
        Process xwininfo = new ProcessBuilder("xwininfo", "-name", title).redirectErrorStream(true).start();
        String answer = new String(xwininfo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // xwininfo exits with 0 only when it finds the window, and IsViewable means the window is
        // mapped and showing.
        return xwininfo.waitFor() == 0 && answer.contains("Map State: IsViewable");
    }

    /**
     * Types into the focused window, a native file dialog too: select all, the text, then Enter.
     */
    static void typeIntoFocus(String text) {
        // Ctrl down, a, Ctrl up: select all, so the typed text replaces what the field held.
        post(SWT.KeyDown, SWT.CTRL, (char) 0);
        post(SWT.KeyDown, 0, 'a');
        post(SWT.KeyUp, 0, 'a');
        post(SWT.KeyUp, SWT.CTRL, (char) 0);
        // A key down and a key up for each character.
        for (char c : text.toCharArray()) {
            post(SWT.KeyDown, 0, c);
            post(SWT.KeyUp, 0, c);
        }
        // Enter accepts the dialog.
        post(SWT.KeyDown, SWT.CR, '\r');
        post(SWT.KeyUp, SWT.CR, '\r');
    }

    private static void post(int type, int keyCode, char character) {
        Event event = new Event();
        event.type = type;
        event.keyCode = keyCode;
        event.character = character;
        // Display.post puts the event into the OS queue, so it reaches whichever window has focus,
        // native ones too.
        Display.getDefault().post(event);
        TestSupport.sleep(10);
    }
}
