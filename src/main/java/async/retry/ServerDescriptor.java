package async.retry;

/**
 * A server that an asynchronous request goes to, as its execution info keeps it; see
 * {@link ServerInfo}.
 */
public interface ServerDescriptor
{
}
