/*
 * Wraps each AbstractCoderJob in an Eclipse Job and schedules it at once. The Job is returned so
 * callers can join or cancel it; the single shared runner holds no state of its own.
 */
package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs {@link AbstractCoderJob}s in the background, as Eclipse jobs.
 */
public final class CoderJobRunner {
    private static final CoderJobRunner INSTANCE = new CoderJobRunner();

    private CoderJobRunner() {
    }

    public static CoderJobRunner getInstance() {
        return INSTANCE;
    }

    public Job runJob(String name, AbstractCoderJob<?> coderJob) {
        Job job = new Job(name) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return coderJob.run(monitor);
            }

            @Override
            protected void canceling() {
                // The job manager calls canceling when cancellation is requested, so the coder
                // job's flag is set and its jobCancelled hook runs even if it never polls the
                // monitor.
                coderJob.setCanceled(true);
            }
        };
        // A null rule lets the job run alongside any other; jobs with MutexSchedulingRules of the
        // same owner run one after another.
        job.setRule(coderJob.getSchedulingRule());
        job.schedule();
        return job;
    }
}
