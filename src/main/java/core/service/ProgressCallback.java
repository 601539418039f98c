package core.service;

/**
 * Told of the progress of a long remote operation. Only app.user.RemoteService names it.
 */
public interface ProgressCallback {
}
