package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Base implementation of a job which holds its name and scheduling rule.
 *
 * @param <T> The type of the return data of this job.
 * 
 */
public abstract class AbstractCoderJob<T> implements CoderJob<T> {

	//The name given to the job
	private String jobName;
	//The scheduling rule of the job
	private ISchedulingRule schedulingRule;

	@Override
	public String getJobName() {
	    return this.jobName;
	}

	@Override
	public void setJobName(final String jobName) {
	    this.jobName = jobName;
	}

	@Override
	public ISchedulingRule getSchedulingRule() {
	    return this.schedulingRule;
	}

	public void setSchedulingRule(final ISchedulingRule schedulingRule) {
	    this.schedulingRule = schedulingRule;
	}

	/**
	 * Does nothing; subclasses may override.
	 */
	@Override
	public void jobCompleted(final IProgressMonitor monitor, final T jobResult) {
	}

	/**
	 * Does nothing; subclasses may override.
	 */
	@Override
	public void jobCancelled(final IProgressMonitor monitor) {
	}

	/**
	 * Hands the exception to every handler bound to the {@link CoderJobRunner}; the result is null.
	 */
	@Override
	public T handleException(final IProgressMonitor monitor, final Throwable jobException) {
	    for (JobExceptionHandler handler : CoderJobRunner.jobExceptionHandlers) {
	        handler.handleJobException(this, jobException);
	    }
	    return null;
	}
}
