package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A use case of a project (twProjectId is the project's TwId) with the model ids of its primary
 * actors.
 */
public class UxUseCase {

	private int Id;
	private String twProjectId;
	private int orgId;
	private Set<String> ORM_PrimaryActorModels = new HashSet<String>();

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getTwProjectId() {
		return twProjectId;
	}

	public void setTwProjectId(String value) {
		this.twProjectId = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	private Set<String> getORM_PrimaryActorModels() {
		return ORM_PrimaryActorModels;
	}

	private void setORM_PrimaryActorModels(Set<String> value) {
		this.ORM_PrimaryActorModels = value;
	}
}
