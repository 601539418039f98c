/*
 * Runs a local HttpServer that reads and writes the DataInput/DataOutput format used by
 * AsyncRequest, then sends two XML reports through AsyncClient's shared instance. The handler
 * expects a fixed header string, the user and key, and then an action. For GetCommunicationToken
 * it hands out a token; for Execute it checks the hashed token and records the posted document.
 * The up flag sets the reply status to 202 or 503. While the flag is false, the second request
 * fails, is written to the persistence folder and is registered under its id. Once the flag is
 * true again, the retry thread delivers it and removes the file.
 */
package async.retry;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import core.util.FileHasher;
import lib.xml.XmlReader;

/** An XML document posted to a server on this machine; while the server is down it is kept and the retry thread sends it. */
class AsyncRequestTest {

	@TempDir
	Path folder;

	/** The documents that the server executed. */
	final List<String> executed = new CopyOnWriteArrayList<>();
	/**
	 * volatile because the handler runs on the server's threads while the test thread flips the
	 * flag.
	 */
	volatile boolean up;

	@Test
	void failedRequestIsKeptAndSentByTheRetryThread() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/async", exchange -> {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			assertEquals("AjkdsXASD3414.321kj_dasd", in.readUTF());
			assertEquals("vpserver", in.readUTF());
			String action = in.readUTF();
			assertEquals("key-1", in.readUTF());
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(answer);
			if (action.equals("GetCommunicationToken")) {
				out.writeUTF("token-1");
			} else if (action.equals("Execute")) {
				assertEquals(FileHasher.hash("token-1"), in.readUTF());
				assertEquals("Report", in.readUTF());
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				executed.add(new String(data, StandardCharsets.UTF_8));
				byte[] reply = "<Done/>".getBytes(StandardCharsets.UTF_8);
				out.writeInt(reply.length);
				out.write(reply);
			}
			// The body is built in full before the headers so its length can be declared; with up
			// false, the same body goes out under 503.
			exchange.sendResponseHeaders(up ? 202 : 503, answer.size());
			exchange.getResponseBody().write(answer.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			AsyncConfig config = AsyncClient.getInstance().getConfig();
			// A 1-second retry interval and delay let the retry happen well within the 10 s poll
			// below.
			config.setRetryIntervalSec(1);
			config.setRetryDelaySec(1);
			config.setAsyncPersistentPath(folder.toString());
			ServerInfo info = new ServerInfo("Manager", "http://127.0.0.1:" + server.getAddress().getPort() + "/async", "vpserver", "key-1");
			AsyncRequest request = AsyncClient.getInstance().createClient(info);

			up = true;
			assertEquals("Done", request.sendRequest(new XmlReader().parse("<Report n=\"1\"/>"), 0, null, true, true, true).getRoot().getName());

			up = false;
			AsyncExecuteInfo info2 = new AsyncExecuteInfo("r-2");
			// A failed send returns null instead of a document and keeps the request on disk for
			// retry.
			assertNull(request.sendRequest(new XmlReader().parse("<Report n=\"2\"/>"), 0, info2, true, true, true));
			File[] kept = folder.toFile().listFiles();
			assertEquals(1, kept.length);
			// The kept file's name ends with the ServerInfo name and user, Manager and vpserver.
			assertTrue(kept[0].getName().endsWith("_Manager_vpserver.data"));
			assertSame(info2, AsyncRequest.getExecuteInfo("r-2"));

			up = true;
			// Polls up to 100 times, 100 ms apart, about 10 s, until the retry thread marks the
			// request a success.
			for (int i = 0; i < 100 && info2.getState() != AsyncExecuteInfo.STATE_SUCCESS; i++) Thread.sleep(100);
			assertEquals(List.of("<Report n=\"1\"/>", "<Report n=\"2\"/>"), executed);
			assertEquals(AsyncExecuteInfo.STATE_SUCCESS, info2.getState());
			// A single retry delivered it, and the kept file is deleted once it succeeds.
			assertEquals(1, info2.getRetryCount());
			assertEquals(0, folder.toFile().listFiles().length);
		} finally {
			// The shared client's retry thread is stopped in finally so it does not outlive this
			// server.
			AsyncClient.getInstance().stopRetryThread();
			server.stop(0);
		}
	}
}
