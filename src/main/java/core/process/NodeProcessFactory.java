package core.process;

/**
 * Creates the external processes the server runs, such as the node content repository.
 */
public class NodeProcessFactory {

	private static final NodeProcessFactory INSTANCE = new NodeProcessFactory();

	private NodeProcessFactory() {
	}

	public static NodeProcessFactory getInstance() {
		return INSTANCE;
	}

	/** A process with no command yet; set it with {@link ExternalProcess#setCommand(String[])}. */
	public ExternalProcess createProcess() {
		return new ExternalProcess();
	}

	/**
	 * A process for the command.
	 *
	 * @param environment NAME=VALUE entries set on top of the server's own environment, or null
	 * @param directory the working directory, or null for the server's
	 */
	public ExternalProcess create(String[] command, String[] environment, String directory) {
		return new ExternalProcess(command, environment, directory);
	}
}
