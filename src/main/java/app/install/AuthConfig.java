package app.install;

import java.util.List;

import org.hibernate.Transaction;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import com.vp.vpserver.server.model.VPServer;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

/**
 * The state of the server's database and its server settings row. ServerServlet marks the
 * database ready once it is configured and up to date, or failed when its start-up failed; until
 * it is ready and while it has failed, sign-in, organization lookup and the other database-bound
 * features stay off.
 */
public class AuthConfig {

	private static volatile boolean databaseReady;
	private static volatile boolean databaseFailed;

	private AuthConfig() {
	}

	public static void setDatabaseReady(boolean ready) {
		databaseReady = ready;
	}

	public static void setDatabaseFailed(boolean failed) {
		databaseFailed = failed;
	}

	/** Whether the database is configured and up to date. */
	public static boolean isDatabaseReady() {
		return databaseReady;
	}

	/**
	 * Whether the database-bound features are on: the database is ready and the rest of the
	 * start-up didn't fail.
	 */
	public static boolean isEnabled() {
		return databaseReady && !databaseFailed;
	}

	/**
	 * Whether a request's database session has to be closed when the request ends. Sessions exist
	 * once the database is ready, even if a later start-up step failed.
	 */
	public static boolean isSessionCleanupEnabled() {
		return databaseReady;
	}

	/**
	 * The server settings row (folders, mail server), made on first use. Within one database
	 * session every call returns the same object, so changes made to it are stored by
	 * saveServer.
	 * 
	 * @throws IllegalStateException when the database can't be read
	 */
	public static VPServer getServer() {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
			@SuppressWarnings("unchecked")
			List<VPServer> servers = session.createQuery("from " + VPServer.class.getName()).setMaxResults(1).list();
			if (!servers.isEmpty()) {
				return servers.get(0);
			}
			VPServer server = new VPServer();
			store(session, server);
			return server;
		} catch (PersistentException | RuntimeException e) {
			throw new IllegalStateException("Cannot read the server settings", e);
		}
	}

	/** Stores the changes made to the object getServer returned in this database session. */
	public static void saveServer() throws PersistentException {
		PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
		try {
			store(session, getServer());
		} catch (RuntimeException e) {
			throw new PersistentException(e);
		}
	}

	/** Saves the row, in a transaction of its own unless one is running. */
	private static void store(PersistentSession session, VPServer server) throws PersistentException {
		Transaction running = session.getHibernateSession().getTransaction();
		if (running != null && running.isActive()) {
			session.saveOrUpdate(server);
			return;
		}
		PersistentTransaction transaction = session.beginTransaction();
		try {
			session.saveOrUpdate(server);
			transaction.commit();
		} catch (PersistentException | RuntimeException e) {
			transaction.rollback();
			throw e;
		}
	}
}
