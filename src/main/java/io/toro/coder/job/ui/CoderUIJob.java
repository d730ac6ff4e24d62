package io.toro.coder.job.ui;

import io.toro.coder.job.AbstractCoderJob;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.Procedures;

/**
 * Implementation of a job which runs a given runner and executes the
 * callbacks in the UI thread of a guarding control, if one is given.
 *
 * @param <T> The type of the return data of this job.
 * 
 */
@Accessors(AccessorType.NONE)
class CoderUIJob<T> extends AbstractCoderJob<T> {

	//The control to guard for the progress callbacks to be executed in the UI thread
	private final Control control;
	//The runner of the job
	private final Functions.Function1<? super IProgressMonitor, ? extends T> runner;
	//The callback to be executed on job completion
	private final Procedures.Procedure2<? super IProgressMonitor, ? super T> completeCallback;
	//The callback to be executed on cancelling of the job
	private final Procedures.Procedure1<? super IProgressMonitor> cancelCallback;
	//The callback to be executed when an error happens
	private final Procedures.Procedure2<? super IProgressMonitor, ? super Throwable> errorCallback;

	/**
	 * Runs on whatever thread invokes the job, not on the UI thread. The runner must be non-null,
	 * since it is applied without a check.
	 */
	public T executeJob(final IProgressMonitor monitor) throws Exception {
	    // job runner
	    return this.runner.apply(monitor);
	}

	/**
	 * Overridden job cancellation to perform a cancellation callback.
	 */
	@Override
	public void jobCancelled(final IProgressMonitor monitor) {
	    super.jobCancelled(monitor);
	    // cancel callback
	    if (this.cancelCallback != null) {
	        // Without a guard control the callback runs directly on the calling thread.
	        if (this.control != null) {            
	            // Checked before touching the display, since getDisplay on a disposed widget
	            // throws SWTException. If the control is disposed, the callback is silently
	            // skipped.
	            if (!this.control.isDisposed()) {
	                Runnable syncAction = () -> {
	                    // Checked again on the UI thread, because the control can be disposed
	                    // between the outer check and the moment the queued runnable runs.
	                    // syncExec blocks this thread until the callback returns.
	                    if (!this.control.isDisposed()) {
	                        this.cancelCallback.apply(monitor);
	                    }
	                };
	                // synchronize the callback in the UI thread
	                this.control.getDisplay().syncExec(syncAction);
	            }
	        } else {
	            // direct callback
	            this.cancelCallback.apply(monitor);
	        }
	    }
	}

	/**
	 * Overridden job completion to perform a completion callback.
	 */
	@Override
	public void jobCompleted(final IProgressMonitor monitor, final T jobResult) {
	    super.jobCompleted(monitor, jobResult);
	    // completed callback
	    if (this.completeCallback != null) {
	        if (this.control != null) {
	            if (!this.control.isDisposed()) {
	                Runnable syncAction = () -> {
	                    if (!this.control.isDisposed()) {
	                        this.completeCallback.apply(monitor, jobResult);
	                    }
	                };
	                // synchronize the callback in the UI thread
	                this.control.getDisplay().syncExec(syncAction);
	            }
	        } else {
	            // direct callback
	            this.completeCallback.apply(monitor, jobResult);
	        }
	    }
	}

	/**
	 * Overridden error handling to perform an exception callback.
	 */
	@Override
	public T handleException(final IProgressMonitor monitor, final Throwable jobException) {
		T result = null;
	    // exception callback
	    if (this.errorCallback != null) {
	        if (this.control != null) {
	            if (!this.control.isDisposed()) {
	                Runnable syncAction = () -> {
	                    if (!this.control.isDisposed()) {
	                        this.errorCallback.apply(monitor, jobException);
	                    }
	                };
	                // synchronize the callback in the UI thread
	                this.control.getDisplay().syncExec(syncAction);
	            }
	        } else {
	            // direct callback
	            this.errorCallback.apply(monitor, jobException);
	        }
	        // Once an error callback is set, the exception counts as handled and the result is
	        // null. This holds even when the callback was skipped for a disposed control.
	        result = null;
	    } else {
	        // Without an error callback, the superclass decides the result.
	        result = super.handleException(monitor, jobException);
	    }
	    return result;
	}

	/**
	 * Every argument except runner may be null. A null callback is skipped, and a null control
	 * means callbacks run on the caller's thread.
	 */
	public CoderUIJob(final Control control,
			final Functions.Function1<? super IProgressMonitor, ? extends T> runner,
			final Procedures.Procedure2<? super IProgressMonitor, ? super T> completeCallback,
			final Procedures.Procedure1<? super IProgressMonitor> cancelCallback,
			final Procedures.Procedure2<? super IProgressMonitor, ? super Throwable> errorCallback) {
		super();
		this.control = control;
		this.runner = runner;
		this.completeCallback = completeCallback;
		this.cancelCallback = cancelCallback;
		this.errorCallback = errorCallback;
	}
}
