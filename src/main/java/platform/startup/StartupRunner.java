package platform.startup;

import java.util.HashSet;
import java.util.Set;

import core.log.Log2;
import platform.debug.DebugModeSetter;
import platform.runtime.ServerRuntime;

/**
 * Runs the start-up steps of the server's services: in a phase, every service of the running
 * server that is a Runnable is run once, in start order. Each phase runs once; a failing step is
 * logged and the others still run.
 */
public class StartupRunner {

	private static final StartupRunner INSTANCE = new StartupRunner();

	private final Set<Integer> phasesRun = new HashSet<Integer>();

	private StartupRunner() {
	}

	public static StartupRunner getInstance() {
		return INSTANCE;
	}

	public synchronized void run(int phase) {
		if (!phasesRun.add(phase)) {
			return;
		}
		for (Object service : ServerRuntime.getInstance().getServices()) {
			if (service instanceof Runnable) {
				if (DebugModeSetter.isDebugMode()) {
					Log2.info("Start-up phase " + phase + ": " + service.getClass().getName());
				}
				try {
					((Runnable) service).run();
				} catch (RuntimeException e) {
					Log2.error(e);
				}
			}
		}
	}
}
