package lib.modelfile;

/**
 * The root of a committed model: holds its project data, the serialized project element with
 * the revision information. A model or diff file hands one out, and a changed root is stored
 * back by the file's save or write.
 */
public class ModelRoot {

	private String projectData;

	/**
	 * The serialized project element; null when the file holds none.
	 */
	public String getProjectData() {
		return projectData;
	}

	public void setProjectData(String projectData) {
		this.projectData = projectData;
	}
}
