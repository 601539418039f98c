package core.service;

/**
 * The template manager of the remote service. Only app.user.RemoteService names it.
 */
public class TemplateManager {
}
