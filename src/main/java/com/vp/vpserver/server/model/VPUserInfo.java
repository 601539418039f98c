/*
 * Plain entity for one person, holding two integer ids, a name, an email, an active flag, a long
 * modification value and three string ids, each reached through a plain getter and setter.
 */
package com.vp.vpserver.server.model;

/**
 * A person: name, email and sign-in links. userInfoId is the id that the rest of the model
 * (tasks, comments, shares) refers to.
 */
public class VPUserInfo {

	/**
	 * Id is the entity's own key, while VPUserInfoDAO.loadByUserInfoId finds rows by userInfoId.
	 * The primitive fields read 0 or false until they are set, and the String fields read null.
	 */
	private int Id;
	private int userInfoId;
	private String name;
	private String email;
	private boolean active;
	private String vpId;
	private String baggageId;
	/**
	 * Stored as a raw long; nothing in the shown code fixes its unit.
	 */
	private long modifiedAt;
	private String googleId;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getUserInfoId() {
		return userInfoId;
	}

	public void setUserInfoId(int value) {
		this.userInfoId = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean value) {
		this.active = value;
	}

	public String getVpId() {
		return vpId;
	}

	public void setVpId(String value) {
		this.vpId = value;
	}

	public String getBaggageId() {
		return baggageId;
	}

	public void setBaggageId(String value) {
		this.baggageId = value;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long value) {
		this.modifiedAt = value;
	}

	public String getGoogleId() {
		return googleId;
	}

	public void setGoogleId(String value) {
		this.googleId = value;
	}
}
