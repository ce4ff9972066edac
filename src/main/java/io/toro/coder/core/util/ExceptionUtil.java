package io.toro.coder.core.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Turns exceptions into statuses.
 */
public final class ExceptionUtil {
    private static final String PLUGIN_ID = "io.toro.coder.tracker.ui";

    private ExceptionUtil() {
    }

    /**
     * An error status whose details are the cause and its stack trace; with no message, the
     * cause's is used.
     */
    public static MultiStatus createMultiStatus(String message, Throwable throwable) {
        MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR,
                message != null ? message : String.valueOf(throwable.getMessage()), throwable);
        status.add(new Status(IStatus.ERROR, PLUGIN_ID, throwable.toString()));
        for (StackTraceElement element : throwable.getStackTrace()) {
            status.add(new Status(IStatus.ERROR, PLUGIN_ID, "  at " + element));
        }
        return status;
    }
}
