package io.toro.coder.job;

/**
 * A service which is handed the exceptions of jobs that no callback has handled.
 */
public interface JobExceptionHandler {

	void handleJobException(CoderJob<?> job, Throwable jobException);

}
