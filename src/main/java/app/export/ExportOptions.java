package app.export;

/**
 * What a {@link ProjectExporter} exports of the current organization and how.
 */
public class ExportOptions {

	private final boolean compress;
	private final String[] projectIds;
	private final boolean overwrite;
	private final boolean contentRepository;

	/**
	 * @param webRoot the folder of the web application; the projects are found without it
	 * @param compress whether the projects go into one ZIP file rather than a folder
	 * @param projectIds the ids of the projects to export; null for all
	 * @param overwrite whether an earlier export is replaced rather than added to
	 * @param contentRepository whether the content repository's data is exported too
	 */
	public ExportOptions(String webRoot, boolean compress, String[] projectIds, boolean overwrite, boolean contentRepository) {
		this.compress = compress;
		this.projectIds = projectIds;
		this.overwrite = overwrite;
		this.contentRepository = contentRepository;
	}

	public boolean isCompress() {
		return compress;
	}

	public String[] getProjectIds() {
		return projectIds;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public boolean isContentRepository() {
		return contentRepository;
	}
}
