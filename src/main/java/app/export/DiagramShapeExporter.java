package app.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import core.model.ModelFile;
import lib.element.ModelElement;
import lib.element.ModelElementSerializer;

/**
 * Exports one diagram shape (with everything below it) of a project file, for the desktop client:
 * the shape's element as XML, zipped as the single entry &lt;shape id&gt;.xml.
 */
public class DiagramShapeExporter {

	private DiagramShapeExporter() {
	}

	/**
	 * @param file the project file
	 * @param shapeId the id of the shape
	 * @param out receives the zip; it stays open
	 * @throws FileNotFoundException when the project has no element of that id
	 */
	public static void exportShape(File file, String shapeId, OutputStream out) throws IOException {
		ModelFile model = ModelFile.open(file, true, false);
		String xml;
		try {
			ModelElement shape = model.findElement(shapeId);
			if (shape == null) {
				throw new FileNotFoundException("No shape " + shapeId + " in " + file.getName());
			}
			xml = ModelElementSerializer.serialize(shape);
		} finally {
			model.close();
		}
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(shapeId + ".xml"));
		zip.write(xml.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.finish();
	}
}
