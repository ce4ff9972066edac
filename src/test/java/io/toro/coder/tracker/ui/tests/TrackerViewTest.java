package io.toro.coder.tracker.ui.tests;

import static io.toro.coder.tracker.ui.tests.TestSupport.cleanUp;
import static io.toro.coder.tracker.ui.tests.TestSupport.createInstance;
import static io.toro.coder.tracker.ui.tests.TestSupport.document;
import static io.toro.coder.tracker.ui.tests.TestSupport.find;
import static io.toro.coder.tracker.ui.tests.TestSupport.page;
import static io.toro.coder.tracker.ui.tests.TestSupport.ui;
import static io.toro.coder.tracker.ui.tests.TestSupport.waitUntil;
import static io.toro.coder.tracker.ui.tests.TestSupport.writeTracker;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.junit.After;
import org.junit.Test;

public class TrackerViewTest {
    static final String VIEW_ID = "io.toro.coder.tracker.ui.view.TrackerView";

    private Composite view;

    @After
    public void tearDown() {
        cleanUp();
    }

    @Test
    public void listsTheDocumentsOfTheFirstConnectedInstance() {
        long now = System.currentTimeMillis();
        createInstance("alpha", writeTracker(
                document("a-1", "acme", "globex", "order", "Received", now - 5 * 60_000, "admin"),
                document("a-2", "initech", "acme", "invoice", "Error", now - 60 * 60_000, "jdoe")));
        createInstance("beta", writeTracker(document("b-1", now)));
        showView();

        waitUntil("the table shows alpha's documents", () -> table().isVisible() && table().getItemCount() == 2);
        ui(() -> {
            Combo combo = find(view, Combo.class).get(0);
            assertArrayEquals(new String[] { "alpha", "beta" }, combo.getItems());
            assertEquals(0, combo.getSelectionIndex());
            assertArrayEquals(new String[] { "Internal Id", "Time Received", "External Id", "Document Type", "State",
                    "Sender", "Receiver" }, columnTitles(table()));
            assertArrayEquals(new String[] { "a-1", "5 minutes ago", "ext-a-1", "ORDER", "Received", "acme", "globex" },
                    rowTexts(table().getItem(0)));
            assertEquals("an hour ago", table().getItem(1).getText(1));
        });
    }

    void showView() {
        view = ui(() -> {
            IViewPart part = page().showView(VIEW_ID);
            return (Composite) part.getSite().getService(MPart.class).getWidget();
        });
    }

    Table table() {
        return find(view, Table.class).get(0);
    }

    List<Label> visibleLabels() {
        return find(view, Label.class).stream().filter(Control::isVisible).toList();
    }

    static String[] columnTitles(Table table) {
        return java.util.Arrays.stream(table.getColumns()).map(column -> column.getText()).toArray(String[]::new);
    }

    static String[] rowTexts(TableItem item) {
        String[] texts = new String[item.getParent().getColumnCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = item.getText(i);
        }
        return texts;
    }
}
