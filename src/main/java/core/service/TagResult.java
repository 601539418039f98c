package core.service;

/**
 * A tag the remote service answers with. Only app.user.RemoteService names it.
 */
public class TagResult {
}
