package app.publish;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;

import app.config.AccessChecker;

public class EbookConverter2 extends MultipartConverter {
  
  /**
   * Must stay sorted, lower-case and dot-prefixed, because lookup is an exact binary search.
   */
  public static final String[] EXTENSIONS = new String[]{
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
    ".txt",
  };
  
  /**
   * Uses the text from the last dot: "a.tar.txt" checks ".txt", and ".TXT" does not match.
   */
  public static boolean isConvertible(String fileName) {
    int dotPos = fileName.lastIndexOf('.');
    if (dotPos < 0) return false;
    String extension = fileName.substring(dotPos);
    return isSupportedExtension(extension);
  }
  
  public static boolean isSupportedExtension(String extension) {
    return Arrays.binarySearch(EXTENSIONS, extension) >= 0;
  }
  
  public byte[] convertSlideVideo(File inputFile, String fileName) throws ClientProtocolException, IOException {
    return postFile(AccessChecker.getInstance().getConfig().getSlideConverterUrl() + "convert/slideVideo", inputFile, fileName);
  }
  
}
