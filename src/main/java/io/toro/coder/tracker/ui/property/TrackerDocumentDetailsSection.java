/*
 * Fills a two-column property/value table with the fields of the selected tracker document.
 * setInput converts the document into a map with Jackson and renames known keys to display labels.
 * It then adds one row for each String or Long value, formatting the timestamp, and shows only the
 * id of nested map values. The rows live in an observable list bound to the inherited table
 * viewer, so adding or clearing rows updates the table directly. Value cells open the read-only
 * text dialog, titled with the selected row's property. createControls must run before setInput,
 * because it creates the list.
 */
package io.toro.coder.tracker.ui.property;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.integrate.tracker.Document;

import java.util.Map;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class TrackerDocumentDetailsSection extends TrackerDocumentSection {
    /**
     * Created in createControls; setInput clears it and refills it on every selection change.
     */
    private WritableList<DocumentDetail> documentDetails;
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * One table row: a display label and a value that has already been turned into a string.
     */
    private class DocumentDetail {
        private String property;
        private String value;

        public DocumentDetail (String property, String value) {
            this.property = property;
            this.value = value;
        }

        public String getProperty () {
            return this.property;
        }

        public String getValue () {
            return this.value;
        }
    }

    @Override
    public void createControls (Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        this.documentDetails = new WritableList<>();
        // The observable content provider follows the list, so later changes to documentDetails
        // appear without an explicit refresh.
        this.tableViewer.setContentProvider(new ObservableListContentProvider());
        this.tableViewer.setInput(this.documentDetails);
        this.tableViewerPropertyColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText (Object element) {
                if (element instanceof DocumentDetail) {
                    return ((DocumentDetail) element).getProperty();
                }

                // Any element that is not a DocumentDetail falls back to the default label text.
                return super.getText(element);
            }
        });

        this.tableViewerValueColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText (Object element) {
                if (element instanceof DocumentDetail) {
                    return ((DocumentDetail) element).getValue();
                }

                return super.getText(element);
            }
        });

        // This anonymous subclass supplies the dialog title and the value the cell editor passes
        // to the dialog.
        this.tableViewerValueColumn.setEditingSupport(new DocumentEditingSuport(this.tableViewer) {
            @Override
            protected String getSelectedPropertyName () {
                // The title comes from the viewer's current selection, not from the element being
                // edited.
                IStructuredSelection selection = tableViewer.getStructuredSelection();
                if (!selection.isEmpty() && selection.getFirstElement() instanceof DocumentDetail) {
                    DocumentDetail documentDetail = (DocumentDetail) selection.getFirstElement();
                    return documentDetail.getProperty();
                }

                return null;
            }

            @Override
            protected Object getValue (Object element) {
                if (element instanceof DocumentDetail) {
                    return ((DocumentDetail) element).getValue();
                }

                return null;
            }
        });
    }

    @Override
    public void setInput (IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);
        // The list is cleared first, so a selection that is not a tracker document leaves the
        // table empty.
        this.documentDetails.clear();
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            if (structuredSelection.getFirstElement() instanceof TrackerDocument) {
                TrackerDocument trackerDocument = (TrackerDocument) structuredSelection.getFirstElement();
                Document document = trackerDocument.getDocument();
                // Jackson serializes the document's properties into a plain map keyed by property
                // name.
                Map<String, Object> map = objectMapper.convertValue(document, Map.class);
                map.entrySet().forEach(entry -> {
                    String property = getDetailsPropertyName(entry.getKey());
                    // Only String values, Long values and nested maps produce rows; other types
                    // and null values are skipped.
                    if ((entry.getValue() instanceof String) || (entry.getValue() instanceof Long)) {
                        // A key that getDetailsPropertyName does not know gets an empty label but
                        // still produces a row.
                        if (property.equals("Time Received")) {
                            // DateFormat.format accepts a Number and treats it as epoch
                            // milliseconds, so the Long timestamp is formatted without building a
                            // Date.
                            String value = simpleDateFormat.format(entry.getValue());
                            this.documentDetails.add(new DocumentDetail(property, value));
                        } else {
                            this.documentDetails.add(new DocumentDetail(property, entry.getValue().toString()));
                        }
                    } else if (entry.getValue() instanceof Map) {
                        // For an object-valued field, the row shows only that object's id entry.
                        String value = ((Map<String, Object>) entry.getValue()).get("id").toString();
                        this.documentDetails.add(new DocumentDetail(property, value));
                    }
                });
            }
        }
    }

    /**
     * Maps a Jackson property name to its column label. Unknown names give an empty string rather
     * than null, so the equals call in setInput cannot fail on a null label.
     */
    private String getDetailsPropertyName (String property) {
        String detailsPropertyName = "";
        switch (property) {
            case "externalId":
                detailsPropertyName = "External Id";
                break;
            case "internalId":
                detailsPropertyName = "Internal Id";
                break;
            case "senderId":
                detailsPropertyName = "Sender Id";
                break;
            case "receiverId":
                detailsPropertyName = "Receiver Id";
                break;
            case "type":
                detailsPropertyName = "Document Type";
                break;
            case "stateName":
                detailsPropertyName = "State Name";
                break;
            case "timestamp":
                detailsPropertyName = "Time Received";
                break;
            case "username":
                detailsPropertyName = "Username";
                break;
        }

        return detailsPropertyName;
    }

    @Override
    protected String getSelectedPropertyValue () {
        IStructuredSelection selection = this.tableViewer.getStructuredSelection();
        if (!selection.isEmpty() && selection.getFirstElement() instanceof DocumentDetail) {
            return ((DocumentDetail) selection.getFirstElement()).getValue();
        }

        return "";
    }
}
