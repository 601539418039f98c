/*
 * Creates daemon threads at normal priority, each logging its uncaught exceptions, in the security
 * manager's thread group or else in the creating thread's group.
 */
package app.project;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

	static final AtomicInteger poolNumber = new AtomicInteger(1);
    final ThreadGroup group;
    final AtomicInteger threadNumber = new AtomicInteger(1);
    final String namePrefix;

    public NamedThreadFactory() {
        SecurityManager s = System.getSecurityManager();
        group = (s != null)? s.getThreadGroup() :
                             Thread.currentThread().getThreadGroup();
        // N in pool-N-thread-M comes from a counter shared by all factories and M from a
        // per-factory counter, so the second factory's third thread is named pool-2-thread-3.
        namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";
    }

    @Override
    public Thread newThread(Runnable r) {
        // A stack size of 0 lets the JVM choose its default.
        Thread t = new Thread(group, r,
                              namePrefix + threadNumber.getAndIncrement(),
                              0);
        //Setup daemon thread
        if (!t.isDaemon())
            t.setDaemon(true);
        //Normal priority
        if (t.getPriority() != Thread.NORM_PRIORITY)
            t.setPriority(Thread.NORM_PRIORITY);
        //Log exceptions
        t.setUncaughtExceptionHandler(new LoggingExceptionHandler(this));
        return t;
    }
}
