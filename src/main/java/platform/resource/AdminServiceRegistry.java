package platform.resource;

/**
 * The extension point of administration services: a plugin class implementing it is loaded by
 * PluginManager and run by the server runtime like any other plugin service.
 */
public interface AdminServiceRegistry {
}
