package app.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push gateway, the outside server that forwards the mobile app's push
 * notifications to the devices (see {@link PushNotifier}). It forwards nothing: it keeps each push
 * that is posted to it, prints it, and answers GET with the pushes received so far as a JSON array.
 * Start it with <code>java -cp target/classes app.push.PushGatewayStandIn [port]</code> (8190 by
 * default) and point the server at it with <code>-Dpush.gateway.url=http://127.0.0.1:8190/</code>.
 */
public class PushGatewayStandIn {

	private final HttpServer server;
	private final List<String> received = new CopyOnWriteArrayList<String>();

	private PushGatewayStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Starts the stand-in on the port (0: a free one). */
	public static PushGatewayStandIn start(int port) throws IOException {
		return new PushGatewayStandIn(port);
	}

	public static void main(String[] args) throws IOException {
		PushGatewayStandIn gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8190);
		System.out.println("Push gateway stand-in on http://127.0.0.1:" + gateway.getPort() + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The bodies of the pushes received so far, in order. */
	public List<String> received() {
		return received;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String answer;
		if ("POST".equals(exchange.getRequestMethod())) {
			String push = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(push);
			System.out.println("push: " + push);
			answer = "{}";
		} else {
			answer = "[" + String.join(",", received) + "]";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
