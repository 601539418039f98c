package app.license;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import common.project.ProjectDescriptor;
import common.security.UserKeyDeriver;

/**
 * Settings of one ServerInstance. Only release year and admin name changes notify listeners.
 */
public class ServerSettings {

	/** Constant indicating the "none" state */
	public static final int STATE_NONE   = 0;

	/** Constant indicating the "active" state */
	public static final int STATE_ACTIVE = 1;

	// the release year of the server
	private String releaseYear = "1999";

	// the display name to use for the administrator account
	private String adminName = UserKeyDeriver.deriveKey("Administrator", "Administrator");

	// a reference to the server instance we belong to
	private ServerInstance server = null;

	// the property change support instance
	private PropertyChangeSupport changeSupport = null;

	// the license restriction on number of users
	private int userLimit = 0;

	// the list of projects
	private ProjectDescriptor[] projects = null;

	/** The change event which is fired if the release year of the server changes */
	public static final String PROPERTY_RELEASE_YEAR = "0ptn";

	/** The change event which is fired if the display name of the server changes */
	public static final String PROPERTY_ADMIN_NAME = "1ampsd";

	/** Name of a further change event */
	public static final String PROPERTY_EXTRA = "2dfpjd";

	/** The default administrator name */
	public static final String DEFAULT_ADMIN_NAME = "Administrator";

	/**
	* Returns a reference to the server instance which contains
	* these settings.
	* 
	* @return a ServerInstance
	*/
	public ServerInstance getServer() {
		return server;
	}

	/**
	* Adds a change listener to receive change events whenever a property changes.
	* 
	* @param listener a PropertyChangeListener object to receive change events
	*/
	public void addSettingsListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	/**
	* Removes a change listener.
	* 
	* @param listener a PropertyChangeListener object to remove
	*/
	public void removeSettingsListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}
	
	/**
	* Creates a new ServerSettings instance owned by the given
	* ServerInstance.
	* 
	* @param server the ServerInstance which will own these
	*				settings
	*/
	public ServerSettings(ServerInstance server) {
		// Listeners can be added only once this exists. It is created in the constructor, before
		// any setter can fire.
		changeSupport = new PropertyChangeSupport(this);
		this.server = server;
	}

	/**
	* Gets the absolute path to the projects folder.
	* 
	* @return a String denoting the canonical (or, failing that, absolute)
	* 		  path of the "Projects" folder in the repository folder
	*/
	public String getProjectsFolder() {

		// get the repository folder
		StringBuffer buf = new StringBuffer(server.getRepositoryFolder2());
		// java.io.File accepts '/' as a separator on every platform, so this also works on
		// Windows.
		buf.append('/');
		buf.append("Projects");
		String folder = buf.toString();
		
		// convert to canonical notation
		File file = new File(folder);
		try {
			// The canonical form resolves ".." and links. If that throws, the absolute path is
			// used, which keeps such segments as they are.
			folder = file.getCanonicalPath();
		} catch (Throwable t) {
			folder = file.getAbsolutePath();
		}
		
		// done, return the folder
		return folder;

	}
	
	/**
	 * Gets the release year of the server.
	 * 
	 * @return a String designating the year
	 */
	public String getReleaseYear() {
		return releaseYear;
	}

	/**
	 * Sets the release year for this server. Fires a <NOCODE>PROPERTY_RELEASE_YEAR</NOCODE> event 
	 * if the command causes a change in state.
	 * 
	 * @param year a String containing the year of the release
	 */
	public void setReleaseYear(String year) {
		// This comparison is null-safe. Setting the same value, or null over null, fires no event.
		boolean changed = (year == null ? (releaseYear != null) : !year.equals(releaseYear)); 
		if(changed) {
			String prev = releaseYear;
			releaseYear = year;
			changeSupport.firePropertyChange(PROPERTY_RELEASE_YEAR, prev, releaseYear);
		}
	}

	/**
	 * Gets the display name of the administrator account.
	 * 
	 * @return a String holding the display name
	 */
	public String getAdminName() {
		return adminName;
	}

	/**
	 * Sets the display name for the administrator account, and fires a
	 * <NOCODE>PROPERTY_ADMIN_NAME</NOCODE> event if the command causes a change
	 * in state.
	 * 
	 * @param name a String specifying the new name
	 */
	public void setAdminName(String name) {
		boolean changed = (name == null ? (adminName != null) : !name.equals(adminName));
		// Same rule as setReleaseYear: an event is fired only on a real change, with the old and
		// new names.
		if(changed) {
			String prev = adminName;
			adminName = name;
			changeSupport.firePropertyChange(PROPERTY_ADMIN_NAME, prev, adminName);
		}
	}
	/** Gets the user limit set for this server */
	public int getUserLimit() {
		return userLimit;
	}

	/**
	 * Sets the limit on the number of users
	 * @param numUsers an int specifing the user limit
	 */
	public void setUserLimit(int numUsers) {
		// Unlike the year and name setters, this fires no change event.
		userLimit = numUsers;
	}
	
	/** Returns the list of projects */
	public ProjectDescriptor[] getProjects() {
		return projects;
	}

	/**
	 * Sets the list of projects at this server
	 * @param projects the list of projects
	 */
	public void setProjects(ProjectDescriptor[] projects) {
		// The array is stored as given, so later changes the caller makes to it show through
		// getProjects.
		this.projects = projects;
	}
	
}
