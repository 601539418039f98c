package app.project;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

/**
 * Util methods for manipulation transaction
 */
public class TransactionRunner {

	/**
	 * Run given function in a transaction
	 * 
	 * @param callback
	 *            the function to be ran
	 * @return the return value of the function
	 * @throws PersistentException
	 *             if the session or the transaction fails
	 */
	public static <T> T runInTransaction(TransactionCallback<T> callback) throws PersistentException {
		// Rolls back whenever commit was not reached, including when the callback or the commit
		// throws. The exception still propagates to the caller.
		boolean committed = false;
		PersistentTransaction tx = null;
		try {
			tx = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			T result = callback.call();
			tx.commit();
			committed = true;
			return result;
		} finally {
			if (!committed && tx != null) {
				tx.rollback();
			}
		}
	}
}
