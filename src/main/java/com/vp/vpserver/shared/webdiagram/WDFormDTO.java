package com.vp.vpserver.shared.webdiagram;

/**
 * A form opened for filling in: the organization, the form uuid, the URLs to submit the form and
 * upload attachments to, the form name, project id and content, the edition it was made with, and
 * the submission counts (the total, those from this IP address, and the limit per IP address, -1
 * for none).
 */
public class WDFormDTO {

	private int orgId;
	private String formUuid;
	private String submitUrl;
	private String attachmentUrl;
	private String name;
	private int projectId;
	private String content;
	private String edition;
	private int submitCount;
	private int submitCountByIp;
	private int maxResponseCountByIp;

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getFormUuid() {
		return formUuid;
	}

	public void setFormUuid(String formUuid) {
		this.formUuid = formUuid;
	}

	public String getSubmitUrl() {
		return submitUrl;
	}

	public void setSubmitUrl(String submitUrl) {
		this.submitUrl = submitUrl;
	}

	public String getAttachmentUrl() {
		return attachmentUrl;
	}

	public void setAttachmentUrl(String attachmentUrl) {
		this.attachmentUrl = attachmentUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public int getSubmitCount() {
		return submitCount;
	}

	public void setSubmitCount(int submitCount) {
		this.submitCount = submitCount;
	}

	public int getSubmitCountByIp() {
		return submitCountByIp;
	}

	public void setSubmitCountByIp(int submitCountByIp) {
		this.submitCountByIp = submitCountByIp;
	}

	public int getMaxResponseCountByIp() {
		return maxResponseCountByIp;
	}

	public void setMaxResponseCountByIp(int maxResponseCountByIp) {
		this.maxResponseCountByIp = maxResponseCountByIp;
	}
}
