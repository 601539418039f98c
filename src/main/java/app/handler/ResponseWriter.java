package app.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import core.log.Log2;

/**
 * Keeps a response alive while its request is worked on for long (a merge): from its making until
 * {@link #beginContent()} it writes a {@link #FILLER} byte to the response every
 * {@link #INTERVAL_SECONDS} seconds, so that neither side drops the idle connection. The content
 * follows one {@link #CONTENT_MARK} byte; a client skips filler bytes up to that mark.
 */
public class ResponseWriter {

	/** The byte written to keep the connection alive. */
	public static final int FILLER = ' ';
	/** The byte that ends the filler; the content comes after it. */
	public static final int CONTENT_MARK = '\n';
	/** Seconds between filler bytes. */
	public static final long INTERVAL_SECONDS = 10;

	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "response-keep-alive");
		thread.setDaemon(true);
		return thread;
	});

	private final OutputStream out;
	private final ScheduledFuture<?> keepAlive;
	private boolean filling = true;

	public ResponseWriter(OutputStream out) {
		this.out = out;
		keepAlive = TIMER.scheduleWithFixedDelay(this::writeFiller, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	private synchronized void writeFiller() {
		if (!filling) {
			return;
		}
		try {
			out.write(FILLER);
			out.flush();
		} catch (IOException e) {
			// the client is gone; the content will fail to go too
			Log2.debug(e);
			stopFiller();
		}
	}

	private synchronized void stopFiller() {
		filling = false;
		keepAlive.cancel(false);
	}

	/**
	 * Stops the filler and writes the content mark; the content is to be written to the stream
	 * next.
	 */
	public synchronized void beginContent() throws IOException {
		stopFiller();
		out.write(CONTENT_MARK);
	}

	/** Stops the filler if the content never began, and flushes the response. */
	public synchronized void endContent() throws IOException {
		stopFiller();
		out.flush();
	}
}
