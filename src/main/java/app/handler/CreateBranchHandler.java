package app.handler;

import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.protocol.BranchRequest;
import core.protocol.BranchResponse;

/**
 * Creates a branch or tag of a project from the desktop client, as the remote service's
 * createBranch does (app.user.RemoteService): the request names the project or branch, the name,
 * the type (1 a tag) and the revision copied; the answer holds the error, or none.
 */
public class CreateBranchHandler extends TaskHandler<BranchRequest, BranchResponse> {

	public CreateBranchHandler() {
		super(BranchRequest.class);
	}

	@Override
	protected BranchResponse handle(LicenseHolder session, BranchRequest request) {
		if (request == null) {
			BranchResponse response = new BranchResponse();
			response.setError("No branch was asked for.");
			return response;
		}
		return DiagramLookup.getInstance().createBranch(session, request);
	}
}
