package com.vp.vpserver.server.diagram.rest;

import java.io.File;

import app.project.InstanceConfig;

/**
 * Files converted from assets (such as the HTML text of a PDF) kept in the organization's
 * repository under "assets-cache", named &lt;assetId&gt;.&lt;format&gt;, so a conversion runs once per
 * asset content.
 */
public class AssetConverterCache {

	/**
	 * The cache file of the asset in the given format (e.g. "html"). The folder is created when
	 * missing; the file itself may not exist yet, and the converter writes it there.
	 */
	public static File getCache(String assetId, String format) {
		File folder = getCacheFolder();
		folder.mkdirs();
		return new File(folder, checkName(assetId) + "." + checkName(format));
	}

	/**
	 * Deletes every cached conversion of the asset, for when its content changes or it is deleted.
	 */
	public static void deleteCache(String assetId) {
		final String prefix = checkName(assetId) + ".";
		File[] files = getCacheFolder().listFiles((dir, name) -> name.startsWith(prefix));
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private static File getCacheFolder() {
		return new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "assets-cache");
	}

	/**
	 * Ids and formats become file names, so anything that could leave the folder is refused.
	 */
	private static String checkName(String name) {
		if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
			throw new IllegalArgumentException("Invalid cache name: " + name);
		}
		return name;
	}
}
