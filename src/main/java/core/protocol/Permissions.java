package core.protocol;

/**
 * The permissions of a member of a project, a user or a group: the entries it has and which of
 * them are granted.
 */
abstract class Permissions {

	private PermissionEntry[] permissions = new PermissionEntry[0];

	public PermissionEntry[] getPermissions() {
		return permissions;
	}

	public void setPermissions(PermissionEntry[] permissions) {
		this.permissions = permissions == null ? new PermissionEntry[0] : permissions;
	}

	/**
	 * Grants or withdraws the entry of that name; an entry not yet present is added.
	 */
	public void setPermission(String name, boolean granted) {
		for (PermissionEntry entry : permissions) {
			if (entry.getName().equals(name)) {
				entry.setGranted(granted);
				return;
			}
		}
		PermissionEntry entry = new PermissionEntry(name);
		entry.setGranted(granted);
		PermissionEntry[] more = new PermissionEntry[permissions.length + 1];
		System.arraycopy(permissions, 0, more, 0, permissions.length);
		more[permissions.length] = entry;
		permissions = more;
	}
}
