/*
 * Runs a CoderJob from the UI in one of two ways: it blocks behind a progress dialog, or it is
 * scheduled as an Eclipse user job. In blocking mode, a CancellationException or
 * ExecutionException from CoderJobRunner is turned into the checked exception the dialog's run
 * method expects, and that exception is then ignored. A single lazily created instance comes from
 * getInstance.
 */
package io.toro.coder.job.ui;

import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public final class CoderUIJobRunner {

  private static CoderUIJobRunner jobRunner;

  private CoderUIJobRunner() {}

  /**
   * Defaults to the blocking dialog path.
   */
  public <T> void runUIJob(final String taskName, Shell shell, final CoderJob<T> coderJob) {
    runUIJob(taskName, shell, coderJob, true);
  }

  public <T> void runUIJob(
      final String taskName, Shell shell, final CoderJob<T> coderJob, boolean forceSync) {
    try {
      // A null shell falls back to the active shell of the workbench display.
      if (shell == null) {
        shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
      }
      if (forceSync) {
        coderJob.setJobName(taskName);
        IRunnableWithProgress runnable =
            monitor -> {
              monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
              try {
                CoderJobRunner.getInstance().runJob(monitor, coderJob);
              } catch (CancellationException e) {
                // IRunnableWithProgress.run may only throw InterruptedException or
                // InvocationTargetException, so cancellation is translated here.
                throw new InterruptedException(e.getMessage());
              } catch (ExecutionException e) {
                // The cause is unwrapped so the wrapped exception is the job's own failure.
                throw new InvocationTargetException(e.getCause());
              }
            };
        // With fork true the runnable runs off the UI thread, and with cancelable true the dialog
        // offers a cancel button.
        new ProgressMonitorDialog(shell).run(true, true, runnable);
      } else {
        Job job = CoderJobRunner.getInstance().makeJob(taskName, coderJob);
        // Marks the job as user-initiated so the platform shows its progress to the user.
        job.setUser(true);
        job.schedule();
      }
    } catch (InvocationTargetException | InterruptedException ex) {
      // Cancelled or failed jobs are silently ignored here
    }
  }

  public static CoderUIJobRunner getInstance() {
    if (jobRunner == null) {
      jobRunner = new CoderUIJobRunner();
    }
    return jobRunner;
  }
}
