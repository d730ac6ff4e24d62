/*
 * Reports a failed CoderJob as an error status through the workbench StatusManager. The status is
 * logged and shown to the user in a blocking way. The class is registered as a declarative
 * services component implementing JobExceptionHandler.
 */
package io.toro.coder.job.ui.internal;

import io.toro.coder.job.CoderJob;
import io.toro.coder.job.JobExceptionHandler;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.service.component.annotations.Component;

@Component
public class UIJobExceptionHandler
        implements JobExceptionHandler {

    @Override
    public void handleJobException(CoderJob<?> job, Throwable jobException) {
        // The package name serves as the plugin id of both statuses.
        String pluginId = getClass().getPackage().getName();
        // The cause is preferred over the wrapper when present, but the child status text still
        // holds the wrapper's full stack trace.
        Throwable exception = jobException.getCause() != null ? jobException.getCause() : jobException;
        Status childStatus = new Status(IStatus.ERROR, pluginId, ExceptionUtils.getStackTrace(jobException));
        MultiStatus status =
                new MultiStatus(
                        pluginId,
                        IStatus.ERROR,
                        new IStatus[]{childStatus},
                        "Problem occured while executing job '" + job.getJobName() + "'",
                        exception);
        StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.BLOCK);
    }

}
