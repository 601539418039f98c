package core.field;

/**
 * A filter of a project file import. Only app.user.RemoteService names it.
 */
public class FilterInfo {
}
