package core.model;

/**
 * A model entry read and written through the remote service. Only app.user.RemoteService names it.
 */
public class ModelEntry {
}
