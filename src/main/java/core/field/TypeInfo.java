package core.field;

/**
 * A type of a project file import. Only app.user.RemoteService names it.
 */
public class TypeInfo {
}
