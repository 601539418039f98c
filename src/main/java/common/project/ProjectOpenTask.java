package common.project;

import common.error.LoadException;

/**
 * The opening of a project file into a controller, prepared by the controller and run by
 * {@link #execute()}.
 */
public interface ProjectOpenTask {

	/**
	 * Opens the project; the controller holds it afterwards.
	 * 
	 * @throws LoadException when the file can't be opened
	 */
	void execute() throws LoadException;
}
