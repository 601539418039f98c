/*
 * Lists a model's files relative to a base version, passing the project id, model id and base
 * version straight to the shared lookup.
 */
package app.handler;

import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.model.ProcessActionResultData;

public class ListFilesByVersionLoader extends TaskHandler<String[], ProcessActionResultData[]> {

    public ListFilesByVersionLoader() {
        super(String[].class);
    }

    @Override
    protected ProcessActionResultData[] handle(LicenseHolder session, String[] p) {
        // The order is fixed: project id, model id, base version. A shorter array throws.
        String projectId = p[0];
        String modelId = p[1];
        String baseVersion = p[2];
        return DiagramLookup.getInstance().listFilesByVersion(session, projectId, modelId, baseVersion);
    }
}
