package core.field;

/**
 * The options of a project file import. Only app.user.RemoteService names it.
 */
public class OptionInfo {
}
