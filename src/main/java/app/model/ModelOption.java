package app.model;

/**
 * An option set on model entries through the remote service. Only app.user.RemoteService names it.
 */
public class ModelOption {
}
