package io.toro.coder.ui.util;

import io.toro.coder.core.util.ExceptionUtil;

import java.util.Optional;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

public final class WorkbenchUtil {

    private WorkbenchUtil() {
    }

    /**
     * Opens the input in the editor on the active page; empty when it can't be opened, which is
     * logged and shown.
     */
    public static Optional<IEditorPart> openEditor(IEditorInput input, String editorId) {
        try {
            return Optional.ofNullable(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .openEditor(input, editorId));
        } catch (PartInitException e) {
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to open the editor", e),
                    StatusManager.LOG | StatusManager.SHOW);
            return Optional.empty();
        }
    }
}
