package com.vp.vpserver.client.model;

import java.io.Serializable;

/**
 * Base of the models that the web clients and the server exchange without tracking changes: the
 * server keeps them per request (see WebDevModelRegistry) only to find them again.
 */
public abstract class StatelessWebDevModel implements Serializable {

	private static final long serialVersionUID = 1L;
}
