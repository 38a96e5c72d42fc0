/*
 * Runs a ShellProcess on an AsyncTask background thread and reports the result on the main thread:
 * exit code 0 goes to the success handler and anything else to the failure handler. An optional
 * timer cancels the task after the timeout, which interrupts the background thread so that
 * ShellProcess.exec returns -2.
 */
package com.mivonia.utils.shell;

import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An AsyncTask that executes a <code>ShellProcess</code> asynchronously.
 */
public class ShellTask extends AsyncTask<Void, Void, Integer>
{
	public interface SuccessHandler {
		void onSuccess(Integer exitCode);
	}

	public interface FailureHandler {
		void onFailure();
	}

	private final ShellProcess process;
	
	/**
	 * Milliseconds. 0 means no timer is started; this timeout is separate from any timeout set on
	 * the ShellProcess itself.
	 */
	private int timeout = 0;
	
	private SuccessHandler successHandler = null;
	private FailureHandler failureHandler = null;

	/**
	 * Creates an AsyncTask that asynchronously executes the ShellProcess.
	 *
	 * @param process The ShellProcess to execute asynchronously.
	 */
	public ShellTask(ShellProcess process)
	{
		this.process = process;
	}

	/**
	 * Executes the AsyncTask.
	 * 
	 * @return This task.
	 */
	public ShellTask exec()
	{
		// AsyncTask allows only one execution per instance, so a second call throws
		// IllegalStateException.
		execute();
		
		return this;
	}

	/**
	 * Returns the timeout of the task in milliseconds.
	 * 
	 * @return The timeout of the task.
	 */
	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * Sets the handler called when the exec of the ShellProcess has failed, and the returned exit code isn't 0.
	 * 
	 * @param handler The failure handler that should be passed back to.
	 * 
	 * @return This task.
	 */
	public ShellTask setFailureHandler(FailureHandler handler)
	{
		failureHandler = handler;

		return this;
	}

	/**
	 * Sets the handler called when the exec of the ShellProcess has completed with an exit code 0.
	 * 
	 * @param handler The success handler that should be passed back to.
	 * 
	 * @return This task.
	 */
	public ShellTask setSuccessHandler(SuccessHandler handler)
	{
		successHandler = handler;

		return this;
	}

	/**
	 * The timeout of the task.
	 * 
	 * @param timeout in seconds.
	 * 
	 * @return This task.
	 */
	public ShellTask setTimeout(int timeout)
	{
		this.timeout = timeout * 1000;

		return this;
	}

	@Override
	public Integer doInBackground(Void... params)
	{
		// -1 stands for a null process, which makes onPostExecute call the failure handler.
		int ret = -1;
		
		if(process != null)
		{
			Timer timer = null;
			if(timeout != 0)
			{
				timer = new Timer("ShellTaskTimeoutTimer");
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// cancel(true) interrupts the thread running exec. A cancelled AsyncTask
						// calls onCancelled instead of onPostExecute, so neither handler runs
						// after a timeout.
						ShellTask.this.cancel(true);
					}
				}, timeout);
			}

			ret = process.exec();
			// The timer ends with the run, so it neither lingers nor cancels a finished task.
			if(timer != null)
				timer.cancel();
		}

		return ret;
	}

	@Override
	public void onPostExecute(Integer exitCode)
	{
		// Any nonzero code, including the negative codes from ShellProcess.exec, counts as
		// failure, and the failure handler receives no code.
		if(exitCode == 0)
		{
			if(successHandler != null)
				successHandler.onSuccess(exitCode);
		}
		else
		{
			if(failureHandler != null)
				failureHandler.onFailure();
		}
	}
}
