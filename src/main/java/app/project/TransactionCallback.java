package app.project;

import org.orm.PersistentException;

/**
 * Functor for running in transaction
 */
public interface TransactionCallback<T> {

	/**
	 * The code to be transacted
	 * 
	 * @return the return object in the transaction
	 * @throws PersistentException
	 *             if the persistence operation fails
	 */
	T call() throws PersistentException;
}
