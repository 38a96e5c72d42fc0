/*
 * Runs one shell command line by starting either "su" or "sh", writing the command and an "exit"
 * to the shell's standard input, and returning the shell's exit code or a negative status. An
 * instance is set up through chained setters and then run with exec. exec waits for the process,
 * with a polling timeout through waitFor when one is set. The shell writes its output to temporary
 * files rather than pipes, so no amount of output can block it while exec waits. When stream
 * processing is on, exec then hands those files to processStreams, which reads standard output and
 * then standard error into callbacks or the log and checks for a success string. Static helpers build mount,
 * chown and chmod command lines and run them through the same path. async wraps the instance in a
 * ShellTask so exec runs off the calling thread.
 */
package com.mivonia.utils.shell;

import com.mivonia.utils.shell.command.ShellCommand;

import info.velnonor.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An encapsulation of system command execution
 */
public class ShellProcess
{
	/**
	 * The callbacks receive lines only when processStreams runs; when a callback is null, that
	 * stream's lines are collected and logged as one message instead.
	 */
	private ErrorStreamCallback errorStreamCallback;
	private InputStreamCallback inputStreamCallback;

	private final ShellCommand command;
	
	/**
	 * Timeout in milliseconds, since setTimeout multiplies seconds by 1000; 0 means exec waits
	 * without limit.
	 */
	private int timeout;
	
	/**
	 * Selects "su" rather than "sh" as the shell that reads the command.
	 */
	private boolean asRoot;
	/**
	 * When true, standard error is merged into standard output, so only the stdout pass of
	 * processStreams sees error lines and the stderr pass reads nothing.
	 */
	private boolean redirectErrorStream;
	private boolean processStreams;
	
	/**
	 * When non-empty, processStreams returns -3 unless some line of either stream contains it.
	 */
	private String successString;
	
	/**
	 * Controls only how collected standard output is logged; collected standard error is always
	 * logged as a warning.
	 */
	private LogLevel logLevel;

	public enum LogLevel
	{
		INFO,
		DEBUG,
		NONE
	}
	
	public interface ErrorStreamCallback
	{
		void onErrorStream(String nextLine);
	}

	public interface InputStreamCallback
	{
		void onInputStream(String nextLine);
	}
	
	/**
	 * Constructor of <code>ShellProcess</code> class.
	 *
	 * @param command The command to use with the process.
	 */
	public ShellProcess(ShellCommand command)
	{
		this.command = command;
		
		// init defaults
		timeout = 0;
		// Every instance starts as a root shell with separate streams that are not read after
		// exit, unlimited wait and debug-level logging of output.
		asRoot = true;
		redirectErrorStream = false;
		processStreams = false;
		logLevel = LogLevel.DEBUG;
	}

	/**
	 * Remounts the root partition, rootfs and the system partition.
	 *
	 * @param what Mount with read-only or read-write permissions.
	 *
	 * @return True if the system partition was remounted.
	 */
	public static boolean remountSystem(String what)
	{
		// The three remounts run in order and do not depend on each other. Failures of the root
		// and rootfs remounts are only logged, and the return value reflects only the /system
		// remount. For what "ro", the first command is "mount -o ro,remount /".
		Logger.debug(null, () -> "Trying to remount root partition in " + what + " mode.");
		if(new ShellProcess(new ShellCommand("mount -o " + what + ",remount /")).exec() == 0)
			Logger.debug(null, () -> "Root partition remounted.");
		else
			Logger.warn(null, () -> "Root partition remount failed.");

		Logger.debug(null, () -> "Trying to remount rootfs in " + what + " mode.");
		if(new ShellProcess(new ShellCommand("mount -o " + what + ",remount rootfs")).exec() == 0)
			Logger.debug(null, () -> "Rootfs remounted.");
		else
			Logger.warn(null, () -> "Rootfs remount failed.");

		Logger.debug(null, () -> "Trying to remount system partition in " + what + " mode.");
		if(new ShellProcess(new ShellCommand("mount -o " + what + ",remount /system")).exec() == 0)
			Logger.debug(null, () -> "System partition remounted.");
		else
		{
			Logger.warn(null, () -> "System partition remount failed");
			return false;
		}

		return true;
	}

	/**
	 * Changes the ownership and/or group of the specified targets.
	 *
	 * @param user User to change owner to.
	 * @param group Group to change owner group to.
	 * @param recursive Change ownership in subdirectories.
	 * @param target Target files/folders to change. Allows for wildcard paths supported in the shell.
	 */
	public static void setOwnerAndGroup(final String user, final String group, final boolean recursive, final String... target)
	{
		// For user "u", group "g", recursive true and targets a and b this builds "chown -R u:g a
		// b". A null group leaves only the user, and a non-recursive call keeps an extra space
		// that the shell's word splitting ignores.
		StringBuilder command = new StringBuilder().append("chown " + (recursive ? "-R" : "") + " " + user + (group != null ? ":".concat(group) : ""));
		for(String s : target)
			command.append(" ").append(s);

		// Stream processing is on so the command's output and errors reach the log; any nonzero or
		// negative result is reported only as a warning, since nothing is returned.
		if(new ShellProcess(new ShellCommand(command.toString())).setAsRoot(true).setProcessStreams(true).exec() == 0)
			Logger.debug(null, () -> "User" + (group == null ? "" : " and group") + " successfully set for target(s) " + (recursive ? " recursively" : "") + ".");
		else
			Logger.warn(null, () -> "Failed to set owner and/or group.");
	}

	/**
	 * Adjust permissions (chmod).
	 *
	 * @param target Path to adjust permissions on, this value can be a directory, wildcard, etc.
	 * @param permissions CHMOD permissions octal. May specify a string of octal digits (i.e. 755).
	 * @param recursive Adjust permissions in subdirectories.
	 */
	public static void setPermissions(final String target, final String permissions, final boolean recursive)
	{
		// Delegates with exactTarget true, so the target is used exactly as given and no "*" is
		// appended.
		setPermissions(target, permissions, recursive, true);
	}

	/**
	 * Waits for the process to terminate and returns the proc exit code.
	 *
	 * @param process The process.
	 * @param timeout The length of time to wait before timeout, or exit.
	 * @param timeUnit Time unit of the timeout.
	 * @return The process return code after wait.
	 * @throws InterruptedException If the timeout timed-out waiting.
	 */
	private int waitFor(Process process, long timeout, TimeUnit timeUnit) throws InterruptedException
	{	
		// The remaining budget is recomputed from elapsed nanoTime on each round rather than by
		// subtracting sleep lengths.
		long startTime = System.nanoTime();
		long remaining = timeUnit.toNanos(timeout);
		
		do {
			try {
				// Throws IllegalThreadStateException while the process is still running, which is
				// what drives the polling loop.
				return process.exitValue();
			}
			catch(IllegalThreadStateException ex) {
				if(remaining > 0) {
					// Sleeps at most 100 ms per round, or just over the remaining time when less
					// is left. With a 250 ms timeout the rounds sleep about 100, 100 and 51 ms
					// before remaining drops to zero or below.
					Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(remaining) + 1, 100));
					remaining = timeUnit.toNanos(timeout) - (System.nanoTime() - startTime);
				}
			}
		}
		while(remaining > 0);

		// Reached only once the budget is spent without an exit value; exec handles this like an
		// interruption and returns -2.
		throw new InterruptedException("Command timed out.");
	}

	/**
	 * Wraps the process in a <code>ShellTask</code> for asynchronous execution.
	 *
	 * @return The AsyncTask to execute.
	 */
	public ShellTask async()
	{
		// Each call makes a new ShellTask around this same instance, so settings changed before
		// the task runs still apply.
		return new ShellTask(this);
	}
		
	/**
	 * Executes the command synchronously and returns the exit code of the process.<br>
	 * Optionally processes the output streams once the process has ended.
	 *
	 * @return The exit code of the process, returns -1 on error, -2 on interruption or timeout, or -3 if the success string was not found.
	 */
	public int exec()
	{
		// Result codes: the shell's status on completion, -1 when the shell cannot be started or
		// written to, -2 on interruption or timeout, and -3 from processStreams when a success
		// string is set but absent.
		int exitCode = -1;

		Process proc = null;
		File stdoutFile = null, stderrFile = null;

		try
		{
			// The command is fed through the shell's standard input rather than passed as an
			// argument, so it may use pipes, redirections and wildcards.
			ProcessBuilder processBuilder = asRoot ? new ProcessBuilder("su") : new ProcessBuilder("sh");

			// Output goes to files, which unlike a pipe never fill up and block the shell while
			// nothing reads them.
			stdoutFile = File.createTempFile("shell", ".out");
			stderrFile = File.createTempFile("shell", ".err");
			processBuilder.redirectErrorStream(redirectErrorStream).redirectOutput(stdoutFile).redirectError(stderrFile);
			proc = processBuilder.start();

			proc.getOutputStream().write((command.toString() + "\n").getBytes());
			// The trailing "exit" and the close of standard input end the shell after the command,
			// so waiting does not hang on a shell expecting more input; with no argument, exit
			// returns the status of the last command run.
			proc.getOutputStream().write("exit\n".getBytes());
			proc.getOutputStream().close();

			// Either the polling waitFor, which throws InterruptedException on timeout, or
			// Process.waitFor, which blocks until exit.
			if(timeout > 0)
				exitCode = waitFor(proc, timeout, TimeUnit.MILLISECONDS);
			else
				exitCode = proc.waitFor();

			// Streams are read only after the process has ended; the exit code passes through
			// unless a missing success string turns it into -3.
			if(processStreams)
			{
				try(InputStream stdout = new FileInputStream(stdoutFile); InputStream stderr = new FileInputStream(stderrFile))
				{
					exitCode = processStreams(stdout, stderr, exitCode);
				}
			}

			proc.getOutputStream().close();

			return exitCode;
		}
		catch(IOException e)
		{
			// The return below still runs the finally block, so a started process is still checked
			// and destroyed.
			Logger.warn(null, () -> "Execution failed: " + command.toString());

			return -1;
		}
		catch(InterruptedException e)
		{
			exitCode = -2;
			Logger.warn(null, () -> "Execution interrupted/timed out: " + command.toString());
			// Restores the interrupt flag that the caught exception cleared, so callers such as a
			// cancelled ShellTask can still see it.
			Thread.currentThread().interrupt();
		}
		finally
		{
			// Kills the shell when it has not exited, which happens after a timeout or
			// interruption; exitValue throws IllegalThreadStateException in exactly that case.
			if(proc != null)
			{
				try
				{
					//Get the exit value, if exception is thrown, process is still running.
					proc.exitValue();
				}
				catch(IllegalThreadStateException e)
				{
					//Destroy the process.
					proc.destroy();
				}
				catch(Exception ignored){}
			}
			if(stdoutFile != null)
				stdoutFile.delete();
			if(stderrFile != null)
				stderrFile.delete();
		}

		return exitCode;
	}
	
	/**
	 * Gets the timeout.
	 * 
	 * @return The timeout.
	 */
	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * Processes the std output streams of the executed process and handles their messages through the callback method of the
	 * <code>ShellProcess</code> class.<br>
	 * This method also examines the streams for the success string and will mark them as fail or pass.
	 * 
	 * @param stdout The standard output of the process.
	 * @param stderr The standard error of the process.
	 * @param exitCode The exit code to return from the exec method.
	 * @return The exit code, or -3 if the success string was not found.
	 */
	public int processStreams(InputStream stdout, InputStream stderr, int exitCode)
	{
		// Reads all of standard output first and then all of standard error. Each line goes to its
		// callback if one is set, or into a list that is logged once the stream ends. Both
		// branches share this flow; the first also notes whether any line of either stream
		// contains successString.
		try
		{
			if(successString != null && !successString.isEmpty())
			{
				boolean foundSuccessString = false;
				List<String> allData = new ArrayList<>();
				
				BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
				String nextLine;
				while((nextLine = stdoutReader.readLine()) != null)
				{
					if(inputStreamCallback != null)
						inputStreamCallback.onInputStream(nextLine);
					else
						allData.add(nextLine);

					// A match anywhere in a line counts; for example, successString "done" matches
					// the line "all done.".
					if(nextLine.contains(successString))
						foundSuccessString = true;
				}
				
				// The message lists each collected line tab-indented under a heading; NONE skips
				// it entirely, which is why the switch has no NONE case.
				if(inputStreamCallback == null && !allData.isEmpty() && !logLevel.equals(LogLevel.NONE))
				{
					StringBuilder stdoutData = new StringBuilder("InputStream data:\n");
					for(String s : allData)
						stdoutData.append("\t").append(s).append("\n");

					switch (logLevel)
					{
						case INFO:
							Logger.info(null, stdoutData::toString);
							break;

						case DEBUG:
							Logger.debug(null, stdoutData::toString);
							break;
					}
				}
				
				// A fresh list keeps standard output lines out of the standard error message.
				allData = new ArrayList<>();
				
				BufferedReader stdErrReader = new BufferedReader(new InputStreamReader(stderr));
				while((nextLine = stdErrReader.readLine()) != null)
				{
					if(errorStreamCallback != null)
						errorStreamCallback.onErrorStream(nextLine);
					else
						allData.add(nextLine);

					if(nextLine.contains(successString))
						foundSuccessString = true;
				}
				
				// Standard error not taken by a callback is always logged as a warning, whatever
				// the log level.
				if(errorStreamCallback == null && !allData.isEmpty())
				{
					StringBuilder errData = new StringBuilder("ErrorStream data:\n");
					for(String s : allData)
						errData.append("\t").append(s).append("\n");

					Logger.warn(null, errData::toString);
				}
			
				// Exit code 0 with no matching line yields -3, while a match on either stream
				// keeps the original code even when it is nonzero.
				if(foundSuccessString)
					return exitCode;
				else
					return -3;
			}
			else
			{
				// Without a success string, both streams are handled the same way and the exit
				// code is returned unchanged.
				List<String> allData = new ArrayList<>();
				
				BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
				String nextLine;
				while((nextLine = stdoutReader.readLine()) != null)
				{
					if(inputStreamCallback != null)
						inputStreamCallback.onInputStream(nextLine);
					else
						allData.add(nextLine);
				}
				
				if(inputStreamCallback == null && !allData.isEmpty() && !logLevel.equals(LogLevel.NONE))
				{
					StringBuilder stdoutData = new StringBuilder("InputStream data:\n");
					for(String s : allData)
						stdoutData.append("\t").append(s).append("\n");

					switch (logLevel) {
						case INFO:
							Logger.info(null, stdoutData::toString);
							break;

						case DEBUG:
							Logger.debug(null, stdoutData::toString);
							break;
					}
				}
				
				allData = new ArrayList<>();
				
				BufferedReader stdErrReader = new BufferedReader(new InputStreamReader(stderr));
				while((nextLine = stdErrReader.readLine()) != null)
				{
					if(errorStreamCallback != null)
						errorStreamCallback.onErrorStream(nextLine);
					else
						allData.add(nextLine);
				}
				
				if(errorStreamCallback == null && !allData.isEmpty())
				{
					StringBuilder errData = new StringBuilder("ErrorStream data:\n");
					for(String s : allData)
						errData.append("\t").append(s).append("\n");

					Logger.warn(null, errData::toString);
				}
			
				return exitCode;
			}
		}
		catch(IOException e)
		{
			// On a read failure the success check is skipped and the exit code is returned as is;
			// lines read before the failure have already been delivered.
			Logger.warn(e, () -> "I/O Exception reading streams.");

			return exitCode;
		}
	}

	/**
	 * Sets the root privilege of the process. If true, the process will be executed as "su" instead of "sh".
	 *
	 * @param asRoot True execute with root.
	 *
	 * @return The shell process.
	 */
	public ShellProcess setAsRoot(boolean asRoot)
	{
		this.asRoot = asRoot;

		return this;
	}

	/**
	 * Sets the callback receiving the lines of the error stream.
	 *
	 * @param errorStreamCallback Callback to deliver stream data to.
	 *
	 * @return The shell process.
	 */
	public ShellProcess setErrorStreamCallback(ErrorStreamCallback errorStreamCallback)
	{
		this.errorStreamCallback = errorStreamCallback;

		return this;
	}

	/**
	 * Sets the callback receiving the lines of the input stream.
	 *
	 * @param inputStreamCallback Callback to deliver stream data to.
	 *
	 * @return The shell process.
	 */
	public ShellProcess setInputStreamCallback(InputStreamCallback inputStreamCallback)
	{
		this.inputStreamCallback = inputStreamCallback;

		return this;
	}

	/**
	 * Sets the log level we are logging data at.
	 *
	 * @param logLevel The log level.
	 *
	 * @return The shell process.
	 */
	public ShellProcess setLogLevel(LogLevel logLevel)
	{
		this.logLevel = logLevel;

		return this;
	}

	/**
	 * Sets whether the output streams of the process are processed after execution.
	 *
	 * @param processStreams True to process the streams.
	 *
	 * @return The shell process.
	 */
	public ShellProcess setProcessStreams(boolean processStreams)
	{
		this.processStreams = processStreams;

		return this;
	}

	/**
	 * When true, standard error lines arrive through standard output and so reach the input stream
	 * callback.
	 */
	public ShellProcess setRedirectErrorStream(boolean redirectErrorStream)
	{
		this.redirectErrorStream = redirectErrorStream;

		return this;
	}

	/**
	 * Sets the string used to identify a success of the process parsing.
	 * 
	 * Automatically enables streammode.
	 * 
	 * @param successString The phrase that is used to identify a success.
	 *
	 * @return The shell process.
	 */
	public ShellProcess setSuccessString(String successString)
	{
		// streams must be processed to get success
		setProcessStreams(true);
		
		// A null or empty string disables the check in processStreams but leaves stream processing
		// on.
		this.successString = successString;

		return this;
	}
	
	/**
	 * Sets the timeout, a period of time where after this is exceeded, the command will be interrupted.
	 *
	 * @param timeout The period of time in seconds.
	 *
	 * @return The shell process.
	 */
	public ShellProcess setTimeout(int timeout)
	{
		// Converts seconds to the milliseconds that exec passes to waitFor; exec polls only when
		// the value is above 0, so 0 or a negative value means no timeout.
		this.timeout = timeout * 1000;

		return this;
	}
	
	/**
	 * Adjust permissions (chmod).
	 *
	 * @param target Path to adjust permissions on, this value can be a directory, wildcard, etc.
	 * @param permissions CHMOD permissions octal. May specify a string of octal digits (i.e. 755).
	 * @param recursive Adjust permissions in subdirectories.
	 * @param exactTarget Don't add wildcard expression to target path.
	 */
	public static void setPermissions(final String target, final String permissions, final boolean recursive, final boolean exactTarget)
	{
		String command = String.format("chmod %s %s %s%s", (recursive ? "-R" : ""), permissions, target, (exactTarget ? "" : "*"));

		if(new ShellProcess(new ShellCommand(command)).setAsRoot(true).setProcessStreams(true).exec() == 0)
			Logger.debug(null, () -> String.format("Permissions %s successfully set for %s%s.", permissions, target, (recursive ? " recursively" : "")));
		else
			Logger.warn(null, () -> "Failed to set permissions.");
	}
}
