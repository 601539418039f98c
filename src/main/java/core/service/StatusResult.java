package core.service;

/**
 * A status the remote service answers with. Only app.user.RemoteService names it.
 */
public class StatusResult {
}
