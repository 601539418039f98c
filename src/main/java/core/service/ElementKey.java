package core.service;

/**
 * The key of an element in the remote service. Only app.user.RemoteService names it.
 */
public class ElementKey {
}
