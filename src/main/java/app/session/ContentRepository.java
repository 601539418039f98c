/*
 * Manages one external Node process that serves the content repository, and the per-organization
 * folders where it stores data. start() fetches the Node runtime if the binary is missing, then
 * launches the repository script; stop() ends the process. The static process field is the only
 * state: once a launch has happened it is non-null, and repeated start() calls do nothing until
 * stop() clears it.
 */
package app.session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipInputStream;

import common.paths.UserFolders;
import core.log.Log2;
import lib.util.Platform;
import core.process.ExternalProcess;
import core.process.NodeProcessFactory;
import lib.io.FileCopier;

import app.project.AuthKeys;

public class ContentRepository {

	private static ExternalProcess repositoryProcess;

	/**
	 * @return the folder where the content repository keeps an organization's store (its models,
	 * form submissions and attachments)
	 */
	public static File store(int orgId) {
		// Example: orgId 42 gives <data folder>/content-repository/42.
		return new File(new File(UserFolders.getDataFolder(), "content-repository"), String.valueOf(orgId));
	}

	public static void start(File cfhDir) {
		if (repositoryProcess == null) {
			Log2.info("Start content repository");
			File nodeDir = new File(cfhDir, "node");
			File nodeFile = new File(nodeDir, Platform.isWindows() ? "node.exe" : "node");
			if (!nodeFile.exists()) {
				downloadNodeRuntime(nodeFile);
			}
			// The file is checked again after the download instead of using the download's return
			// value, so any failure ends in the error log below.
			if (nodeFile.exists()) {
				launchRepository(cfhDir);
			} else {
				Log2.error("Failed to start content-repository: " + nodeFile.getAbsolutePath() + " not found.");
			}
		}
	}

	private static boolean downloadNodeRuntime(File nodeFile) {

		String url;
		if (Platform.isWindows()) {
			url = "https://downloads.example/download/node-v10.15.3-win-x64.zip";
		} else if (Platform.isMac()) {
			url = "https://downloads.example/download/node-v10.15.3-macos-x64.zip";
		} else {
			url = "https://downloads.example/download/node-v10.15.3-linux-x64.zip";
		}
		Log2.info("Downloading node runtime: " + url);
		try {
			ZipInputStream zis = new ZipInputStream(new URL(url).openStream());
			try {
				// Only the archive's first entry is read, so that entry must be the executable
				// itself; its bytes are written to nodeFile.
				zis.getNextEntry();
				FileOutputStream fos = new FileOutputStream(nodeFile);
				try {
					FileCopier.copy(zis, fos);
				} finally {
					fos.close();
				}
			} finally {
				zis.close();
			}

			// Outside Windows, the extracted file is made executable, and the method waits for
			// chmod to finish before reporting success.
			if (!Platform.isWindows()) {
				Process p = Runtime.getRuntime().exec(new String[] { "chmod", "755", nodeFile.getAbsolutePath() });
				try {
					p.waitFor();
				} catch (InterruptedException e) {
					Log2.info(e);
				}
			}
			return true;
		} catch (MalformedURLException e) {
			Log2.info(e);
		} catch (IOException e) {
			Log2.info(e);
		}
		return false;
	}

	private static void launchRepository(File cfhDir) {
		
		AuthKeys.ensureKeys();

		File nodeDir = new File(cfhDir, "node");
		repositoryProcess = NodeProcessFactory.getInstance().create(
				new String[] { new File(nodeDir, "node").getAbsolutePath(), "content-repository.js" },
				new String[] { "NODE_ENV=production" }, nodeDir.getAbsolutePath());

		// With auto-restart off, a process that exits stays down, and start() will not launch it
		// again until stop() clears the field.
		repositoryProcess.setAutoRestart(false);
		repositoryProcess.start();
	}

	public static void stop() {
		if (repositoryProcess != null) {
			Log2.info("Stop content repository");
			repositoryProcess.stop();
			repositoryProcess = null;
		}
	}
}
