package core.service;

/**
 * The outcome of a key store look-up. Only app.user.RemoteService names it.
 */
public class KeyStoreResult {
}
