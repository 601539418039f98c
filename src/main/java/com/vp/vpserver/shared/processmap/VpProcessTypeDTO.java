/*
 * Carries one process type as a plain bean of seven strings with no logic. VpUploadProcessTypeDTO
 * extends it to add the Base64 definition file, so any field added here also travels with uploads.
 */
package com.vp.vpserver.shared.processmap;

/**
 * A process type: its id, name, description, kind and sub kind, source, and the TW id of the
 * project that authored it.
 */
public class VpProcessTypeDTO {

	/**
	 * A string id, unlike the int id of PmProcessMapDTO. VpProcessDTO points to a type through its
	 * processTypeId string.
	 */
	private String id;
	private String name;
	private String description;
	private String kind;
	private String subKind;
	private String source;
	/**
	 * A TW id string, as in VpProcessDTO.projectId, not an int project id.
	 */
	private String authorProjectId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getSubKind() {
		return subKind;
	}

	public void setSubKind(String subKind) {
		this.subKind = subKind;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getAuthorProjectId() {
		return authorProjectId;
	}

	public void setAuthorProjectId(String authorProjectId) {
		this.authorProjectId = authorProjectId;
	}
}
