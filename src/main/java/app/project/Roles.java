/*
 * Holds four role names as string constants for use wherever roles are named.
 */
package app.project;

public interface Roles {
	public static final String ADMINISTRATOR_ROLE = "Administrator";
	public static final String PROJECT_CONTROLLER_ROLE = "Project Controller";
	public static final String USER_ROLE = "User";
	public static final String OTHER_ROLE = "Other";
}
