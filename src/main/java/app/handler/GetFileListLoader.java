/*
 * A task that takes a project id and returns that project's file list, delegating to the shared
 * lookup with the caller's license holder.
 */
package app.handler;

import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.model.ProcessActionResultData;

public class GetFileListLoader extends TaskHandler<String, ProcessActionResultData[]> {

    public GetFileListLoader() {
        super(String.class);
    }

    @Override
    protected ProcessActionResultData[] handle(LicenseHolder session, String projectId) {
        return DiagramLookup.getInstance().getFileList(session, projectId);
    }
}
