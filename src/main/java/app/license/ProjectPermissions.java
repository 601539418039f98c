package app.license;

/** Names of project access rights. */
public class ProjectPermissions {

	/** Constant denoting the right to update a project */	
	public static final String UPDATE_PROJECT = "Update project";
	/** Constant denoting the right to read a project */
	public static final String READ_PROJECT = "Read project";
	
}
