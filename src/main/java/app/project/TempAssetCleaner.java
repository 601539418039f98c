/*
 * A daemon thread that waits for diagram lookup to be ready and then, once a day, deletes files in
 * the temp asset folder older than one day.
 */
package app.project;

import com.vp.vpserver.server.diagram.rest.WDAssetResource;

import java.io.File;

import app.user.DiagramLookup;
import core.log.Log2;

class TempAssetCleaner extends Thread {

	public TempAssetCleaner() {
		super("TempAssetCleaner");
		this.setDaemon(true);
	}

	@Override
	public void run() {
		// Polls every 10 seconds; an interrupt here is logged and polling goes on.
		while (!DiagramLookup.getInstance().isReady()) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				Log2.error(e);
			}
		}
		try {
			// Extra start-up delay of 5 s when debug logging is on, otherwise 60 s.
			Thread.sleep(1000 * (Log2.isDebugEnabled() ? 5 : 60));
		} catch (InterruptedException e) {
			Log2.error(e);
		}
		Log2.info("Start TempAssetCleaner");
		while (!Thread.currentThread().isInterrupted()) {
			try {
				// A failed pass is logged and the daily loop keeps running.
				cleanTempAssets();
			} catch (Throwable t) {
				Log2.error(t);
			}
			try {
				// 1 day in milliseconds
				Thread.sleep(1000 * 60 * 60 * 24);
			} catch (InterruptedException e) {
				Log2.error(e);
				// Restores the interrupt flag so the while condition ends the loop.
				Thread.currentThread().interrupt();
			}
		}
	}

	public void cleanTempAssets() {
		int count = 0;
		// The cutoff is 86,400,000 ms before now, compared against each file's last-modified time.
		long threshDate = System.currentTimeMillis() - 1000 * 60 * 60 * 24;
		File tempFolder = WDAssetResource.getTempAssetFolder(null, false);
		if (tempFolder == null) {
			return;
		}
		// listFiles returns null when the folder cannot be listed; only successful deletes are
		// counted.
		File[] tempFiles = tempFolder.listFiles();
		if (tempFiles != null) {
			for (File tempFile : tempFiles) {
				if (tempFile.lastModified() < threshDate) {
					if (tempFile.delete()) {
						count++;
					}
				}
			}
		}
		Log2.info("[TempAssetCleaner] Deleted " + count + " temp assets");
	}
}
