package io.toro.coder.job.ui;

import io.toro.coder.job.CoderJob;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.Procedures;

/**
 * A builder type for the creation of a UI job.
 *
 * @param <T> The type of job result
 * 
 */
public class CoderUIJobBuilder<T> {
	//The name given to the job
	private String jobName;
	//The scheduling rule of the job
	@Accessors(AccessorType.PUBLIC_SETTER)
	private ISchedulingRule rule;
	//The control used to guard against completion execution in the async env
	@Accessors(AccessorType.PUBLIC_SETTER)
	private Control control;
	//Lambda method callback on complete
	private Procedures.Procedure2<? super IProgressMonitor, ? super T> completeCallback;
	//Lambda method callback on cancel
	@Accessors(AccessorType.PUBLIC_SETTER)
	private Procedures.Procedure1<? super IProgressMonitor> cancelCallback;
	//Lambda method callback on error
	@Accessors(AccessorType.PUBLIC_SETTER)
	private Procedures.Procedure2<? super IProgressMonitor, ? super Throwable> errorCallback;

	/**
	 * Factory method to create a UI job using a builder
	 *
	 * @param jobName the name given to the job
	 * @return the new builder
	 */
	public static <T> CoderUIJobBuilder<T> createJob(final String jobName) {
		// Only the name is set here; the rule, control and every callback stay null until
		// configured.
		CoderUIJobBuilder<T> builder = new CoderUIJobBuilder<T>();
	    builder.jobName = jobName;
	    return builder;
	}

	/**
	 * Factory method to create a UI job using a builder
	 *
	 * @param jobName the name given to the job
	 * @param consumer configures the new builder
	 * @return the new builder
	 */
	public static <T> CoderUIJobBuilder<T> createJob(final String jobName, final Procedures.Procedure1<? super CoderUIJobBuilder<T>> consumer) {
	    CoderUIJobBuilder<T> builder = new CoderUIJobBuilder<T>();
	    builder.jobName = jobName;
	    // The consumer configures the builder before it is returned. An exception thrown by it
	    // propagates, and no builder is returned.
	    consumer.apply(builder);
	    return builder;
	}

	public CoderUIJobBuilder<T> rule(final ISchedulingRule rule) {
	    this.rule = rule;
	    return this;
	}

	public CoderUIJobBuilder<T> guard(final Control control) {
	    this.control = control;
	    return this;
	}

	public CoderUIJobBuilder<T> onComplete(final Procedures.Procedure2<? super IProgressMonitor, ? super T> completeCallback) {
	    this.completeCallback = completeCallback;
	    return this;
	}

	public CoderUIJobBuilder<T> onCancel(final Procedures.Procedure1<? super IProgressMonitor> cancelCallback) {
	    this.cancelCallback = cancelCallback;
	    return this;
	}

	public CoderUIJobBuilder<T> onError(final Procedures.Procedure2<? super IProgressMonitor, ? super Throwable> errorCallback) {
	    this.errorCallback = errorCallback;
	    return this;
	}

	/**
	 * Each call builds a fresh job from the builder's current fields, so the builder can be
	 * reused. Later changes to the builder do not reach jobs already built, because the references
	 * are copied into final fields.
	 */
	public CoderJob<T> run(final Functions.Function1<? super IProgressMonitor, ? extends T> runner) {
		// new job, handed to the runner with the sync flag off
	    CoderUIJob<T> job = 
	    		new CoderUIJob<T>(this.control, runner, this.completeCallback, this.cancelCallback, this.errorCallback);
	    // A null rule is passed on as is.
	    job.setSchedulingRule(this.rule);
	    // The shell comes from the guard control, so calling this with a disposed control throws
	    // SWTException from getShell. Without a control the runner gets a null shell.
	    Shell shell = (this.control == null) ? null : this.control.getShell();
	    // The last argument is the sync flag: false here, true in runSync. Otherwise the two
	    // methods are identical.
	    CoderUIJobRunner.getInstance().runUIJob(this.jobName, shell, job, false);
	    return job;
	}

	public CoderJob<T> runSync(final Functions.Function1<? super IProgressMonitor, ? extends T> runner) {
		// new job, handed to the runner with the sync flag on
	    CoderUIJob<T> job = 
	    		new CoderUIJob<T>(this.control, runner, this.completeCallback, this.cancelCallback, this.errorCallback);
	    job.setSchedulingRule(this.rule);
	    Shell shell = (this.control == null) ? null : this.control.getShell();
	    CoderUIJobRunner.getInstance().runUIJob(this.jobName, shell, job, true);
	    return job;
	}

	/**
	 * These setters duplicate rule, guard, onCancel and onError but return nothing. The complete
	 * callback has no setter and is set only through onComplete.
	 */
	public void setRule(final ISchedulingRule rule) {
	    this.rule = rule;
	}

	public void setControl(final Control control) {
	    this.control = control;
	}

	public void setCancelCallback(final Procedures.Procedure1<? super IProgressMonitor> cancelCallback) {
	    this.cancelCallback = cancelCallback;
	}

	public void setErrorCallback(final Procedures.Procedure2<? super IProgressMonitor, ? super Throwable> errorCallback) {
	    this.errorCallback = errorCallback;
	}

}
