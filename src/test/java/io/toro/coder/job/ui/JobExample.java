package io.toro.coder.job.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xtext.xbase.lib.Functions;

/**
 * Plays the workbench's part: opens a window, runs one job adding up the arguments
 * synchronously and then scheduled, and pumps the window's events until both have called back.
 */
public class JobExample {

	public static void main(final String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Job example");
		shell.open();
		// the number of callbacks run so far
		int[] callbacks = {0};
		CoderUIJobBuilder<Integer> builder = CoderUIJobBuilder.createJob("Adding up", job -> job
				.guard(shell)
				.onComplete((monitor, sum) -> {
					System.out.println("Sum: " + sum);
					callbacks[0]++;
				})
				.onCancel(monitor -> {
					System.out.println("Cancelled");
					callbacks[0]++;
				})
				.onError((monitor, error) -> {
					System.out.println("Error: " + error.getMessage());
					callbacks[0]++;
				}));
		Functions.Function1<IProgressMonitor, Integer> runner = monitor -> {
			int sum = 0;
			for (String number : args) {
				if (monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				sum += Integer.parseInt(number);
			}
			return sum;
		};
		builder.runSync(runner);
		builder.run(runner);
		while (callbacks[0] < 2) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
