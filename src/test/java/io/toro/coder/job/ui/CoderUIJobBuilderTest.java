/*
 * Checks, on a real SWT display, how jobs built with CoderUIJobBuilder report their outcome. Each
 * test records callback names, arguments and threads into shared lists, then compares them once
 * the job has ended. Scheduled jobs end on worker threads, so those tests pump events with
 * pumpUntil until the expected records appear, while runSync tests assert at once. One display and
 * shell serve every test.
 */
package io.toro.coder.job.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.JobExceptionHandler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoderUIJobBuilderTest {

	private static Display display;
	private static Shell shell;

	//What the callbacks were called with, and on which thread
	private final List<Object> calls = new CopyOnWriteArrayList<>();
	/**
	 * JUnit makes a new instance per test, so both lists start empty each time; copy-on-write
	 * lists accept adds from worker threads.
	 */
	private final List<Thread> threads = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void openShell() {
		display = new Display();
		shell = new Shell(display);
	}

	@AfterAll
	static void disposeDisplay() {
		display.dispose();
	}

	/**
	 * The shell stays undisposed until disposeDisplay, so this guard never suppresses a callback.
	 */
	private CoderUIJobBuilder<Integer> recordingJob(final String jobName) {
		return CoderUIJobBuilder.<Integer>createJob(jobName)
				.guard(shell)
				.onComplete((monitor, result) -> record("complete", result))
				.onCancel(monitor -> record("cancel", null))
				.onError((monitor, error) -> record("error", error));
	}

	/**
	 * Each callback adds two entries, so one callback gives a size of 2 and two callbacks give 4.
	 */
	private void record(final String callback, final Object argument) {
		calls.add(callback);
		calls.add(argument);
		threads.add(Thread.currentThread());
	}

	/**
	 * Runs pending display events so that queued callbacks can execute, sleeping 5 ms when none
	 * are waiting, and fails with "timed out" after 10 seconds.
	 */
	private static void pumpUntil(final BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(5);
			}
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	@Test
	void runCallsCompleteWithResultOnDisplayThread() throws InterruptedException {
		recordingJob("run").run(monitor -> 42);
		pumpUntil(() -> !calls.isEmpty());
		assertEquals(List.of("complete", 42), calls);
		// The job runs elsewhere, yet completion is expected on the display thread.
		assertEquals(List.of(display.getThread()), threads);
	}

	@Test
	void runSyncHasCalledCompleteOnDisplayThreadWhenItReturns() {
		// There is no pumping, so runSync must have called back before it returns.
		recordingJob("runSync").runSync(monitor -> 7);
		assertEquals(List.of("complete", 7), calls);
		assertEquals(List.of(display.getThread()), threads);
	}

	@Test
	void cancelledMonitorOrCancelExceptionEndsInCancelCallback() {
		CoderUIJobBuilder<Integer> builder = recordingJob("cancel");
		// The result 1 is expected to be dropped because the monitor was cancelled.
		builder.runSync(monitor -> {
			monitor.setCanceled(true);
			return 1;
		});
		builder.runSync(monitor -> {
			throw new OperationCanceledException();
		});
		// Arrays.asList because List.of rejects null elements.
		assertEquals(Arrays.asList("cancel", null, "cancel", null), calls);
	}

	@Test
	void runnerExceptionEndsInErrorCallback() {
		IllegalStateException failure = new IllegalStateException("failed");
		recordingJob("error").runSync(monitor -> {
			throw failure;
		});
		assertEquals(List.of("error", failure), calls);
		assertEquals(List.of(display.getThread()), threads);
	}

	@Test
	void exceptionWithoutErrorCallbackReachesBoundHandlerWithJobName() throws InterruptedException {
		List<Object> handled = new CopyOnWriteArrayList<>();
		IllegalStateException failure = new IllegalStateException("failed");
		JobExceptionHandler handler = (job, exception) -> {
			handled.add(job.getJobName());
			handled.add(exception);
		};
		// Handlers live in a static list shared by every CoderJobRunner, so a handler bound on a
		// fresh instance is still seen.
		CoderJobRunner component = new CoderJobRunner();
		component.bindJobExceptionHandler(handler);
		try {
			CoderUIJobBuilder.<Integer>createJob("unhandled", builder -> builder
					.guard(shell)
					.onComplete((monitor, result) -> record("complete", result)))
					.run(monitor -> {
						throw failure;
					});
			pumpUntil(() -> handled.size() == 2);
		} finally {
			// Unbinding in finally keeps the static list from carrying this handler into later
			// tests.
			component.unbindJobExceptionHandler(handler);
		}
		assertEquals(List.of("unhandled", failure), handled);
		// With no onError, the failure goes only to the handler, and onComplete must not run.
		assertTrue(calls.isEmpty());
	}

	@Test
	void guardDisposedBeforeJobEndsSkipsCallbacks() throws InterruptedException {
		// The guard is a child label, so disposing it leaves the shared shell intact.
		Label guard = new Label(shell, 0);
		AtomicReference<IStatus> status = new AtomicReference<>();
		// The listener sees every job, so it filters by name before keeping the result status.
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {
				if (event.getJob().getName().equals("disposed")) {
					status.set(event.getResult());
				}
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			recordingJob("disposed").guard(guard).run(monitor -> {
				// The widget must be disposed on the display thread, which pumpUntil keeps pumping
				// at this point.
				display.syncExec(guard::dispose);
				return 1;
			});
			pumpUntil(() -> status.get() != null);
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
		// The job still ends OK; only the callbacks are skipped.
		assertTrue(status.get().isOK(), status.get().toString());
		assertTrue(calls.isEmpty());
	}

	@Test
	void runUIJobRunsOwnJobSynchronouslyUnderTaskName() {
		AtomicReference<String> completed = new AtomicReference<>();
		CoderJob<String> job = new AbstractCoderJob<String>() {
			@Override
			public String executeJob(final IProgressMonitor monitor) {
				return getJobName();
			}

			@Override
			public void jobCompleted(final IProgressMonitor monitor, final String jobResult) {
				completed.set(jobResult);
			}
		};
		// This is asserted without pumping, so runUIJob must have run the job synchronously and
		// given it the name.
		CoderUIJobRunner.getInstance().runUIJob("own job", shell, job);
		assertEquals("own job", completed.get());
	}

	@Test
	void scheduledJobsWithSameRuleDoNotOverlap() throws InterruptedException {
		// The rule conflicts only with itself, so two jobs holding it must run one after the
		// other.
		ISchedulingRule rule = new ISchedulingRule() {
			@Override
			public boolean contains(final ISchedulingRule other) {
				return other == this;
			}

			@Override
			public boolean isConflicting(final ISchedulingRule other) {
				return other == this;
			}
		};
		AtomicInteger running = new AtomicInteger();
		AtomicInteger mostRunning = new AtomicInteger();
		CoderUIJobBuilder<Integer> builder = recordingJob("rule").rule(rule);
		for (int i = 0; i < 2; i++) {
			builder.run(monitor -> {
				// mostRunning keeps the peak count of bodies running together, and the 300 ms
				// sleep widens any overlap.
				mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return running.decrementAndGet();
			});
		}
		// Four entries means both completions have arrived.
		pumpUntil(() -> calls.size() == 4);
		assertEquals(1, mostRunning.get());
	}
}
