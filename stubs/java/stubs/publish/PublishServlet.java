/*
 * Replacement for the publish (project authoring) server that publishServer.url names: it keeps
 * the published content that WDAssetResource posts, patches and deletes at /servlet/PublishContent
 * and /servlet/PublishContents, as sent (encrypted for the vendor's key, which this server can't
 * read), and lists it on GET /stubs/publish/. See RecordingServlet.
 */
package stubs.publish;

import javax.servlet.annotation.WebServlet;

import stubs.RecordingServlet;

@WebServlet("/stubs/publish/*")
public class PublishServlet extends RecordingServlet {

	public PublishServlet() {
		super("publish");
	}
}
