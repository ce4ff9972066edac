package io.toro.coder.job.ui;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.job.AbstractCoderJob;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Runs {@link AbstractCoderJob}s while a progress dialog shows, and returns once they have ended,
 * so that their result can be read right after.
 */
public final class CoderUIJobRunner {
    private static final CoderUIJobRunner INSTANCE = new CoderUIJobRunner();

    private CoderUIJobRunner() {
    }

    public static CoderUIJobRunner getInstance() {
        return INSTANCE;
    }

    public void runUIJob(String name, Shell shell, AbstractCoderJob<?> job) {
        runUIJob(name, shell, job, true);
    }

    /**
     * @param cancelable whether the progress dialog offers to cancel
     */
    public void runUIJob(String name, Shell shell, AbstractCoderJob<?> job, boolean cancelable) {
        try {
            new ProgressMonitorDialog(shell).run(true, cancelable, monitor -> {
                monitor.beginTask(name, IProgressMonitor.UNKNOWN);
                Job.getJobManager().beginRule(job.getSchedulingRule(), monitor);
                try {
                    job.run(monitor);
                } finally {
                    Job.getJobManager().endRule(job.getSchedulingRule());
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(name, e.getCause()),
                    StatusManager.LOG | StatusManager.SHOW);
        } catch (InterruptedException e) {
            // cancelled while it waited for its scheduling rule: nothing ran
        }
    }
}
