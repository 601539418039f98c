package platform.config;

/**
 * Whether the server runtime starts with the services of the loaded plugins or without them (an
 * embedded server does not load the plugins folder).
 */
public enum ServerConfigMode {
	WITH_PLUGINS,
	WITHOUT_PLUGINS
}
