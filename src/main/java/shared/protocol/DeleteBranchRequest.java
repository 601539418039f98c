package shared.protocol;

import java.io.Serializable;

/**
 * A request to delete a branch or tag of a project, naming it by its TW id.
 */
public class DeleteBranchRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String branchId;

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
}
