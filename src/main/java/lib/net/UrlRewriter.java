package lib.net;

import java.util.Properties;

/**
 * Rewrites a server address before the server calls it: a system property
 * vpserver.rewrite.&lt;host&gt; names the host to call instead (for example a floating licence
 * host reached through another name); without one, the address is kept.
 */
public class UrlRewriter {

	private static final UrlRewriter INSTANCE = new UrlRewriter(System.getProperties());

	private final Properties rules;

	UrlRewriter(Properties rules) {
		this.rules = rules;
	}

	public static UrlRewriter getInstance() {
		return INSTANCE;
	}

	/**
	 * @param scheme the address up to and including "://"
	 * @param rest the host, port and path that follow
	 */
	public String rewrite(String scheme, String rest) {
		int end = rest.indexOf('/');
		String hostAndPort = end < 0 ? rest : rest.substring(0, end);
		String host = hostAndPort.contains(":") ? hostAndPort.substring(0, hostAndPort.indexOf(':')) : hostAndPort;
		String target = rules.getProperty("vpserver.rewrite." + host);
		return target == null ? scheme + rest : scheme + target + rest.substring(host.length());
	}
}
