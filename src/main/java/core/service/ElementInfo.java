package core.service;

/**
 * An element found by id through the remote service. Only app.user.RemoteService names it.
 */
public class ElementInfo {
}
