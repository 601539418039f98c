/*
 * Stand-in for the ORM runtime's transaction: a Hibernate 5 transaction whose commit and
 * rollback report failures as PersistentException.
 */
package org.orm;

import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;

public class PersistentTransaction {

	private final Transaction transaction;

	PersistentTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public void commit() throws PersistentException {
		try {
			transaction.commit();
		} catch (RuntimeException e) {
			throw new PersistentException(e);
		}
	}

	public void rollback() throws PersistentException {
		try {
			transaction.rollback();
		} catch (RuntimeException e) {
			throw new PersistentException(e);
		}
	}

	public TransactionStatus getStatus() {
		return transaction.getStatus();
	}
}
