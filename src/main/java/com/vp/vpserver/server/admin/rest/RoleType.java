package com.vp.vpserver.server.admin.rest;

/**
 * The role an admin REST call requires: any logged-in User, a Manager (admin or system admin) or
 * an Admin.
 */
public enum RoleType {
	User, Manager, Admin
}
