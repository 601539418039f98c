package core.service;

/**
 * An application configuration made by the remote service. Only app.user.RemoteService names it.
 */
public class AppConfig {
}
