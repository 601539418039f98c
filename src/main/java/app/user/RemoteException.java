package app.user;

/**
 * A failed call to a remote server. A retryable failure (a connection problem or a busy server)
 * may succeed when the call is made again later; others will not.
 */
public class RemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	private boolean retryable;

	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(Throwable cause) {
		super(cause);
	}

	/**
	 * @return the throwable itself when it is a RemoteException, otherwise a RemoteException (not
	 * retryable) caused by it
	 */
	public static RemoteException wrap(Throwable t) {
		if (t instanceof RemoteException) {
			return (RemoteException) t;
		}
		return new RemoteException(t);
	}

	public boolean isRetryable() {
		return retryable;
	}

	public void setRetryable(boolean retryable) {
		this.retryable = retryable;
	}
}
