package lib.diagram;

/**
 * A URL, or the start of one such as a scheme and host, as written in diagram content.
 */
public class Url {

	private final String value;

	public Url(String value) {
		if (value == null) {
			throw new IllegalArgumentException("url is null");
		}
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Url && value.equals(((Url) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	/** The URL text. */
	@Override
	public String toString() {
		return value;
	}
}
