package app.publish;

import java.io.File;

/**
 * A palette library file. The file's name without extension is the library id, and the folder
 * holding it names the diagram type and the specification folder.
 */
public class DiagramRecord implements DiagramLibrary {

	private final File file;

	public DiagramRecord(File file) {
		this.file = file;
	}

	@Override
	public String getSpecificationDirectoryName() {
		File parent = file.getParentFile();
		return parent == null ? null : parent.getName();
	}

	/**
	 * For example "aws_compute.xml" gives "aws_compute".
	 */
	@Override
	public String getLibraryId() {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	@Override
	public String getDiagramType() {
		return getSpecificationDirectoryName();
	}
}
