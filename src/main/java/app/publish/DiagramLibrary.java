/*
 * Contract for a diagram library: its specification folder name, id and diagram type.
 */
package app.publish;

public interface DiagramLibrary {
	public String getSpecificationDirectoryName();
	public String getLibraryId();
	public String getDiagramType();
}
