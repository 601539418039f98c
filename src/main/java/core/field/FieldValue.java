package core.field;

/**
 * A field value of a project file import. Only app.user.RemoteService names it.
 */
public class FieldValue {
}
