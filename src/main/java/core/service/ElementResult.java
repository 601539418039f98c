package core.service;

/**
 * An element looked up through the remote service. Only app.user.RemoteService names it.
 */
public class ElementResult {
}
