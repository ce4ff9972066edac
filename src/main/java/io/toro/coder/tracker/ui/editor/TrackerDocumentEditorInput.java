/*
 * Wraps a TrackerDocument as the input of the tracker document editor and lets the workbench
 * persist it. saveState stores the instance name and internal id through
 * TrackerDocumentEditorInputFactory, and getFactoryId reports that factory's id, so the factory
 * can rebuild the input later. The display name, the tool tip and equals all derive from those
 * same two values.
 */
package io.toro.coder.tracker.ui.editor;

import io.toro.coder.tracker.ui.document.TrackerDocument;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * {@link IEditorInput} that is used in combination with a
 * {@link TrackerDocumentEditor}.
 *
 */
public class TrackerDocumentEditorInput implements IEditorInput, IPersistableElement {

    private TrackerDocument trackerDocument;

    public TrackerDocumentEditorInput(final TrackerDocument trackerDocument) {
        this.trackerDocument = trackerDocument;
    }

    @Override
    public <T> T getAdapter(final Class<T> adapter) {
        return null;
    }

    @Override
    public void saveState(final IMemento memento) {
        // Only the instance name and the internal id are stored, not the document, so restoring
        // needs a fresh fetch.
        final String instanceName = trackerDocument.getIntegrateInstance().getName();
        final String trackerInternalId = trackerDocument.getDocument().internalId();

        TrackerDocumentEditorInputFactory.saveState(memento, instanceName, trackerInternalId);
    }

    @Override
    public String getFactoryId() {
        return TrackerDocumentEditorInputFactory.ID_FACTORY;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        final String internalId = trackerDocument.getDocument().internalId();
        final String trimmedInternalId = internalId.split("-")[0] + "...";

        return trackerDocument.getIntegrateInstance().getName() + " " + trimmedInternalId;
    }

    @Override
    public IPersistableElement getPersistable() {
        return this;
    }

    @Override
    public String getToolTipText() {
        // The tool tip carries the full internal id that getName shortens.
        return trackerDocument.getIntegrateInstance().getName() + " " + trackerDocument.getDocument().internalId();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((trackerDocument == null) ? 0 : trackerDocument.hashCode());
        return result;
    }

    /**
     * Two inputs are equal when their instances have the same name and their documents the same
     * internal id, whatever the other document fields hold. A null document matches only another
     * null one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TrackerDocumentEditorInput other = (TrackerDocumentEditorInput) obj;
        if (trackerDocument == null) {
            if (other.trackerDocument != null) {
                return false;
            }
        } else if (!trackerDocument.getIntegrateInstance().getName().equals(other.trackerDocument.getIntegrateInstance().getName())) {
            return false;
        } else if (!trackerDocument.getDocument().internalId().equals(other.trackerDocument.getDocument().internalId())) {
            return false;
        }
        return true;
    }

    public TrackerDocument getTrackerDocument() {
        return trackerDocument;
    }

}
