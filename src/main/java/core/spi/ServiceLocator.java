package core.spi;

import core.impl.DefaultService;

/**
 * Holds the service that diagram controllers use; none until one is set.
 */
public class ServiceLocator {

	private static volatile DefaultService service;

	/** @return the service, or null when none was set */
	public static DefaultService getService() {
		return service;
	}

	public static void setService(DefaultService service) {
		ServiceLocator.service = service;
	}
}
