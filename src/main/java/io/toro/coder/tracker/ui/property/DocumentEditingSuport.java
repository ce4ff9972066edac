/*
 * Provides a table column with a shared read-only text cell editor. Each edit request first sets
 * the dialog title from the subclass's selected property name and then allows editing. setValue
 * does nothing, so the cell's value is never written back to the row.
 */
package io.toro.coder.tracker.ui.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

abstract class DocumentEditingSuport extends EditingSupport {
    private DocumentPropertyValueTextCellEditor propertyValueTextCellEditor;

    public DocumentEditingSuport (TableViewer viewer) {
        super(viewer);
        this.propertyValueTextCellEditor = new DocumentPropertyValueTextCellEditor(viewer.getTable());
    }

    @Override
    protected CellEditor getCellEditor (Object element) {
        return this.propertyValueTextCellEditor;
    }

    @Override
    protected boolean canEdit (Object element) {
        // The title has to be set before the editor opens, because the editor reads it only when
        // it builds the dialog.
        this.propertyValueTextCellEditor.setDialogTitle(getSelectedPropertyName());
        return true;
    }

    @Override
    protected void setValue (Object element, Object value) {

    }

    protected abstract String getSelectedPropertyName ();
}
