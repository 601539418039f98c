package app.command;

import common.util.IdGenerator;

import app.user.LicenseHolder;

/**
 * A session of one user: a client's login, or a session the server opens to act as a user on its
 * own (internal), which is never handed to a client.
 */
public class ClientSession extends LicenseHolder
{
	private final String id = IdGenerator.generate();
	private final boolean internal;

	/**
	 * @param userId the user's TwId
	 * @param userInfoId the user's info id
	 * @param internal whether the server opens the session to act as the user itself
	 */
	public ClientSession(String userId, int userInfoId, boolean internal)
	{
		super(userId, userInfoId);
		this.internal = internal;
	}

	@Override
	public String getId()
	{
		return id;
	}

	/**
	 * @return whether the server opened the session to act as the user itself
	 */
	public boolean isInternal()
	{
		return internal;
	}
}
