package core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes texts to files.
 */
public class TextFileWriter {

	/**
	 * Writes the text as UTF-8 to the file at the path, in place of what it held; missing parent
	 * folders are made.
	 */
	public static void write(String text, String path) throws IOException {
		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
			throw new IOException("Cannot make the folder " + parent);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
