package app.session;

/**
 * The owner of the helpers that bring stored project and user records in line with what the
 * clients send (the membership listeners, the publisher viewer sync and the timed user tasks of
 * this package) and of the background session threads; the helpers keep it as their owner.
 */
final class ProjectSync {
}
