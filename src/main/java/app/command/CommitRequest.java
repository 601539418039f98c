package app.command;

/**
 * A commit asked of the remote service. Only app.user.RemoteService names it.
 */
public class CommitRequest {
}
