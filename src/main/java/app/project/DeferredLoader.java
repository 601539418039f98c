package app.project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import core.log.Log2;

/**
 * Loads classes of the server in the background once it has started, so that the first requests
 * that need them don't wait for it. The classes are listed, one fully qualified name a line, in
 * the .txt files of a folder (WEB-INF/deferredLoader); empty lines and lines starting with # are
 * skipped. The classes are loaded, not initialized.
 */
public class DeferredLoader {

	/**
	 * Starts loading the classes listed in the folder; a missing folder lists none.
	 */
	public void load(File folder) {
		File[] lists = folder == null ? null : folder.listFiles((dir, name) -> name.endsWith(".txt"));
		if (lists == null || lists.length == 0) {
			return;
		}
		final List<String> names = new ArrayList<String>();
		for (File list : lists) {
			try {
				for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
					String name = line.trim();
					if (!name.isEmpty() && !name.startsWith("#")) {
						names.add(name);
					}
				}
			} catch (IOException e) {
				Log2.warn("Cannot read " + list.getAbsolutePath() + ": " + e);
			}
		}
		final ClassLoader loader = getClass().getClassLoader();
		Thread thread = new Thread("DeferredLoader") {
			@Override
			public void run() {
				int loaded = 0;
				for (String name : names) {
					try {
						Class.forName(name, false, loader);
						loaded++;
					} catch (ClassNotFoundException | LinkageError e) {
						Log2.debug("Deferred class not loaded: " + name + " (" + e + ")");
					}
				}
				Log2.info("DeferredLoader loaded " + loaded + " of " + names.size() + " classes");
			}
		};
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
