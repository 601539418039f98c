/*
 * Registers for servlet context start and stop and for install completion, but all three callbacks
 * have empty bodies and do no work.
 */
package app.workflow.blueprint;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import app.project.InstallListener;

public class WorkflowContextListener implements ServletContextListener, InstallListener {

	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
		
	}

	@Override
	public void contextInitialized(ServletContextEvent arg0) {

	}

    @Override
    public void installed() {
        // nothing to do
    }

}
