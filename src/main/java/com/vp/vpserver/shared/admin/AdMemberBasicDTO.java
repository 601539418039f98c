/*
 * Carries one row of a member or group list as plain fields, each with a getter and a setter and
 * no logic. A single class holds both kinds, and the group flag tells them apart. Nothing here
 * clears the fields of the other kind, so they keep their defaults or whatever was set. The
 * license data repeats one pattern five times: an edition string, an expired flag, an evaluation
 * flag and an end date. Primitive fields start at false or 0, and boxed and string fields start at
 * null.
 */
package com.vp.vpserver.shared.admin;

/**
 * A member or group as the member lists show it. A member has its user info id, e-mail, whether it is
 * active, its last login (milliseconds, null for none), whether it comes from LDAP and its licenses
 * (desktop product and edition, online, forms, tabular and infoart editions, each with whether it is
 * expired or an evaluation and its end date in milliseconds). A group has its id, name and member
 * count.
 */
public class AdMemberBasicDTO {

	/**
	 * A primitive int, so an unset id reads as 0.
	 */
	private int id;
	private String name;
	private String email;
	/**
	 * Nothing links this flag to the other fields: setting it to true does not clear email,
	 * lastLogin or the license fields.
	 */
	private boolean group;
	private boolean active;
	/**
	 * Boxed, so it can hold null, unlike the license end dates, which are primitive longs.
	 */
	private Long lastLogin;
	private boolean ldap;
	/**
	 * A boxed Integer that stays null until set, so "no count" and a count of 0 can be told apart.
	 */
	private Integer memberCount;
	private String product;
	private String edition;
	/**
	 * The expired and eval flags are stored as given. The class does not compare licenseEndDate
	 * with the current time, so a past end date with expired false is kept as is.
	 */
	private boolean expired;
	private boolean eval;
	/**
	 * A primitive long, so an unset end date and an end date of 0 read the same.
	 */
	private long licenseEndDate;
	/**
	 * The online, forms, tabular and infoart blocks each repeat the edition, expired, eval and
	 * end-date fields under their own prefix. Only the desktop block also has a product field.
	 */
	private String onlineEdition;
	private boolean onlineExpired;
	private boolean onlineEval;
	private long onlineLicenseEndDate;
	private String formsEdition;
	private boolean formsExpired;
	private boolean formsEval;
	private long formsLicenseEndDate;
	private String tabularEdition;
	private boolean tabularExpired;
	private boolean tabularEval;
	private long tabularLicenseEndDate;
	private String infoartEdition;
	private boolean infoartExpired;
	private boolean infoartEval;
	private long infoartLicenseEndDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * An is-getter on a primitive boolean makes JavaBeans report this property as group, not
	 * isGroup.
	 */
	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns the boxed value, so unboxing a null result into a long throws NullPointerException.
	 */
	public Long getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Long lastLogin) {
		this.lastLogin = lastLogin;
	}

	public boolean isLdap() {
		return ldap;
	}

	public void setLdap(boolean ldap) {
		this.ldap = ldap;
	}

	public Integer getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(Integer memberCount) {
		this.memberCount = memberCount;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isEval() {
		return eval;
	}

	public void setEval(boolean eval) {
		this.eval = eval;
	}

	public long getLicenseEndDate() {
		return licenseEndDate;
	}

	public void setLicenseEndDate(long licenseEndDate) {
		this.licenseEndDate = licenseEndDate;
	}

	public String getOnlineEdition() {
		return onlineEdition;
	}

	public void setOnlineEdition(String onlineEdition) {
		this.onlineEdition = onlineEdition;
	}

	public boolean isOnlineExpired() {
		return onlineExpired;
	}

	public void setOnlineExpired(boolean onlineExpired) {
		this.onlineExpired = onlineExpired;
	}

	public boolean isOnlineEval() {
		return onlineEval;
	}

	public void setOnlineEval(boolean onlineEval) {
		this.onlineEval = onlineEval;
	}

	public long getOnlineLicenseEndDate() {
		return onlineLicenseEndDate;
	}

	public void setOnlineLicenseEndDate(long onlineLicenseEndDate) {
		this.onlineLicenseEndDate = onlineLicenseEndDate;
	}

	public String getFormsEdition() {
		return formsEdition;
	}

	public void setFormsEdition(String formsEdition) {
		this.formsEdition = formsEdition;
	}

	public boolean isFormsExpired() {
		return formsExpired;
	}

	public void setFormsExpired(boolean formsExpired) {
		this.formsExpired = formsExpired;
	}

	public boolean isFormsEval() {
		return formsEval;
	}

	public void setFormsEval(boolean formsEval) {
		this.formsEval = formsEval;
	}

	public long getFormsLicenseEndDate() {
		return formsLicenseEndDate;
	}

	public void setFormsLicenseEndDate(long formsLicenseEndDate) {
		this.formsLicenseEndDate = formsLicenseEndDate;
	}

	public String getTabularEdition() {
		return tabularEdition;
	}

	public void setTabularEdition(String tabularEdition) {
		this.tabularEdition = tabularEdition;
	}

	public boolean isTabularExpired() {
		return tabularExpired;
	}

	public void setTabularExpired(boolean tabularExpired) {
		this.tabularExpired = tabularExpired;
	}

	public boolean isTabularEval() {
		return tabularEval;
	}

	public void setTabularEval(boolean tabularEval) {
		this.tabularEval = tabularEval;
	}

	public long getTabularLicenseEndDate() {
		return tabularLicenseEndDate;
	}

	public void setTabularLicenseEndDate(long tabularLicenseEndDate) {
		this.tabularLicenseEndDate = tabularLicenseEndDate;
	}

	public String getInfoartEdition() {
		return infoartEdition;
	}

	public void setInfoartEdition(String infoartEdition) {
		this.infoartEdition = infoartEdition;
	}

	public boolean isInfoartExpired() {
		return infoartExpired;
	}

	public void setInfoartExpired(boolean infoartExpired) {
		this.infoartExpired = infoartExpired;
	}

	public boolean isInfoartEval() {
		return infoartEval;
	}

	public void setInfoartEval(boolean infoartEval) {
		this.infoartEval = infoartEval;
	}

	/**
	 * Like every getter here it returns the stored field unchanged, with nothing computed from
	 * other fields.
	 */
	public long getInfoartLicenseEndDate() {
		return infoartLicenseEndDate;
	}

	public void setInfoartLicenseEndDate(long infoartLicenseEndDate) {
		this.infoartLicenseEndDate = infoartLicenseEndDate;
	}
}
