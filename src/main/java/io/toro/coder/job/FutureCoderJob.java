package io.toro.coder.job;

import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A job that waits on a future: cancelling the job cancels the future.
 */
public abstract class FutureCoderJob<T> extends AbstractCoderJob<T> {
    private volatile Future<?> future;

    public void setFuture(Future<?> future) {
        this.future = future;
        if (isCanceled()) {
            future.cancel(true);
        }
    }

    @Override
    public void jobCancelled(IProgressMonitor monitor) {
        super.jobCancelled(monitor);
        if (future != null) {
            future.cancel(true);
        }
    }
}
