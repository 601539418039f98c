package vendor.diagram;

/**
 * Identifies the rendering of one diagram: the diagram's id and the layer or page shown, so that
 * the file drawn for it can be kept and looked up by key. Keys of the same diagram and view are
 * equal.
 */
public final class ViewKey {

	private final String diagramId;
	private final String view;

	/**
	 * @param view the layer or page shown; null for the diagram as a whole
	 */
	public ViewKey(String diagramId, String view) {
		this.diagramId = diagramId;
		this.view = view;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ViewKey)) {
			return false;
		}
		ViewKey other = (ViewKey) o;
		return diagramId.equals(other.diagramId) && (view == null ? other.view == null : view.equals(other.view));
	}

	@Override
	public int hashCode() {
		return diagramId.hashCode() * 31 + (view == null ? 0 : view.hashCode());
	}

	@Override
	public String toString() {
		return view == null ? diagramId : diagramId + "/" + view;
	}
}
