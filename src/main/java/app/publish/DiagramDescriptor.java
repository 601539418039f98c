/*
 * Holds a diagram's palette items, qualified name and enabled flag.
 */
package app.publish;

public final class DiagramDescriptor {
	public final PaletteItem[] elements;
	public final String qualifiedName;
	public final boolean enabled;
	public DiagramDescriptor(PaletteItem[] elements, String qualifiedName, boolean enabled) {
		this.elements = elements;
		this.qualifiedName = qualifiedName;
		this.enabled = enabled;
	}
	/**
	 * Strips the fixed prefix, so the prefix followed by Flowchart gives Flowchart; any other
	 * name, or null, gives null.
	 */
	public String getShortName() {
		String tag = "com.vp.metadiagram.";
		if (qualifiedName != null && qualifiedName.startsWith(tag)) {
			return qualifiedName.substring(tag.length());
		} else {
			return null;
		}
	}
}
