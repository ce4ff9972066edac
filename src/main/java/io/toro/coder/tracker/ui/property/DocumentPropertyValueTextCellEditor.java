/*
 * Cell editor that shows the cell with a dialog button and, when the button is pressed, opens the
 * read-only text dialog on the current value. The dialog title is whatever was set beforehand.
 */
package io.toro.coder.tracker.ui.property;

import com.google.common.base.Preconditions;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class DocumentPropertyValueTextCellEditor extends DialogCellEditor {
    /**
     * Starts empty and can never become null, because setDialogTitle throws a NullPointerException
     * on null.
     */
    private String title = "";

    public DocumentPropertyValueTextCellEditor (Composite parent) {
        super(parent);
    }

    @Override
    protected Object openDialogBox (Control cellEditorWindow) {
        Object value = getValue();
        DocumentPropertyValueTextAreaDialog dialog = new DocumentPropertyValueTextAreaDialog(cellEditorWindow.getShell(), (value instanceof String) ? (String) value : "", getDialogTitle());
        dialog.open();

        // Returning null tells DialogCellEditor that no new value was chosen, so the cell keeps
        // its value.
        return null;
    }

    public void setDialogTitle (String title) {
        this.title = Preconditions.checkNotNull(title, "null title");
    }

    public String getDialogTitle () {
        return this.title;
    }
}
