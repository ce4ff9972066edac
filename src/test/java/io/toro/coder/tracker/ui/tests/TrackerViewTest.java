/*
 * Drives the Tracker view in a running workbench. Each test registers Integrate instances as
 * projects that point at tracker files, opens the view with showView, then polls the SWT widgets
 * through waitUntil until the table shows the rows it expects. Widget reads and events go through
 * ui(...). The lookup helpers at the end pick controls by type and position under the view's
 * composite: the first Combo picks the instance, the first Table lists documents, the first
 * ToolBar holds the refresh item and the second holds the quick filters. showView must run before
 * any of them, and cleanUp runs after every test.
 */
package io.toro.coder.tracker.ui.tests;

import static io.toro.coder.tracker.ui.tests.TestSupport.button;
import static io.toro.coder.tracker.ui.tests.TestSupport.cleanUp;
import static io.toro.coder.tracker.ui.tests.TestSupport.click;
import static io.toro.coder.tracker.ui.tests.TestSupport.clickLater;
import static io.toro.coder.tracker.ui.tests.TestSupport.createInstance;
import static io.toro.coder.tracker.ui.tests.TestSupport.document;
import static io.toro.coder.tracker.ui.tests.TestSupport.find;
import static io.toro.coder.tracker.ui.tests.TestSupport.page;
import static io.toro.coder.tracker.ui.tests.TestSupport.setUrl;
import static io.toro.coder.tracker.ui.tests.TestSupport.sleep;
import static io.toro.coder.tracker.ui.tests.TestSupport.ui;
import static io.toro.coder.tracker.ui.tests.TestSupport.waitForShell;
import static io.toro.coder.tracker.ui.tests.TestSupport.waitUntil;
import static io.toro.coder.tracker.ui.tests.TestSupport.writeTracker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.coder.tracker.ui.editor.TrackerDocumentEditor;
import io.toro.coder.ui.control.MenuDropDownAction;
import io.toro.integrate.tracker.Document;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.ITabDescriptor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.After;
import org.junit.Test;

public class TrackerViewTest {
    /**
     * Id passed to showView to open the view under test.
     */
    static final String VIEW_ID = "io.toro.coder.tracker.ui.view.TrackerView";
    /**
     * One minute in milliseconds, used to place received times relative to now.
     */
    static final long MINUTE = 60_000;

    /**
     * Both fields are set by showView; view is the root under which every control lookup searches.
     */
    private IViewPart part;
    private Composite view;

    /**
     * JUnit runs this after each test whether it passed or failed.
     */
    @After
    public void tearDown() {
        cleanUp();
    }

    @Test
    public void listsTheDocumentsOfTheFirstConnectedInstance() {
        long now = System.currentTimeMillis();
        // a-1 is five minutes and one second old, so it reads "5 minutes ago", and a-2 is exactly
        // an hour old.
        createInstance("alpha", writeTracker(
                document("a-1", "acme", "globex", "order", "Received", now - 5 * MINUTE - 1000, "admin"),
                document("a-2", "initech", "acme", "invoice", "Error", now - 60 * MINUTE, "jdoe")));
        // beta comes second in the combo, and only alpha's two documents are expected in the
        // table.
        createInstance("beta", writeTracker(document("b-1", now)));
        showView();

        waitForRows(2);
        ui(() -> {
            Combo combo = find(view, Combo.class).get(0);
            assertArrayEquals(new String[] { "alpha", "beta" }, combo.getItems());
            assertEquals(0, combo.getSelectionIndex());
            assertArrayEquals(new String[] { "Internal Id", "Time Received", "External Id", "Document Type", "State",
                    "Sender", "Receiver" }, Arrays.stream(table().getColumns()).map(c -> c.getText()).toArray());
            // The expected row shows the external id as the internal id with "ext-" before it, and
            // the document type in upper case.
            assertArrayEquals(new String[] { "a-1", "5 minutes ago", "ext-a-1", "ORDER", "Received", "acme", "globex" },
                    rowTexts(table().getItem(0)));
            assertEquals("an hour ago", table().getItem(1).getText(1));
        });
    }

    @Test
    public void tellsWhenThereIsNoInstanceOrNoMatch() {
        showView();
        // With no instance created, the no-instance label must show and the table stays hidden.
        waitUntil("the no instance label", () -> visibleLabels().contains("There is no selected Integrate instance"));
        assertFalse(ui(() -> table().isVisible()));
        // the quick filters, before any search, have no entries; Advanced Filter opens nothing and
        // unticks the auto refresh
        click(ui(() -> button(view, "Quick Filter")));
        // No search has run, so the Sender Id drop-down has no entries.
        assertEquals(List.of(), ui(() -> entries("Sender Id")));
        click(ui(() -> button(view, "Auto refresh")));
        click(ui(() -> button(view, "Advanced Filter")));
        assertFalse(ui(() -> button(view, "Auto refresh").getSelection()));

        // An empty tracker file gives an instance with no documents; both label conditions are
        // waited on so the no-matches label must have replaced the other one.
        createInstance("alpha", writeTracker());
        waitUntil("the no matches label", () -> visibleLabels().contains("Your search returned no matches")
                && !visibleLabels().contains("There is no selected Integrate instance"));
        assertFalse(ui(() -> table().isVisible()));
    }

    @Test
    public void searchTextNarrowsTheDocuments() {
        long now = System.currentTimeMillis();
        createInstance("alpha", writeTracker(document("a-1", now),
                document("a-2", "INITECH", "acme", "invoice", "Error", now - MINUTE, "jdoe")));
        showView();
        waitForRows(2);

        // Setting the text narrows the table without any button press, and "initech" is expected
        // to match a-2's sender "INITECH" regardless of case.
        ui(() -> find(view, Text.class).get(0).setText("initech"));
        waitForRows(1);
        assertEquals("a-2", ui(() -> table().getItem(0).getText(0)));
    }

    @Test
    public void refreshSearchesAgainAndAutoRefreshRepeatsUntilUnticked() {
        long now = System.currentTimeMillis();
        // The path is kept so the same file can be rewritten; the view sees new content only when
        // it searches again.
        Path file = writeTracker(document("a-1", now - 3 * MINUTE));
        IProject alpha = createInstance("alpha", file);
        showView();
        waitForRows(1);

        writeTracker(file, document("a-1", now - 3 * MINUTE), document("a-2", now - 2 * MINUTE));
        // The first item of the first toolbar is the refresh; it is fired by hand because the
        // toolbar is never clicked.
        ui(() -> find(view, ToolBar.class).get(0).getItem(0).notifyListeners(SWT.Selection, new Event()));
        waitForRows(2);

        // Ticking auto refresh makes the view search again on its own, so a-3 appears with no
        // manual refresh.
        click(ui(() -> button(view, "Auto refresh")));
        writeTracker(file, document("a-1", now - 3 * MINUTE), document("a-2", now - 2 * MINUTE),
                document("a-3", now - MINUTE));
        waitForRows(3);

        click(ui(() -> button(view, "Auto refresh")));
        // an instance change afterwards searches once, and the auto refresh stays off
        setUrl(alpha, file.toUri().toString());
        sleep(1000);
        writeTracker(file, document("a-1", now - 3 * MINUTE), document("a-2", now - 2 * MINUTE),
                document("a-3", now - MINUTE), document("a-4", now));
        // The test relies on a running auto refresh searching within six and a half seconds, so
        // still seeing three rows shows none ran.
        sleep(6500);
        assertEquals(3, (int) ui(() -> table().getItemCount()));

        // Advanced Filter unticks the auto refresh and stops it
        click(ui(() -> button(view, "Auto refresh")));
        // Ticking auto refresh again picks up a-4.
        waitForRows(4);
        // clickLater lets the test go on to find and drive the dialog while it is open, and the
        // dialog is then looked up by its title.
        clickLater(ui(() -> button(view, "Advanced Filter")));
        Shell dialog = waitForShell("Search Filter");
        click(ui(() -> button(dialog, "Cancel")));
        assertFalse(ui(() -> button(view, "Auto refresh").getSelection()));
        writeTracker(file, document("a-1", now - 3 * MINUTE), document("a-2", now - 2 * MINUTE),
                document("a-3", now - MINUTE), document("a-4", now), document("a-5", now));
        sleep(6500);
        // a-5 was written after the dialog closed, and four rows after the wait show that the auto
        // refresh stopped.
        assertEquals(4, (int) ui(() -> table().getItemCount()));
    }

    @Test
    public void quickFiltersOfferTheFacetsFilterByThemAndClear() {
        // The same three dated documents as in the search test, so the facet counts below can be
        // checked by hand.
        createInstance("alpha", writeTracker(
                document("a-1", "acme", "globex", "order", "Received", at(2024, 3, 5), "admin"),
                document("a-2", "initech", "acme", "invoice", "Error", at(2025, 7, 20), "jdoe"),
                document("a-3", "initech", "globex", "order", "Error", at(2025, 7, 21), "admin")));
        showView();
        waitForRows(3);

        Control quickFilter = ui(() -> button(view, "Quick Filter"));
        click((org.eclipse.swt.widgets.Button) quickFilter);
        ui(() -> {
            assertEquals("Hide Filter", ((org.eclipse.swt.widgets.Button) quickFilter).getText());
            // Items with no text are dropped from the comparison, leaving one drop-down per facet.
            assertEquals(List.of("Sender Id", "Receiver Id", "Month", "State", "Year", "Document Type Id", "Username",
                    "Day"), Arrays.stream(filterBar().getItems()).map(ToolItem::getText).filter(t -> !t.isEmpty())
                            .toList());
            // Entries read "value@ : count"; in both facets shown here, the value with the larger
            // count comes first.
            assertEquals(List.of("initech@ : 2", "acme@ : 1"), entries("Sender Id"));
            assertEquals(List.of("JULY@ : 2", "MARCH@ : 1"), entries("Month"));
        });

        // Filters add up: July leaves a-2 and a-3, day 20 leaves a-2, and year 2025 keeps it.
        ui(() -> entry("Month", "JULY@ : 2").run());
        waitForRows(2);
        ui(() -> entry("Day", "20@ : 1").run());
        waitForRows(1);
        ui(() -> entry("Year", "2025@ : 1").run());
        waitForRows(1);
        ui(() -> {
            assertEquals("a-2", table().getItem(0).getText(0));
            // The facets are counted again after filtering, so the checked July entry now shows a
            // count of 1.
            assertTrue(entry("Month", "JULY@ : 1").isChecked());
        });

        // Clear brings back all three rows; hiding the quick filter then empties the filter bar
        // and hides it.
        click(ui(() -> button(view, "Clear")));
        waitForRows(3);
        click((org.eclipse.swt.widgets.Button) quickFilter);
        ui(() -> {
            assertEquals(0, filterBar().getItemCount());
            assertFalse(filterBar().isVisible());
        });
    }

    @Test
    public void advancedFilterSearchesWithTheDialogsCriteria() {
        long now = System.currentTimeMillis();
        // a-3 is received a day after now, and a-4 has globex where a-2 and a-3 have acme.
        createInstance("alpha", writeTracker(
                document("a-1", "acme", "globex", "order", "Received", now - MINUTE, "admin"),
                document("a-2", "initech", "acme", "invoice", "Error", now - 2 * MINUTE, "admin"),
                document("a-3", "initech", "acme", "invoice", "Error", now + 24 * 60 * MINUTE, "admin"),
                document("a-4", "initech", "globex", "invoice", "Error", now - 3 * MINUTE, "admin")));
        showView();
        waitForRows(4);

        clickLater(ui(() -> button(view, "Advanced Filter")));
        Shell dialog = waitForShell("Search Filter");
        ui(() -> {
            List<Combo> combos = find(dialog, Combo.class);
            assertArrayEquals(new String[] { "Any", "Order", "Invoice" }, combos.get(0).getItems());
            assertArrayEquals(new String[] { "Any", "Administrator" }, combos.get(1).getItems());
            // a user picked, then Any again: no user filter
            for (int user : new int[] { 1, 0 }) {
                combos.get(1).select(user);
                combos.get(1).notifyListeners(SWT.Selection, new Event());
            }
            // select does not fire Selection in SWT, so each pick is followed by a Selection event
            // sent by hand; index 2 is Invoice.
            combos.get(0).select(2);
            combos.get(0).notifyListeners(SWT.Selection, new Event());
            List<Text> texts = find(dialog, Text.class);
            // With Invoice, Error, acme and an end date of now, only a-2 qualifies: a-1 is an
            // order, a-3 comes after the end date, and a-4 has globex.
            texts.get(2).setText("Error");
            texts.get(4).setText("acme");
            // end date picked: now, which leaves out the document of tomorrow
            click(find(dialog, org.eclipse.swt.widgets.Button.class).get(1));
            assertFalse(texts.get(6).getText().isEmpty());
            click(button(dialog, "OK"));
        });
        waitForRows(1);
        assertEquals("a-2", ui(() -> table().getItem(0).getText(0)));

        clickLater(ui(() -> button(view, "Advanced Filter")));
        Shell cancelled = waitForShell("Search Filter");
        ui(() -> {
            // Cancel discards the edit, so after a second the table still shows only a-2.
            find(cancelled, Text.class).get(3).setText("nobody");
            click(button(cancelled, "Cancel"));
        });
        sleep(1000);
        assertEquals(1, (int) ui(() -> table().getItemCount()));
        assertEquals("a-2", ui(() -> table().getItem(0).getText(0)));
    }

    @Test
    public void scrollingLoadsTheFurtherPagesInOrder() {
        long now = System.currentTimeMillis();
        // 250 documents, one minute apart, with d-000 the newest.
        createInstance("alpha", writeTracker(IntStream.range(0, 250)
                .mapToObj(i -> document(String.format("d-%03d", i), now - i * MINUTE)).toArray(Document[]::new)));
        showView();
        // The table reaches 250 items before the rows further down are filled; those rows are
        // loaded as they are scrolled into view, which the waits below rely on.
        waitUntil("250 rows", () -> table().getItemCount() == 250);

        ui(() -> table().setTopIndex(240));
        waitUntil("the last page", () -> "d-249".equals(table().getItem(249).getText(0)));
        ui(() -> table().setTopIndex(150));
        waitUntil("the middle page", () -> "d-150".equals(table().getItem(150).getText(0)));
        ui(() -> {
            // After two out-of-order scrolls, every tenth row must still hold the document of its
            // own position.
            for (int i = 0; i < 250; i += 10) {
                assertEquals(String.format("d-%03d", i), table().getItem(i).getText(0));
            }
        });

        // a new search starts again from the first page
        ui(() -> table().setTopIndex(0));
        // A refresh from the top must load the middle rows again when the table is scrolled to row
        // 110.
        ui(() -> find(view, ToolBar.class).get(0).getItem(0).notifyListeners(SWT.Selection, new Event()));
        sleep(1000);
        ui(() -> table().setTopIndex(110));
        waitUntil("the middle page again", () -> "d-110".equals(table().getItem(110).getText(0)));
    }

    @Test
    public void theComboFollowsTheInstances() throws Exception {
        long now = System.currentTimeMillis();
        // alpha has one document and beta two, so the single row shows that alpha is picked first.
        IProject alpha = createInstance("alpha", writeTracker(document("a-1", now)));
        IProject beta = createInstance("beta", writeTracker(document("b-1", now), document("b-2", now)));
        showView();
        waitForRows(1);

        // Closing a project removes its instance from the combo, and reopening puts it back in its
        // former place.
        beta.close(null);
        waitUntil("beta gone", () -> Arrays.equals(new String[] { "alpha" }, combo().getItems()));
        beta.open(null);
        waitUntil("beta back", () -> Arrays.equals(new String[] { "alpha", "beta" }, combo().getItems()));

        Path other = writeTracker(document("c-1", now), document("c-2", now), document("c-3", now));
        // Pointing alpha at another file makes the view search that file, giving three rows.
        setUrl(alpha, other.toUri().toString());
        waitForRows(3);

        // Deleting the selected instance moves the view to beta and its two rows; deleting beta
        // leaves an empty combo and a hidden table.
        alpha.delete(true, null);
        waitUntil("only beta", () -> Arrays.equals(new String[] { "beta" }, combo().getItems()));
        waitForRows(2);
        beta.delete(true, null);
        waitUntil("no instance", () -> combo().getItemCount() == 0 && !table().isVisible());
    }

    @Test
    public void doubleClickOpensTheDocumentEditor() {
        createInstance("alpha", writeTracker(document("a1b2-c3", System.currentTimeMillis())));
        showView();
        waitForRows(1);

        ui(() -> {
            // setSelection fires no events, so Selection and then DefaultSelection, SWT's
            // double-click event, are sent by hand.
            table().setSelection(0);
            table().notifyListeners(SWT.Selection, new Event());
            table().notifyListeners(SWT.DefaultSelection, new Event());
        });
        waitUntil("the editor", () -> page().getActiveEditor() instanceof TrackerDocumentEditor);
        // For this id, the expected title is the instance name, the first four characters of the
        // id, and an ellipsis.
        assertEquals("alpha a1b2...", ui(() -> page().getActiveEditor().getTitle()));
    }

    @Test
    public void theSelectedDocumentFillsThePropertiesView() {
        createInstance("alpha", writeTracker(document("a-1", System.currentTimeMillis())));
        // the Properties view beside the Tracker view, in the Project Explorer's stack
        PropertySheet sheet = ui(() -> {
            IViewPart properties = page().showView(IPageLayout.ID_PROP_SHEET);
            MUIElement propertiesPart = properties.getSite().getService(MPart.class).getCurSharedRef();
            MElementContainer<MUIElement> explorerStack = page().showView(IPageLayout.ID_PROJECT_EXPLORER).getSite()
                    .getService(MPart.class).getCurSharedRef().getParent();
            properties.getSite().getService(EModelService.class).move(propertiesPart, explorerStack);
            // Selecting the Properties part in its stack makes it the visible part there.
            explorerStack.setSelectedElement(propertiesPart);
            return (PropertySheet) properties;
        });
        showView();
        waitForRows(1);

        ui(() -> {
            table().setSelection(0);
            table().notifyListeners(SWT.Selection, new Event());
        });
        // Waits for a tabbed page that has all four tabs, not just any page.
        waitUntil("the tabbed page", () -> sheet.getCurrentPage() instanceof TabbedPropertySheetPage
                && ((TabbedPropertySheetPage) sheet.getCurrentPage()).getActiveTabs().length == 4);
        TabbedPropertySheetPage tabs = (TabbedPropertySheetPage) sheet.getCurrentPage();
        ui(() -> assertArrayEquals(new String[] { "Details", "Properties", "States", "Logs" },
                Arrays.stream(tabs.getActiveTabs()).map(ITabDescriptor::getLabel).toArray()));
        // The details are loaded later, so the test waits for a table under the tabs that has an
        // Internal Id row.
        waitUntil("the details", () -> find(tabs.getControl(), Table.class).stream().anyMatch(
                table -> Arrays.stream(table.getItems()).anyMatch(item -> "Internal Id".equals(item.getText(0)))));
    }

    @Test
    public void timeReceivedIsToldInTheBandOfItsAge() {
        // Ages are paired by index with their expected texts, and each document is 20 seconds
        // older than its minute count. For example, 150 minutes reads "3 hours ago", 1152 minutes
        // (19.2 hours) reads "a day ago", 2160 minutes (1.5 days) reads "2 days ago", 65699 and
        // 65700 minutes fall on either side of the one-to-two-month boundary, and 788400 minutes
        // (1.5 years) reads "2 years ago".
        long[] minutes = { 0, 1, 59, 60, 150, 1152, 2160, 43800, 65699, 65700, 525600, 788400 };
        String[] told = { "a few seconds ago", "a minute ago", "59 minutes ago", "an hour ago", "3 hours ago",
                "a day ago", "2 days ago", "a month ago", "a month ago", "2 months ago", "a year ago", "2 years ago" };
        long now = System.currentTimeMillis();
        createInstance("alpha", writeTracker(IntStream.range(0, minutes.length)
                .mapToObj(i -> document("t-" + i, now - minutes[i] * MINUTE - 20_000)).toArray(Document[]::new)));
        showView();
        waitForRows(minutes.length);

        ui(() -> assertArrayEquals(told,
                IntStream.range(0, minutes.length).mapToObj(i -> table().getItem(i).getText(1)).toArray()));
    }

    /**
     * Returns epoch milliseconds for noon in the system zone on the given date; months count from
     * 1.
     */
    static long at(int year, int month, int day) {
        return LocalDateTime.of(year, month, day, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Opens the view and takes its MPart widget as the composite that every lookup searches.
     */
    void showView() {
        part = ui(() -> page().showView(VIEW_ID));
        view = ui(() -> (Composite) part.getSite().getService(MPart.class).getWidget());
    }

    /**
     * The table must also be visible, since the view hides it when there is no instance or no
     * match.
     */
    void waitForRows(int rows) {
        waitUntil(rows + " rows", () -> table().isVisible() && table().getItemCount() == rows);
    }

    /**
     * The first Table under the view is the document list.
     */
    Table table() {
        return find(view, Table.class).get(0);
    }

    Combo combo() {
        return find(view, Combo.class).get(0);
    }

    /**
     * The second toolbar under the view holds the quick filter drop-downs.
     */
    ToolBar filterBar() {
        return find(view, ToolBar.class).get(1);
    }

    /**
     * Texts of a facet's menu actions in menu order; every menu item is expected to be an
     * ActionContributionItem.
     */
    List<String> entries(String facet) {
        return Arrays.stream(dropDown(facet).getMenuManager().getItems())
                .map(item -> ((ActionContributionItem) item).getAction().getText()).toList();
    }

    /**
     * The action whose text matches exactly; on failure, the message lists the entries that are
     * present.
     */
    IAction entry(String facet, String text) {
        return Arrays.stream(dropDown(facet).getMenuManager().getItems())
                .map(item -> ((ActionContributionItem) item).getAction())
                .filter(action -> text.equals(action.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no entry " + text + " in " + entries(facet)));
    }

    /**
     * The tool item labelled with the facet has, as its data, the contribution item whose action
     * is the drop-down.
     */
    MenuDropDownAction dropDown(String facet) {
        return Arrays.stream(filterBar().getItems()).filter(item -> facet.equals(item.getText()))
                .map(item -> (MenuDropDownAction) ((ActionContributionItem) item.getData()).getAction())
                .findFirst().orElseThrow();
    }

    /**
     * Only visible labels count, because the view keeps hidden labels in its widget tree.
     */
    List<String> visibleLabels() {
        return find(view, Label.class).stream().filter(Control::isVisible).map(Label::getText).toList();
    }

    /**
     * Cell texts across every column of the row.
     */
    static String[] rowTexts(TableItem item) {
        return IntStream.range(0, item.getParent().getColumnCount()).mapToObj(item::getText).toArray(String[]::new);
    }
}
