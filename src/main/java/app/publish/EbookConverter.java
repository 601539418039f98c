/*
 * Decides by file extension whether a file counts as an ebook, and sends file data to the
 * configured conversion services through the multipart helpers it inherits.
 */
package app.publish;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;

import app.config.AccessChecker;

/**
 * Converter that sends ebook files to the convert/ebook service.
 */
public class EbookConverter extends MultipartConverter {
	// Must stay sorted for the binary search
	public static final String[] EBOOK_EXTENSIONS = new String[] {
		".azw4",
		".cbr",
		".chm",
		".comic",
		".djvu",
		".epub",
		".fb2",
		".htlz",
		".html",
		".lit",
		".lrf",
		".mobi",
		".pdb",
		".pml",
		".rb",
		".recipe",
		".rtf",
		".snb",
		".tcr",
		".txt"
	};

	/**
	 * Takes the text from the last dot on, dot included, so book.tar.epub gives .epub, and a name
	 * without a dot gives false. The match is case-sensitive, so .EPUB is not found.
	 */
	public static boolean isEbookFile(String filename) {
		int i = filename.lastIndexOf('.');
		if (i < 0) return false;
		String extension = filename.substring(i);
		return isEbookExtension(extension);
	}
	
	public static boolean isEbookExtension(String extension) {
		return Arrays.binarySearch(EBOOK_EXTENSIONS, extension) >= 0;
	}
	
	@Override
	public byte[] convertBytes(byte[] bytes, String filename) throws ClientProtocolException, IOException {
		// Posts the bytes to convert/ebook under the configured service URL.
		return postBytes(AccessChecker.getInstance().getConfig().getServiceUrl() + "convert/ebook", bytes, filename);
	}

	/**
	 * Uses the separate slide converter URL and sends the file from disk rather than a byte array.
	 */
	public byte[] convertSlideVideo(File inputFile, String fileName) throws ClientProtocolException, IOException {
		return postFile(AccessChecker.getInstance().getConfig().getSlideConverterUrl() + "convert/slideVideo", inputFile, fileName);
	}
}
