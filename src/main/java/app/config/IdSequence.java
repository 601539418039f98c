package app.config;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import org.hibernate.QueryException;
import org.orm.PersistentException;
import org.orm.PersistentSession;

import core.log.Log2;

/**
 * Hands out the numeric ids that users, groups, projects and the scrum and story elements carry
 * beside their database keys (userInfoId, userGroupId, projectId, tagId, cardId, ...). One counter
 * serves all of them, so an id is never given twice to any of them; it starts above the largest id
 * already stored.
 * <p>
 * While enabled the counter is kept in memory after its first seeding; while disabled (an
 * organization being created or restored writes ids of its own) every id is computed from the
 * stored ids afresh. {@link #reset()} forgets the counter after stored ids changed underneath.
 */
public class IdSequence
{
	/** Entity and property of every id the sequence serves. */
	private static final String[][] ID_COLUMNS =
	{
		{"VPUserInfo", "userInfoId"},
		{"VPUserGroup", "userGroupId"},
		{"TWProject", "projectId"},
		{"UxTag", "tagId"},
		{"UxUserStory", "userStoryId"},
		{"ScCard", "cardId"},
		{"ScRelease", "releaseId"},
		{"ScTeam", "teamId"}
	};

	private static final IdSequence INSTANCE = new IdSequence();
	private static boolean enabled = true;

	/** The last id handed out, or 0 when the counter must be seeded from the database. */
	private int last;

	public static IdSequence getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Switches the in-memory counter on or off; either way the next id is seeded afresh.
	 */
	public static void setEnabled(boolean enabled)
	{
		synchronized (INSTANCE)
		{
			IdSequence.enabled = enabled;
			INSTANCE.last = 0;
		}
	}

	/**
	 * Forgets the counter, so the next id is seeded from the stored ids again.
	 */
	public static void reset()
	{
		synchronized (INSTANCE)
		{
			INSTANCE.last = 0;
		}
	}

	/**
	 * @return an id larger than every id stored or handed out before
	 */
	public synchronized int nextId()
	{
		if (!enabled || last == 0)
		{
			last = Math.max(last, largestStoredId());
		}
		return ++last;
	}

	private static int largestStoredId()
	{
		int max = 0;
		PersistentSession session;
		try
		{
			session = VPServerDesignPersistentManager.instance().getSession();
		}
		catch (PersistentException e)
		{
			throw new IllegalStateException("Cannot read stored ids", e);
		}
		for (String[] column : ID_COLUMNS)
		{
			try
			{
				Object value = session.createQuery("select max(" + column[1] + ") from com.vp.vpserver.server.model." + column[0]).uniqueResult();
				if (value instanceof Number)
				{
					max = Math.max(max, ((Number) value).intValue());
				}
			}
			catch (Exception e)
			{
				if (!(e instanceof QueryException) && !(e.getCause() instanceof QueryException))
				{
					throw new IllegalStateException("Cannot read stored ids", e);
				}
				// an entity without mapping holds no ids yet
				Log2.debug(e);
			}
		}
		return max;
	}
}
