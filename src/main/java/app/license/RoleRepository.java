package app.license;

/** Definition of a repository holding project access rights */
public interface RoleRepository {
    
	/** Gets an array of all the available access roles */
    public AccessRole[] getRoles();
    
	/** Enables or disables an access role identified by name */
    public void setRoleEnabled(String roleName, boolean enable);
    
	/** Indicates whether the repository has a role of the given name */
    public boolean hasRole(String name);
}
