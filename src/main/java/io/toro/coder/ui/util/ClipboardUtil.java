package io.toro.coder.ui.util;

import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;

public final class ClipboardUtil {

    private ClipboardUtil() {
    }

    /**
     * Puts each item of data on the clipboard in the transfer of the same index.
     */
    public static void setContents(Clipboard clipboard, List<?> data, List<? extends Transfer> transfers) {
        clipboard.setContents(data.toArray(), transfers.toArray(new Transfer[0]));
    }
}
