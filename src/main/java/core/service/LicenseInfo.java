package core.service;

/**
 * The licence state a commit answers with. Only app.user.RemoteService names it.
 */
public class LicenseInfo {
}
