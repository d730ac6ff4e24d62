package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A job run by the {@link CoderJobRunner}.
 *
 * @param <T> The type of the return data of this job.
 * 
 */
public interface CoderJob<T> {

	String getJobName();

	void setJobName(String jobName);

	/**
	 * The rule held while the job executes; may be null.
	 */
	ISchedulingRule getSchedulingRule();

	T executeJob(IProgressMonitor monitor) throws Exception;

	void jobCompleted(IProgressMonitor monitor, T jobResult);

	void jobCancelled(IProgressMonitor monitor);

	/**
	 * Handles an exception thrown by executeJob; the returned value becomes the job's result.
	 */
	T handleException(IProgressMonitor monitor, Throwable jobException);

}
