package core.field;

/**
 * A column of a project file import. Only app.user.RemoteService names it.
 */
public class ColumnInfo {
}
