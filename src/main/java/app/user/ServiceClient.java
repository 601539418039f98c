package app.user;

/**
 * A client of a remote server, whose calls fail with {@link RemoteException}.
 */
public interface ServiceClient {
}
