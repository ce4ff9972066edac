/*
 * Shows a string value in a resizable dialog with a wrapped, read-only, scrollable text area, and
 * lets the user copy that text. The value and an optional window title are given at construction.
 * JFace calls configureShell and createDialogArea when the dialog opens. The dialog's size is kept
 * in a plugin settings section keyed by the class name. A custom button copies the text to the
 * system clipboard without closing the dialog, while Done closes it through the standard OK
 * handling.
 */
package io.toro.coder.tracker.ui.property;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.ClipboardUtil;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DocumentPropertyValueTextAreaDialog extends Dialog {
    private static final String ID_DOCUMENT_PROPERTY_VALUE_TEXT_AREA_DIALOG = DocumentPropertyValueTextAreaDialog.class.getName();
    /**
     * This is IDialogConstants.CLIENT_ID (1024) plus one, inside the range JFace leaves for custom
     * buttons, so buttonPressed can tell it apart from OK.
     */
    private static final int COPY_TO_CLIPBOARD_ID = 1025;
    private String value;
    private Text valueText;
    private String title;

    public DocumentPropertyValueTextAreaDialog (Shell parentShell, String value, String title) {
        super(parentShell);
        this.value = value;
        this.title = title;
    }

    @Override
    protected void configureShell (Shell newShell) {
        super.configureShell(newShell);
        if (this.title != null) {
            newShell.setText(this.title);
        }
    }

    @Override
    protected Control createDialogArea (Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        this.valueText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(this.valueText);
        // SWT rejects a null string here, so value must be non-null; the cell editor passes an
        // empty string for values that are not strings.
        this.valueText.setText(this.value);
        this.valueText.setEditable(false);
        // The whole text starts selected so it can be copied with the keyboard at once.
        this.valueText.selectAll();
        return composite;
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings () {
        IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings().getSection(ID_DOCUMENT_PROPERTY_VALUE_TEXT_AREA_DIALOG);
        // On first use this creates the section and seeds the width and height keys that JFace
        // reads, so the dialog first opens at 400 by 200 pixels; later resizes overwrite these
        // values.
        if (settings == null) {
            settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(ID_DOCUMENT_PROPERTY_VALUE_TEXT_AREA_DIALOG);
            settings.put("DIALOG_WIDTH", 400);
            settings.put("DIALOG_HEIGHT", 200);
        }

        return settings;
    }

    @Override
    protected void createButtonsForButtonBar (Composite parent) {
        createButton(parent, COPY_TO_CLIPBOARD_ID, "Copy to Clipboard", false);
        // Done uses OK_ID, so super.buttonPressed closes the dialog with an OK return code.
        createButton(parent, IDialogConstants.OK_ID, "Done", true);
    }

    @Override
    protected boolean isResizable () {
        return true;
    }

    @Override
    protected void buttonPressed (int buttonId) {
        // The copy button is handled here without calling super, so the dialog stays open after
        // copying.
        if (buttonId == COPY_TO_CLIPBOARD_ID) {
            copyToClipboardPressed();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    private void copyToClipboardPressed () {
        // A Clipboard holds native resources, so it is disposed as soon as the contents are set.
        Clipboard clipboard = new Clipboard(this.valueText.getDisplay());
        ClipboardUtil.setContents(clipboard, Collections.singletonList(this.valueText.getText()), Arrays.asList(TextTransfer.getInstance()));
        clipboard.dispose();
    }
}
