/*
 * Public class in app.user with no members and no behavior.
 */
package app.user;

public class Placeholder {
}
