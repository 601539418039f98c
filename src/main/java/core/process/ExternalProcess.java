package core.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import core.log.Log2;

/**
 * An external program run by the server, such as the node content repository or a converter.
 * It is started with {@link ProcessBuilder}: standard error is merged into standard output, which
 * is written to the log line by line when verbose (the default) and discarded otherwise. A
 * watched process that ends while auto restart is on (the default) is started again.
 */
public class ExternalProcess {

	/** Pause before a watched process that ended is started again. */
	private static final long RESTART_DELAY_MILLIS = 3000;

	/** How long stop waits for the program to end before it is killed. */
	private static final long STOP_TIMEOUT_MILLIS = 5000;

	private String[] command;
	private final String[] environment;
	private final File directory;
	private boolean verbose = true;
	private boolean autoRestart = true;
	private boolean stopped;
	private Process process;

	ExternalProcess() {
		this(null, null, null);
	}

	/**
	 * @param environment NAME=VALUE entries set on top of the server's own environment, or null
	 * @param directory the working directory, or null for the server's
	 */
	ExternalProcess(String[] command, String[] environment, String directory) {
		this.command = command == null ? null : command.clone();
		this.environment = environment == null ? null : environment.clone();
		this.directory = directory == null ? null : new File(directory);
	}

	/** The program and its arguments. */
	public synchronized void setCommand(String[] command) {
		this.command = command == null ? null : command.clone();
	}

	/** Whether the program's output goes to the log. */
	public synchronized void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/** Whether a watched process that ends on its own is started again. */
	public synchronized void setAutoRestart(boolean autoRestart) {
		this.autoRestart = autoRestart;
	}

	/** Starts the program and watches it. */
	public boolean start() {
		return start(true);
	}

	/**
	 * Starts the program unless it is running already. When watched, its end is logged and, with
	 * auto restart on and no stop asked for, it is started again; an unwatched process is left to
	 * the caller, through {@link #getProcess()}.
	 *
	 * @return whether the program is running; false if there is no command or it could not start
	 */
	public synchronized boolean start(boolean watch) {
		if (process != null && process.isAlive()) {
			return true;
		}
		if (command == null || command.length == 0) {
			Log2.error("No command to start an external process");
			return false;
		}
		stopped = false;
		ProcessBuilder builder = new ProcessBuilder(command);
		if (directory != null) {
			builder.directory(directory);
		}
		if (environment != null) {
			applyEnvironment(builder.environment());
		}
		builder.redirectErrorStream(true);
		if (!verbose) {
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		}
		final Process started;
		try {
			started = builder.start();
		} catch (IOException e) {
			Log2.error("Cannot start " + getName() + ": " + e.getMessage());
			process = null;
			return false;
		}
		process = started;
		Log2.debug("Started " + getName());
		if (verbose) {
			startThread("output", new Runnable() {
				public void run() {
					logOutput(started.getInputStream());
				}
			});
		}
		if (watch) {
			startThread("watch", new Runnable() {
				public void run() {
					watch(started);
				}
			});
		}
		return true;
	}

	/** The running program, or null before it starts and after stop. */
	public synchronized Process getProcess() {
		return process;
	}

	/**
	 * Ends the program: it is asked to end, and killed if it is still running after a few
	 * seconds. It is not restarted afterwards.
	 */
	public synchronized void stop() {
		stopped = true;
		Process p = process;
		process = null;
		if (p == null || !p.isAlive()) {
			return;
		}
		p.destroy();
		try {
			if (!p.waitFor(STOP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
				Log2.warn(getName() + " did not end in time and is killed");
				p.destroyForcibly();
			}
		} catch (InterruptedException e) {
			p.destroyForcibly();
			Thread.currentThread().interrupt();
		}
	}

	private void applyEnvironment(Map<String, String> env) {
		for (String entry : environment) {
			int index = entry == null ? -1 : entry.indexOf('=');
			if (index > 0) {
				env.put(entry.substring(0, index), entry.substring(index + 1));
			} else {
				Log2.warn("Ignored environment entry for " + getName() + ": " + entry);
			}
		}
	}

	/** Waits for the process to end, then restarts it if it should. */
	private void watch(Process watched) {
		int exitCode;
		try {
			exitCode = watched.waitFor();
		} catch (InterruptedException e) {
			return;
		}
		synchronized (this) {
			if (stopped || process != watched) {
				return;
			}
			Log2.warn(getName() + " ended with exit code " + exitCode);
			if (!autoRestart) {
				return;
			}
		}
		try {
			Thread.sleep(RESTART_DELAY_MILLIS);
		} catch (InterruptedException e) {
			return;
		}
		synchronized (this) {
			// A stop or another start in the pause wins over the restart.
			if (!stopped && process == watched) {
				Log2.info("Restart " + getName());
				start(true);
			}
		}
	}

	private void logOutput(InputStream in) {
		String name = getName();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				Log2.info("[" + name + "] " + line);
			}
		} catch (IOException e) {
			// the stream closes when the process ends or is killed
		}
	}

	private void startThread(String role, Runnable task) {
		Thread thread = new Thread(task, getName() + " " + role);
		thread.setDaemon(true);
		thread.start();
	}

	/** The program's file name, with its first argument when it has one. */
	private String getName() {
		String[] cmd = command;
		if (cmd == null || cmd.length == 0) {
			return "external process";
		}
		String name = new File(cmd[0]).getName();
		return cmd.length > 1 ? name + " " + cmd[1] : name;
	}
}
