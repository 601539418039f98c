package lib.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

import core.log.Log2;

/**
 * Copies streams, files and folders, and reads or writes whole files. Streams handed in are never
 * closed here: whoever opened a stream closes it.
 */
public class FileCopier {

	private static final int BUFFER_SIZE = 64 * 1024;

	private FileCopier() {
	}

	/**
	 * Copies everything left in the input to the output, then flushes the output. Neither stream
	 * is closed, so a caller can go on writing, for example the next entry of a zip stream.
	 *
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		out.flush();
		return total;
	}

	/**
	 * Copies a file, or a folder with everything below it, to dest. Missing parent folders of dest
	 * are created, an existing dest file is replaced and last-modified times are kept. A failure
	 * is logged, not thrown.
	 *
	 * @return true when the copy is complete; false when source is missing or the copy failed
	 */
	public static boolean copyFile(File source, File dest) {
		if (source == null || dest == null || !source.exists()) {
			Log2.warn("Copy skipped, no source file: " + source);
			return false;
		}
		try {
			if (source.isDirectory()) {
				FileUtils.copyDirectory(source, dest, true);
			} else {
				makeParentFolder(dest);
				Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
			}
			return true;
		} catch (IOException e) {
			Log2.warn("Cannot copy " + source.getAbsolutePath() + " to " + dest.getAbsolutePath() + ": " + e);
			return false;
		}
	}

	/**
	 * Writes everything left in the input to the file, replacing what the file held. Missing parent
	 * folders are created. The input is not closed.
	 */
	public static void copyToFile(InputStream in, File file) throws IOException {
		makeParentFolder(file);
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			copy(in, out);
		}
	}

	/**
	 * Writes the bytes to the file, replacing what it held. Missing parent folders are created.
	 *
	 * @throws UncheckedIOException when the file cannot be written
	 */
	public static void writeBytes(File file, byte[] data) {
		try {
			makeParentFolder(file);
			Files.write(file.toPath(), data);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Reads the whole file as UTF-8 text.
	 */
	public static String readString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Deletes a file, or a folder with everything below it. Entries that cannot be deleted are
	 * left in place.
	 *
	 * @return true when nothing is left at that path
	 */
	public static boolean delete(File file) {
		if (file == null) {
			return true;
		}
		FileUtils.deleteQuietly(file);
		return !file.exists();
	}

	/**
	 * @return true for a null or zero-length string
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static void makeParentFolder(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("Cannot create folder " + parent.getAbsolutePath());
		}
	}
}
