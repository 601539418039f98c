/*
 * Lists the diagram files of one model in a project, delegating to the shared lookup with the
 * caller's session.
 */
package app.handler;

import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.model.ProcessActionResultData;

public class ListDiagramFilesLoader extends TaskHandler<String[], ProcessActionResultData[]> {

    public ListDiagramFilesLoader() {
        super(String[].class);
    }

    @Override
    protected ProcessActionResultData[] handle(LicenseHolder session, String[] p) {
        // Expects at least two elements: project id, then model id.
        String projectId = p[0];
        String modelId = p[1];
        return DiagramLookup.getInstance().listDiagramFiles(session, projectId, modelId);
    }
}
