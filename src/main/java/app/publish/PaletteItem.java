package app.publish;

/**
 * One entry of a diagram palette: its display name, its search tags and its description as JSON.
 */
public class PaletteItem {
	public final String displayName;
	public final String[] tags;
	public final String json;
	public final boolean stencil;

	public PaletteItem(String displayName, String[] tags, String json, boolean stencil) {
		this.displayName = displayName;
		this.tags = tags;
		this.json = json;
		this.stencil = stencil;
	}

	/**
	 * Stencil shapes and items without tags cannot be picked from the palette search.
	 */
	public boolean isSelectable() {
		return !stencil && tags != null && tags.length > 0;
	}
}
