package core.field;

/**
 * A field of a project file import. Only app.user.RemoteService names it.
 */
public class FieldInfo {
}
