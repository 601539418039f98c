package app.notify;

/** Completed future purge task. Needs to be purged 3 seconds later. */
class PurgeTask implements Runnable {
    
    final int userInfoId;
    final NotifyTask task;
    
    PurgeTask(NotifyTask task, int userInfoId) {
        this.task = task;
        this.userInfoId = userInfoId;
    }

    @Override
    public void run() {
        // Drops every finished future of this user, not only this task's future.
        task.scheduler.purgeDone(userInfoId);
    }
}
