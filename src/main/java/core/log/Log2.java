package core.log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The server's log. Messages go to the console and, once ServerServlet has set it, to the server
 * log file. The system properties vpserver.debug, vpserver.devMode and vpserver.allowAllOrigins
 * switch on debug output, the development mode and CORS for every origin.
 */
public class Log2 {

	private static final Logger LOGGER = Logger.getLogger("vpserver");
	private static File logFile;
	private static Handler fileHandler;

	static {
		if (Boolean.getBoolean("vpserver.debug")) {
			LOGGER.setLevel(Level.FINE);
		}
	}

	/** Sends the log to this file from now on, appending to what it already holds. */
	public static synchronized void setLogFile(String path) {
		try {
			FileHandler handler = new FileHandler(path, true);
			handler.setFormatter(new SimpleFormatter());
			handler.setLevel(Level.ALL);
			if (fileHandler != null) {
				LOGGER.removeHandler(fileHandler);
				fileHandler.close();
			}
			LOGGER.addHandler(handler);
			fileHandler = handler;
			logFile = new File(path);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot write the log file " + path, e);
		}
	}

	public static File getLogFile() {
		return logFile;
	}

	public static boolean isDebugEnabled() {
		return LOGGER.isLoggable(Level.FINE);
	}

	public static boolean isDevMode() {
		return Boolean.getBoolean("vpserver.devMode");
	}

	public static boolean isAllowAllOrigins() {
		return Boolean.getBoolean("vpserver.allowAllOrigins");
	}

	/** A Throwable is logged with its stack trace; anything else as its text. */
	public static void error(Object message) {
		log(Level.SEVERE, message);
	}

	public static void warn(Object message) {
		log(Level.WARNING, message);
	}

	public static void info(Object message) {
		log(Level.INFO, message);
	}

	public static void debug(Object message) {
		log(Level.FINE, message);
	}

	public static void trace(Object message) {
		log(Level.FINEST, message);
	}

	/** Logs an exception that was caught and handled, with its stack trace. */
	public static void logException(Throwable e) {
		log(Level.WARNING, e);
	}

	private static void log(Level level, Object message) {
		if (message instanceof Throwable) {
			Throwable e = (Throwable) message;
			LOGGER.log(level, String.valueOf(e.getMessage()), e);
		} else {
			LOGGER.log(level, String.valueOf(message));
		}
	}
}
