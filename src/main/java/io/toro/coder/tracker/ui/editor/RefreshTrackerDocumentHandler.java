package io.toro.coder.tracker.ui.editor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command handler for refreshing a tracker document from its associated
 * integrate instance. Does nothing unless the active editor is a tracker
 * document editor.
 *
 */
public class RefreshTrackerDocumentHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        final IEditorPart editor = HandlerUtil.getActiveEditor(event);

        // Only a tracker document editor can refresh. Any other active editor, or none, makes this
        // command do nothing.
        if (editor instanceof TrackerDocumentEditor) {
            ((TrackerDocumentEditor) editor).refreshTrackerDocument();
        }

        return null;
    }

}
