/*
 * Replacement for the instance manager that manager.url names, the hosting service's control
 * plane that ProgressReporter tells of organization progress and account changes: it keeps each
 * report as sent and lists them on GET /stubs/manager/. See RecordingServlet.
 */
package stubs.manager;

import javax.servlet.annotation.WebServlet;

import stubs.RecordingServlet;

@WebServlet("/stubs/manager/*")
public class ManagerServlet extends RecordingServlet {

	public ManagerServlet() {
		super("manager");
	}
}
