package app.license;

import app.project.InstanceConfig;

import common.util.IdGenerator;

/**
 * Owns one ServerSettings, created in the constructor and never replaced.
 */
public class ServerInstance {
	
	// the server id of this repository
	private String serverId = IdGenerator.generate();
				
	// the server installation id of this repository
	private String installId = null;
	
	// the settings of this server instance
	private ServerSettings settings = null;
	
	/** The optional display name assigned to the end-point */
	private String displayName;
	
	/** The descriptive string associated with this end-point */
	private String description;
	
	/**
	 * Resolved from the current organization in InstanceConfig on each call, not from any field of
	 * this instance.
	 */
	public String getRepositoryFolder2() {
		return InstanceConfig.getCurrentOrganization().getRepositoryFolder();
	}

	/**
	 * 
	 * Creates a new instance of ServerInstance
	 */
	public ServerInstance() {
		installId = IdGenerator.generate();
		// Passes this object out during construction; ServerSettings only stores the reference.
		settings = new ServerSettings(this);
	}

	/** Returns the settings which apply to the server */
	public ServerSettings getSettings() {
		return settings;
	}
	
	/** Gets the ID of the server */
	public String getServerId() {
		return serverId;
	}

	/** Sets the ID of the server */
	public void setServerId(String id) {
		this.serverId = id;
	}

	/** Gets the installation ID of the server */
	public String getInstallId() {
		return installId;
	}
	
	/**
	 * Sets the optional, human readable description of the End-Point 
	 * @param description a String reflect the description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/** Gets the optional, human readable description associated with this instance */
	public String getDescription() {
		return description;
	}

	/** Sets the public name given to this instance */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** Gets the public display name of this instance */
	public String getDisplayName() {
		return displayName;
	}

}
