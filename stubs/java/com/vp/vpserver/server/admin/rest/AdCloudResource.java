/*
 * Stand-in for the cloud part of the admin REST resources, as far as this project uses it: the
 * real class gets an authorization token from the vendor's customer-service server, with which
 * the pricing page asks that server about a customer's subscriptions. That server and its
 * credentials are outside this project, so this stand-in gets no token: every request fails with
 * an IOException, which its callers catch and log (the pricing page then says the subscription is
 * not recurring).
 */
package com.vp.vpserver.server.admin.rest;

import java.io.IOException;

import org.orm.PersistentException;

public class AdCloudResource {

	/**
	 * A bearer token for the vendor's customer-service server.
	 *
	 * @throws IOException always: the customer-service server can't be reached from here
	 * @throws PersistentException when the stored settings can't be read (not in this stand-in)
	 */
	public String getCsAuthorizationTokenImpl() throws PersistentException, IOException {
		throw new IOException("The vendor's customer-service server is not available.");
	}
}
