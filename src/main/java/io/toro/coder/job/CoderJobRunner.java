package io.toro.coder.job;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = {})
public final class CoderJobRunner {

  private static CoderJobRunner jobRunner;

  // Static, so that the instance made by DS and the one of getInstance() share the handlers.
  static final List<JobExceptionHandler> jobExceptionHandlers = new CopyOnWriteArrayList<>();

  public CoderJobRunner() {}

  @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
  public void bindJobExceptionHandler(JobExceptionHandler handler) {
    jobExceptionHandlers.add(handler);
  }

  public void unbindJobExceptionHandler(JobExceptionHandler handler) {
    jobExceptionHandlers.remove(handler);
  }

  /**
   * Executes the job on the calling thread while its scheduling rule is held, and calls its
   * completion, cancellation or exception handling.
   *
   * @throws CancellationException if the job was cancelled
   * @throws ExecutionException if the job's exception handling failed, with that as the cause
   */
  public <T> T runJob(final IProgressMonitor monitor, final CoderJob<T> job)
      throws ExecutionException {
    ISchedulingRule rule = job.getSchedulingRule();
    try {
      Job.getJobManager().beginRule(rule, monitor);
      T result;
      try {
        result = job.executeJob(monitor);
      } catch (OperationCanceledException e) {
        throw cancelled(monitor, job);
      } catch (Exception e) {
        try {
          return job.handleException(monitor, e);
        } catch (RuntimeException handlingException) {
          throw new ExecutionException(handlingException);
        }
      }
      if (monitor.isCanceled()) {
        throw cancelled(monitor, job);
      }
      job.jobCompleted(monitor, result);
      return result;
    } finally {
      Job.getJobManager().endRule(rule);
    }
  }

  private static CancellationException cancelled(IProgressMonitor monitor, CoderJob<?> job) {
    job.jobCancelled(monitor);
    return new CancellationException("Job '" + job.getJobName() + "' was cancelled");
  }

  /**
   * Names the job and wraps it in a platform job of that name and its scheduling rule.
   */
  public <T> Job makeJob(final String jobName, final CoderJob<T> job) {
    job.setJobName(jobName);
    Job platformJob =
        Job.create(
            jobName,
            monitor -> {
              try {
                runJob(monitor, job);
                return Status.OK_STATUS;
              } catch (CancellationException e) {
                return Status.CANCEL_STATUS;
              } catch (ExecutionException e) {
                return new Status(
                    IStatus.ERROR, getClass().getPackage().getName(), e.getMessage(), e.getCause());
              }
            });
    platformJob.setRule(job.getSchedulingRule());
    return platformJob;
  }

  public static CoderJobRunner getInstance() {
    if (jobRunner == null) {
      jobRunner = new CoderJobRunner();
    }
    return jobRunner;
  }
}
