package core.service;

/**
 * The options a project reference is asked with. Only app.user.RemoteService names it.
 */
public class ProjectOptions {
}
