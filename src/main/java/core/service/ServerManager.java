package core.service;

/**
 * The server manager of the remote service. Only app.user.RemoteService names it.
 */
public class ServerManager {
}
