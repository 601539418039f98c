package app.publish;

/**
 * A source of the names and texts of one item, such as a map, a model or a form.
 */
public interface NameSource {

	/**
	 * The names found, each once, in the order first found; never null.
	 */
	public String[] collectNames();
}
