package core.impl;

/**
 * The service that diagram controllers reach through core.spi.ServiceLocator when none other was
 * set.
 */
public class DefaultService {
}
