package app.uexceler;

import com.vp.vpserver.server.model.TWProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import common.util.IdGenerator;

/**
 * Imports the UeXceler (user stories) data of a project that comes with an imported project: the
 * exported UeXceler file is kept with the project's last revision, and the project gets its
 * UeXceler model id.
 */
public class UeXcelerImporter {

	/**
	 * @param projectTwId the id of the project
	 * @param uxcelerFile the exported UeXceler file (.vux)
	 * @param target where the project's revision keeps it
	 * @param replace whether a file already at target is replaced; otherwise it is kept
	 * @param project the project, which is saved by the caller
	 * @throws IOException when the file cannot be copied
	 */
	public void importFile(String projectTwId, File uxcelerFile, File target, boolean replace, TWProject project) throws IOException {
		if (replace || !target.exists()) {
			target.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(uxcelerFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (project.getUeXcelerVpId() == null) {
			project.setUeXcelerVpId(IdGenerator.generate());
		}
	}
}
