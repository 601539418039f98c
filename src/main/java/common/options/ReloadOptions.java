package common.options;

/**
 * How a project opened again is reloaded: whether everything is reloaded (not only what changed),
 * whether the user is asked first, and whether local changes are kept.
 */
public class ReloadOptions {

	private boolean reloadAll;
	private boolean promptUser = true;
	private boolean keepLocal = true;

	public boolean isReloadAll() {
		return reloadAll;
	}

	public void setReloadAll(boolean reloadAll) {
		this.reloadAll = reloadAll;
	}

	/** Whether the user is asked before reloading; true until set. */
	public boolean isPromptUser() {
		return promptUser;
	}

	public void setPromptUser(boolean promptUser) {
		this.promptUser = promptUser;
	}

	/** Whether local changes survive the reload; true until set. */
	public boolean isKeepLocal() {
		return keepLocal;
	}

	public void setKeepLocal(boolean keepLocal) {
		this.keepLocal = keepLocal;
	}
}
