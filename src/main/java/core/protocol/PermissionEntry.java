package core.protocol;

/**
 * One named permission of a project member ("Read project", "Update project") and whether it is
 * granted. A new entry is not granted.
 */
public class PermissionEntry {

	private final String name;
	private boolean granted;

	public PermissionEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isGranted() {
		return granted;
	}

	public void setGranted(boolean granted) {
		this.granted = granted;
	}
}
