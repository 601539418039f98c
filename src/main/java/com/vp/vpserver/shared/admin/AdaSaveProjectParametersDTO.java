package com.vp.vpserver.shared.admin;

import java.util.List;

/**
 * The settings saved for a project or branch: its display name, its members (user info ids), its
 * groups (group ids), its watchers (null to leave them as they are), the features on, and the SelriTia
 * viewers (users and groups; null to leave them as they are).
 */
public class AdaSaveProjectParametersDTO {

	private String displayName;
	private List<Integer> members;
	private List<Integer> groups;
	private List<Integer> watchers;
	private boolean tasifier;
	private boolean ueXceler;
	private boolean selriTia;
	private boolean bulkShare;
	private List<Integer> viewerUsers;
	private List<Integer> viewerGroups;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public List<Integer> getMembers() {
		return members;
	}

	public void setMembers(List<Integer> members) {
		this.members = members;
	}

	public List<Integer> getGroups() {
		return groups;
	}

	public void setGroups(List<Integer> groups) {
		this.groups = groups;
	}

	public List<Integer> getWatchers() {
		return watchers;
	}

	public void setWatchers(List<Integer> watchers) {
		this.watchers = watchers;
	}

	public boolean isTasifier() {
		return tasifier;
	}

	public void setTasifier(boolean tasifier) {
		this.tasifier = tasifier;
	}

	public boolean isUeXceler() {
		return ueXceler;
	}

	public void setUeXceler(boolean ueXceler) {
		this.ueXceler = ueXceler;
	}

	public boolean isSelriTia() {
		return selriTia;
	}

	public void setSelriTia(boolean selriTia) {
		this.selriTia = selriTia;
	}

	public boolean isBulkShare() {
		return bulkShare;
	}

	public void setBulkShare(boolean bulkShare) {
		this.bulkShare = bulkShare;
	}

	public List<Integer> getViewerUsers() {
		return viewerUsers;
	}

	public void setViewerUsers(List<Integer> viewerUsers) {
		this.viewerUsers = viewerUsers;
	}

	public List<Integer> getViewerGroups() {
		return viewerGroups;
	}

	public void setViewerGroups(List<Integer> viewerGroups) {
		this.viewerGroups = viewerGroups;
	}
}
