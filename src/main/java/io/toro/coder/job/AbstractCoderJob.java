package io.toro.coder.job;

import io.toro.coder.core.util.ExceptionUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Work that {@link CoderJobRunner} or {@link io.toro.coder.job.ui.CoderUIJobRunner} runs: its
 * result, or what {@link #handleException} keeps when it fails, is then {@link #getResult()}. A
 * cancelled job reports neither its result nor its failure.
 */
public abstract class AbstractCoderJob<T> {
    private volatile boolean canceled;
    private volatile IProgressMonitor monitor;
    private volatile T result;
    private ISchedulingRule schedulingRule;

    public abstract T executeJob(IProgressMonitor monitor) throws Exception;

    /**
     * Called with the result of {@link #executeJob}, on the thread that ran it.
     */
    public void jobCompleted(IProgressMonitor monitor, T jobResult) {
    }

    /**
     * Called when the job fails; returns the result to keep. The failure is logged and shown.
     */
    public T handleException(IProgressMonitor monitor, Throwable jobException) {
        StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(null, jobException),
                StatusManager.LOG | StatusManager.SHOW);
        return null;
    }

    /**
     * Called when the job is cancelled.
     */
    public void jobCancelled(IProgressMonitor monitor) {
        if (monitor != null) {
            monitor.setCanceled(true);
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
        if (canceled) {
            jobCancelled(monitor);
        }
    }

    public T getResult() {
        return result;
    }

    public ISchedulingRule getSchedulingRule() {
        return schedulingRule;
    }

    public void setSchedulingRule(ISchedulingRule schedulingRule) {
        this.schedulingRule = schedulingRule;
    }

    /**
     * Runs the job on the calling thread.
     */
    public IStatus run(IProgressMonitor monitor) {
        this.monitor = monitor;
        if (canceled) {
            return Status.CANCEL_STATUS;
        }
        try {
            T jobResult = executeJob(monitor);
            if (canceled) {
                return Status.CANCEL_STATUS;
            }
            result = jobResult;
            jobCompleted(monitor, jobResult);
        } catch (Exception e) {
            if (canceled) {
                return Status.CANCEL_STATUS;
            }
            result = handleException(monitor, e);
        }
        return Status.OK_STATUS;
    }
}
