package app.command;

/**
 * A tag asked of the remote service. Only app.user.RemoteService names it.
 */
public class TagRequest {
}
