package app.user;

import com.vp.vpserver.server.jsp.UserRightInfo;
import com.vp.vpserver.server.model.VPUser;

import java.util.ArrayList;
import java.util.List;

import app.command.EditionLicense;
import app.command.EditionLicenseDecoder;
import app.command.ProductLicense;
import app.command.StandardLicense;
import app.command.UserPermissions;

/**
 * A signed-in session of the server, held by {@link DiagramLookup} under its id (the session token
 * handed to the client). It carries the user it acts for, what the user may do and the state of the
 * client license it was opened with; the license fields start unlicensed and are set by the login
 * checks.
 */
public abstract class LicenseHolder
{
	private final long createdAt = System.currentTimeMillis();
	private volatile long lastAccess = createdAt;
	private int count;

	private String name;
	private transient VPUser user;
	private String userId;
	private int userInfoId;
	private String userName;
	private String email;
	private boolean admin;
	private boolean superUser;
	private int organizationId;

	private String clientType;
	private String ip;
	private String accessCode;
	private boolean active = true;
	private boolean locked;
	private boolean readOnly;
	private boolean visible = true;
	private boolean verified;
	private boolean secure;
	private int role;
	private short type;
	private String title;
	private String group;
	private String location;

	// license state, set from the client's license details at login
	private boolean valid;
	private boolean expired;
	private int status = -1;
	private int licenseType;
	private String serialNumber;
	private boolean disty;
	private boolean before141;
	private int edition;
	private String version;
	private String productVersion;
	private boolean teamworkEnabled = true;
	private boolean commitEnabled = true;
	private boolean viewerOnly;

	protected LicenseHolder()
	{
	}

	protected LicenseHolder(String userId, int userInfoId)
	{
		this.userId = userId;
		this.userInfoId = userInfoId;
	}

	/**
	 * @return the session's id, the token clients send back
	 */
	public abstract String getId();

	/**
	 * @return the id reported to a floating license server for this client: the session's id
	 */
	public String getClientId()
	{
		return getId();
	}

	/**
	 * @return the token that a client of this session puts in the addresses it builds: the
	 *         session's id (a random version 4 UUID), which the client holds from its login
	 */
	public String getUuid4()
	{
		return getId();
	}

	/**
	 * @return the login name the session was opened with
	 */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public VPUser getUser()
	{
		return user;
	}

	/**
	 * Sets the user the session acts for and takes over its ids, name, email and roles.
	 */
	public void setUser(VPUser user)
	{
		update(user);
	}

	/**
	 * Takes over a (reloaded) user's ids, name, email, roles and active state, so later changes of
	 * the account show in the session.
	 */
	public void update(VPUser user)
	{
		this.user = user;
		if (user != null)
		{
			this.userId = user.getTwId();
			this.userInfoId = user.getInfo().getUserInfoId();
			this.userName = user.getInfo().getName();
			this.email = user.getInfo().getEmail();
			this.admin = user.getAdminSystem();
			this.superUser = "Admin".equals(userName);
			this.active = user.getInfo().getActive();
		}
	}

	/**
	 * @return the TwId of the session's user
	 */
	public String getUserId()
	{
		return userId;
	}

	public int getUserInfoId()
	{
		return userInfoId;
	}

	/**
	 * @return the user's name, "Admin" for the built-in administrator
	 */
	public String getUserName()
	{
		return userName;
	}

	public String getEmail()
	{
		return email;
	}

	/**
	 * @return the user's name, or the email when the user has no name
	 */
	public String getDisplayName()
	{
		return userName != null && userName.length() > 0 ? userName : email;
	}

	/**
	 * @return "name &lt;email&gt;", or what of the two is known
	 */
	public String getFullName()
	{
		if (userName == null || userName.length() == 0)
		{
			return email;
		}
		return email == null ? userName : userName + " <" + email + ">";
	}

	/**
	 * @return whether the user is a system administrator
	 */
	public boolean isAdmin()
	{
		return admin;
	}

	/**
	 * @return whether the session is the built-in Admin account's
	 */
	public boolean isSuper()
	{
		return superUser;
	}

	/**
	 * @return whether the session acts for no user account
	 */
	public boolean isGuest()
	{
		return userId == null;
	}

	/**
	 * @return whether the user's account is gone or deactivated
	 */
	public boolean isDeleted()
	{
		return user != null && !user.getInfo().getActive();
	}

	public int getOrganizationId()
	{
		return organizationId;
	}

	void setOrganizationId(int organizationId)
	{
		this.organizationId = organizationId;
	}

	/**
	 * @return each right the user's permissions define, with whether it is granted
	 */
	public UserRightInfo[] getRightInfos()
	{
		if (user == null)
		{
			return new UserRightInfo[0];
		}
		UserPermissions permissions = new UserPermissions(user);
		return new UserRightInfo[] {
			new UserRightInfo("Create user", permissions.isCreateUser()),
			new UserRightInfo("Update user", permissions.isUpdateUser()),
			new UserRightInfo("Delete user", permissions.isDeleteUser()),
			new UserRightInfo("Create project", permissions.isCreateTwProject()),
			new UserRightInfo("Update project", permissions.isUpdateTwProject()),
			new UserRightInfo("Delete project", permissions.isDeleteTwProject())
		};
	}

	/**
	 * @return the rights granted to the user
	 */
	public UserRightInfo[] getRights()
	{
		List<UserRightInfo> granted = new ArrayList<UserRightInfo>();
		for (UserRightInfo info : getRightInfos())
		{
			if (info.isEnable())
			{
				granted.add(info);
			}
		}
		return granted.toArray(new UserRightInfo[granted.size()]);
	}

	/**
	 * @return the user's online license, or null when the user has none or its signature fails
	 */
	public ProductLicense getProductLicense()
	{
		return user == null ? null : ProductLicense.decode(email, user.getOnlineLicense());
	}

	/**
	 * @return the user's forms license, or null
	 */
	public EditionLicense getEditionLicense()
	{
		return user == null ? null : EditionLicense.decode(email, user.getFormsLicense());
	}

	/**
	 * @return the user's tabular license, or null
	 */
	public EditionLicenseDecoder getDecoder()
	{
		return user == null ? null : EditionLicenseDecoder.decodeEdition(email, user.getTabularLicense());
	}

	/**
	 * @return the user's infoart license, or null
	 */
	public StandardLicense getStandardLicense()
	{
		return user == null ? null : StandardLicense.decode(email, user.getInfoartLicense());
	}

	public String getClientType()
	{
		return clientType;
	}

	void setClientType(String clientType)
	{
		this.clientType = clientType;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	String getIp()
	{
		return ip;
	}

	public void setAccessCode(String accessCode)
	{
		this.accessCode = accessCode;
	}

	/**
	 * @return whether the session may be used: its user is active and it is not locked
	 */
	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * @return whether the session is active and not locked
	 */
	public boolean isEnabled()
	{
		return active && !locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setVerified(boolean verified)
	{
		this.verified = verified;
	}

	public boolean isSecure()
	{
		return secure;
	}

	public void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	/**
	 * @return the session's access level, as set by {@link #setRole(int)}
	 */
	public int getLevel()
	{
		return role;
	}

	public void setRole(int role)
	{
		this.role = role;
	}

	/**
	 * @return 1 for the administrator's sessions, whose requests go first, otherwise 0
	 */
	public int getPriority()
	{
		return superUser ? 1 : 0;
	}

	public short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		this.type = type;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	/**
	 * @return how many times the session was looked up since it was opened
	 */
	public int getCount()
	{
		return count;
	}

	/**
	 * Records a use of the session.
	 */
	void touch()
	{
		count++;
		lastAccess = System.currentTimeMillis();
	}

	long getLastAccess()
	{
		return lastAccess;
	}

	/**
	 * @return whether the client license is valid; false until a login check says so
	 */
	public boolean isValid()
	{
		return valid && !expired;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public void setExpired(boolean expired)
	{
		this.expired = expired;
	}

	/**
	 * -1 fine, 0 no decodable license, 1 expired, 2 floating license refused.
	 */
	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(int licenseType)
	{
		this.licenseType = licenseType;
	}

	/**
	 * @return whether a floating license (type 4) is held for this session
	 */
	public boolean isFloatingLicenseHeld()
	{
		return licenseType == 4 && valid && status == -1;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public void setDisty(boolean disty)
	{
		this.disty = disty;
	}

	public void setBefore141(boolean before141)
	{
		this.before141 = before141;
	}

	public int getEdition()
	{
		return edition;
	}

	public void setEdition(int edition)
	{
		this.edition = edition;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setProductVersion(String productVersion)
	{
		this.productVersion = productVersion;
	}

	public void setTeamworkEnabled(boolean teamworkEnabled)
	{
		this.teamworkEnabled = teamworkEnabled;
	}

	public boolean isCommitEnabled()
	{
		return commitEnabled;
	}

	public void setCommitEnabled(boolean commitEnabled)
	{
		this.commitEnabled = commitEnabled;
	}

	public void setViewerOnly(boolean viewerOnly)
	{
		this.viewerOnly = viewerOnly;
	}

	/**
	 * @return whether the session may only view, so web pages send it to the viewer page
	 */
	public boolean isRedirectRequired()
	{
		return viewerOnly;
	}
}
