/*
 * Logs any exception that ends a thread this handler is installed on; the stored factory is not
 * read when logging.
 */
package app.project;

import core.log.Log2;

/**
 * Log exception in a uncaught exception handler.
 */
class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	final NamedThreadFactory factory;
	
	LoggingExceptionHandler(NamedThreadFactory factory) {
		this.factory = factory;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Log2.error(e);
	}
}
