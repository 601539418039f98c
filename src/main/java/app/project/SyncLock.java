package app.project;

/**
 * Empty final class whose instance serves as the monitor in DiagramPublishHelper.
 */
final class SyncLock {

}
