package core.service;

/**
 * The audit manager of the remote service. Only app.user.RemoteService names it.
 */
public class AuditManager {
}
