package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaDiagramResultData;
import com.vp.selritia.model.TWKSelriTiaOpenDiagramRequestData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import org.orm.PersistentException;

import app.project.ProjectLoader;
import app.repository.ProjectHandle;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.model.ModelFile;
import core.protocol.ProjectFileResult;

/**
 * Opens a diagram as it stood in an earlier revision of its project (the latest for revision 0),
 * read once as a member of the project reads it: the answer is that of OpenDiagram.
 */
public class OpenOldRevisionDiagramHandler extends OpenDiagramHandler {

	public OpenOldRevisionDiagramHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context);
	}

	@Override
	protected ModelFile readModel(SelriTiaServerRefreshHash serverHash, ProjectHandle project,
			TWKSelriTiaOpenDiagramRequestData requestData, TWKSelriTiaDiagramResultData data) throws PersistentException {
		int revision = requestData.getRevision() > 0 ? requestData.getRevision() : project.getLatestRevision();
		data.setRevision(revision);
		ProjectFileResult file = DiagramLookup.getInstance().getProjectFileResult(
				ProjectLoader.resolveUserForProject(project.getId(), project.getBranch() != null), project.getId(), revision);
		if (file == null) {
			return null;
		}
		try {
			return file.getFile() == null ? null : ModelFile.open(file.getFile(), true, false);
		} finally {
			file.release();
		}
	}
}
