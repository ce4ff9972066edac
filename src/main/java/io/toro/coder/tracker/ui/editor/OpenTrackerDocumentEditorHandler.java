/*
 * Opens an editor for each TrackerDocument in the current structured selection and skips any other
 * element. Each document is wrapped in a TrackerDocumentEditorInput, opened under the tracker
 * document editor id, and the returned part gets focus. The handler always returns null.
 */
package io.toro.coder.tracker.ui.editor;

import io.toro.coder.tracker.ui.TrackerUIConstants;
import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.coder.ui.util.WorkbenchUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command handler to display a document in an editor.
 *
 */
public class OpenTrackerDocumentEditorHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {

	    final IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);

		// With several documents selected, each one is opened in turn, so focus is set once per
		// opened editor.
		for (final Object element : selection.toList()) {
			if (element instanceof TrackerDocument) {
				final TrackerDocument trackerDocument = (TrackerDocument) element;
				// When no part comes back, the Optional is empty and focus is left alone.
				WorkbenchUtil.openEditor(
						new TrackerDocumentEditorInput(trackerDocument),
						TrackerUIConstants.ID_TRACKER_DOCUMENT_EDITOR).ifPresent(IWorkbenchPart::setFocus);
			}
		}

		return null;
	}

}
