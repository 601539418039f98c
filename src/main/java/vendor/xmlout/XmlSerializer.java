package vendor.xmlout;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import core.log.Log2;
import lib.xml.XmlReader;

/**
 * Writes the document of an XmlReader as an XML file: the XML declaration naming the encoding,
 * then the document in that encoding.
 */
public class XmlSerializer {

	private XmlSerializer() {
	}

	/**
	 * Writes the document and flushes the stream; the stream stays open.
	 * 
	 * @param indent   whether elements go on their own lines, indented
	 * @param encoding the name of the character encoding, e.g. "UTF-8"
	 * @return false when the encoding is unknown or the document can't be written; the cause is
	 *         logged
	 */
	public static boolean write(XmlReader document, OutputStream out, boolean indent, String encoding) {
		try {
			Charset charset = Charset.forName(encoding);
			String xml = document.toXml(indent);
			Writer writer = new OutputStreamWriter(out, charset);
			writer.write("<?xml version=\"1.0\" encoding=\"" + charset.name() + "\"?>");
			writer.write(indent ? "\n" : "");
			writer.write(xml);
			writer.flush();
			return true;
		} catch (IllegalCharsetNameException | UnsupportedCharsetException | IllegalStateException | IOException e) {
			Log2.error(e);
			return false;
		}
	}
}
