package com.vp.vpserver.client.model.task;

import java.io.Serializable;

/**
 * A person to invite as a project member: name and e-mail.
 */
public class MemberLookupDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String email;

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
