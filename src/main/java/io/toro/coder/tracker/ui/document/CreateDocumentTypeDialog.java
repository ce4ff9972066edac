/*
 * Modal dialog that collects a name and an ID for a new document type, with an error decoration on
 * each text field. validate() runs on every edit and once the buttons exist. It enables Save only
 * when both fields are non-blank and the ID is not already used, ignoring case, by the supplied
 * types. createDocumentType opens the dialog and returns the type built on Save, or an empty
 * Optional otherwise.
 */
package io.toro.coder.tracker.ui.document;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.integrate.tracker.Document;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for creating a new document type in the tracker
 */
public class CreateDocumentTypeDialog extends Dialog {

  /**
   * Key of the dialog-settings section that stores this dialog's bounds, derived from the class
   * name.
   */
  private static final String ID_CREATE_DOCUMENT_TYPE_DIALOG = CreateDocumentTypeDialog.class.getName();
  
  private Text documentTypeIdText;
  private Text documentTypeNameText;

  private ControlDecoration documentTypeIdTextDecoration;
  private ControlDecoration documentTypeNameTextDecoration;
  
  /**
   * Existing types that a typed ID is checked against for duplicates.
   */
  private List<Document.Type> documentTypes;
  /**
   * Set only in okPressed; stays null after cancel or close, which createDocumentType turns into
   * an empty Optional.
   */
  private Document.Type documentType;

  /**
   * Private so the dialog is only built through createDocumentType.
   */
  private CreateDocumentTypeDialog(Shell shell, List<Document.Type> documentTypes) {
    super(shell);
    this.documentTypes = documentTypes;
  }

  public static Optional<Document.Type> createDocumentType(Shell shell, List<Document.Type> documentTypes) {
    CreateDocumentTypeDialog dialog = new CreateDocumentTypeDialog(shell, documentTypes);
    // JFace dialogs block in open() by default, so the result is read only after the dialog has
    // closed.
    dialog.open();
    return Optional.ofNullable(dialog.getDocumentType());
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite) super.createDialogArea(parent);
    // Two columns: a label, then a text field that fills and grabs horizontal space.
    GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).applyTo(composite);

    LabelBuilder.newLabel(composite, "Name:");
    documentTypeNameText = TextBuilder.newText(composite).build();
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(documentTypeNameText);
    // Every edit re-checks both fields and the Save button, not just this field.
    documentTypeNameText.addModifyListener(e -> validate());
    // Decorations start hidden; validate() shows them with a message when a check fails.
    documentTypeNameTextDecoration = new ControlDecoration(documentTypeNameText, SWT.LEFT | SWT.TOP);
    documentTypeNameTextDecoration.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
    documentTypeNameTextDecoration.hide();
    
    LabelBuilder.newLabel(composite, "ID:");
    documentTypeIdText = TextBuilder.newText(composite).build();
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(documentTypeIdText);
    documentTypeIdText.addModifyListener(e -> validate());
    documentTypeIdTextDecoration = new ControlDecoration(documentTypeIdText, SWT.LEFT | SWT.TOP);
    documentTypeIdTextDecoration.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
    documentTypeIdTextDecoration.hide();
    
    return composite;
  }
  
  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("New Document Type"); 
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Save is the default button, so Enter triggers okPressed while it is enabled.
    createButton(parent, IDialogConstants.OK_ID, "Save", true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    // Validation first runs here because validate() needs the OK button to exist; with both fields
    // empty, Save starts disabled.
    validate();
  }
  
  @Override
  protected IDialogSettings getDialogBoundsSettings() {
    // A saved section is reused as is; only a first-time section is seeded with width 400 and
    // height 125.
    IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings().getSection(CreateDocumentTypeDialog.ID_CREATE_DOCUMENT_TYPE_DIALOG);
    if (settings == null) {
      settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(CreateDocumentTypeDialog.ID_CREATE_DOCUMENT_TYPE_DIALOG);
      settings.put("DIALOG_HEIGHT", 125);
      settings.put("DIALOG_WIDTH", 400);
    }
    return settings;
  }
  
  @Override
  protected void okPressed() {
    // The texts must be read before super.okPressed() closes the dialog and disposes the widgets;
    // they are passed as typed, without trimming.
    documentType = Document.Type.create(documentTypeIdText.getText(), documentTypeNameText.getText());
    super.okPressed();
  }
  
  public Document.Type getDocumentType() {
    return documentType;
  }
  
  private void validate() {
    boolean validDocumentTypeName = true;
    // isBlank counts empty and whitespace-only text as blank, so a name of three spaces fails.
    if (StringUtils.isBlank(documentTypeNameText.getText())) {
      documentTypeNameTextDecoration.setDescriptionText("Name cannot be blank");
      documentTypeNameTextDecoration.show();
      validDocumentTypeName = false;
    } else {
      documentTypeNameTextDecoration.setDescriptionText(null);
      documentTypeNameTextDecoration.hide();
    }
    
    boolean validDocumentTypeId = true;
    if (StringUtils.isBlank(documentTypeIdText.getText())) {
      documentTypeIdTextDecoration.setDescriptionText("ID cannot be blank");
      documentTypeIdTextDecoration.show();
      validDocumentTypeId = false;
    } else if (isDocumentTypeIdExists()) {
      documentTypeIdTextDecoration.setDescriptionText("ID already exists");
      documentTypeIdTextDecoration.show();
      validDocumentTypeId = false;
    } else {
      documentTypeIdTextDecoration.setDescriptionText(null);
      documentTypeIdTextDecoration.hide();
    }
    
    // Both checks always run, so each decoration reflects its own field; Save needs both to pass.
    getButton(IDialogConstants.OK_ID).setEnabled(validDocumentTypeId && validDocumentTypeName);
  }
  
  private boolean isDocumentTypeIdExists() {
    // The match ignores case, so with an existing ID "Invoice", typing "invoice" is reported as
    // existing; a null id in the list never matches.
    return documentTypes.stream()
        .map(Document.Type::id)
        .anyMatch(documentTypeId -> StringUtils.equalsIgnoreCase(documentTypeId, documentTypeIdText.getText()));
  }
}
