package app.project;

import java.io.File;

import app.session.AppContextListener;
import core.log.Log2;

/**
 * The server's daily maintenance (see ServerServlet): files left in the temporary folder for more
 * than a day, such as uploads that no request took up, are deleted.
 */
public class MaintenanceTask implements Runnable {

	private static final long MAX_AGE = 24L * 60 * 60 * 1000;

	@Override
	public void run() {
		try {
			File folder = ServerFolders.getInstance().getTempFolder(null);
			if (folder == null && AppContextListener.instance != null && AppContextListener.instance.getWebInfoPath() != null) {
				// the default folder of the web application
				folder = new File(AppContextListener.instance.getWebInfoPath(), "tmp");
			}
			if (folder == null || !folder.isDirectory()) {
				return;
			}
			long oldest = System.currentTimeMillis() - MAX_AGE;
			int count = 0;
			File[] files = folder.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isFile() && files[i].lastModified() < oldest && files[i].delete()) {
					count++;
				}
			}
			Log2.info("[MaintenanceTask] Deleted " + count + " temporary files");
		} catch (RuntimeException e) {
			// a failed round must not end the daily schedule
			Log2.error(e);
		}
	}
}
