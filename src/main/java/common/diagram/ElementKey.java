package common.diagram;

import java.util.Objects;

/**
 * The vpId and id of a diagram shape, as a map key when ids are replaced.
 */
public class ElementKey {

	private final String vpId;
	private final String id;

	public ElementKey(String vpId, String id) {
		this.vpId = vpId;
		this.id = id;
	}

	public String getVpId() {
		return vpId;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ElementKey)) {
			return false;
		}
		ElementKey other = (ElementKey) obj;
		return Objects.equals(vpId, other.vpId) && Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(vpId, id);
	}

	@Override
	public String toString() {
		return vpId + "/" + id;
	}
}
