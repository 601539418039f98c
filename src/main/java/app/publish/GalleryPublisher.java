/*
 * Builds JSON payloads for gallery publishing, encrypts each one with the target's public key
 * through Decryptor and posts it as the form field ejson. Diagrams, process maps and model schemas
 * go to the target's publish-gallery URL and app types to its AppTypes servlet. Deletions send an
 * HTTP DELETE carrying the encrypted gallery id. The modelSchemas map is the shared state:
 * publishDiagramWithDependencies fills it through PublishCollector and publishModelSchemas then
 * posts every entry, so schemas reach the gallery only if that call order is kept.
 */
package app.publish;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.diagram.rest.InfoartTypeServerRepository;
import com.vp.vpserver.server.diagram.rest.WDProjectResource;
import com.vp.vpserver.server.diagram.rest.publish.IPublishTarget;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.WebDiagram;
import com.vp.vpserver.server.model.WebDiagramCriteria;
import com.vp.vpserver.server.scrum.rest.ProcessMapResource;
import com.vp.vpserver.shared.processmap.PmProcessMapDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;

import org.hibernate.criterion.Projections;
import org.json.JSONArray;
import org.json.JSONObject;
import org.orm.PersistentException;

import app.project.FormPoster;
import app.project.InstanceConfig;
import app.workflow.blueprint.LegacyWorkflowHandler;
import app.workflow.blueprint.WorkflowUtils;

import common.codec.Base64Codec;
import common.processmap.ProcessMapZipper;
import common.util.Decryptor;
import core.log.Log2;

/**
 * Publisher for releasing diagram to the public gallery.
 */
public class GalleryPublisher {
	public static final String DEFAULT_AUTHOR = "Example Vendor";
	
	private IPublishTarget target;
	/**
	 * User model schemas keyed by uuid, written by PublishCollector and read by
	 * publishModelSchemas. Nothing in these files clears it, so entries from earlier diagrams are
	 * posted again on a later publishModelSchemas call.
	 */
	Map<String, JsonObject> modelSchemas = new HashMap<>();
	
	public GalleryPublisher(IPublishTarget target) {
		this.target = target;
	}
	
	/**
	 * Sends kind 2 when ce is true and kind 4 otherwise; both take the branch that adds author
	 * email, organization domain and description.
	 */
	public void publishDiagram(WebDiagram diagram, String content, String	author, String	authorEmail, String	description, String	keywords,
			boolean ce) throws IOException {
		buildAndSendDiagram(diagram, content, author, authorEmail, null, description, keywords, null, null, null, (ce ? (byte) 2 : (byte) 4), null);
	}
	
	/**
	 * Sends kind 1. Both thumbnail arrays must be non-null, because that branch iterates over
	 * them.
	 */
	public void publishDiagramWithThumbnails(
		WebDiagram diagram,
		String author,
		String content, 
		String[] tags, 
		String[] thumbnailPngs,
		String[] smallThumbnailPngs,
		ServletContext context) throws IOException {
		buildAndSendDiagram(diagram, null, author, null, content, null, null, tags, thumbnailPngs, smallThumbnailPngs, (byte) 1, context);
	}
	
	/**
	 * Common fields come from the diagram, and kind selects the extra fields. Kind 1 adds content,
	 * thumbnails and lookups; kinds 2 and 4 add contact and description fields; any other kind
	 * sends only the common fields.
	 */
	private void buildAndSendDiagram(
			WebDiagram	diagram, 
			String		name, 
			String		author, 
			String		authorEmail,
			String		content, 
			String		description, 
			String 		keywords, 
			String[] 	tags, 
			String[]	thumbnailPngs, 
			String[]	smallThumbnailPngs,
			byte		kind,
			ServletContext context) 
			throws IOException {
				
		JSONObject cloudContent = new JSONObject();
		
		cloudContent.put("galleryId", 	diagram.getGalleryId());
		// A null name falls back to the diagram's own name.
		cloudContent.put("name", 		name == null ? diagram.getName() 		: name);
		cloudContent.put("caption", 	diagram.getCaption());
		
		String type = WDProjectResource.normalizeType(diagram.getType());
		cloudContent.put("type", 		type);
		
		cloudContent.put("kind", 		kind);
		cloudContent.put("pages", 		diagram.pages.size());
		cloudContent.put("galleryKind", diagram.getKind());
		cloudContent.put("author", 	 	author);
		// The keywords field always comes from the diagram; the keywords argument is used only in
		// the kind 2/4 branch.
		cloudContent.put("keywords", 	diagram.getKeywords());
		if (kind == (byte) 1) {
			// Only gallery kind 1 diagrams whose type is not Form, Dashboard or GanttChart pass
			// through DiagramContent, which supplies both the plain and the encrypted content. All
			// others send content exactly as given.
			if (1 == diagram.getKind() 
					&& !"Form".equals			(diagram.getType())
					&& !"Dashboard".equals		(diagram.getType()) 
					&& !"GanttChart".equals		(diagram.getType())) {
				
				DiagramContent diagramContent = new DiagramContent(content);
				cloudContent.put("content", 	diagramContent.getContent());
				cloudContent.put("encryptedContent", 	diagramContent.getEncryptedContent());
			} else {
				cloudContent.put("content", 	content);
			}
			
			if (tags != null && tags.length > 0) cloudContent.put("tags", new JSONArray(Arrays.asList(tags)));
			
			JSONArray tempArray = new JSONArray();
			for (String i : thumbnailPngs) tempArray.put(i);
			cloudContent.put("thumbnailPngs", tempArray);
			
			
			// Small thumbnails are sent only if every entry is non-null. For example, a, null
			// drops the whole field, while an empty array sends an empty list.
			boolean check = true;
			for (String str : smallThumbnailPngs) {
				if (str == null) {
					check = false;
				}
			}
			if (check) {
				JSONArray tempArray2 = new JSONArray();
				for (String i2 : smallThumbnailPngs) tempArray2.put(i2);
				cloudContent.put("smallThumbnailPngs", tempArray2);
			}
			
			if (diagram.getLang()!= null) { 
				cloudContent.put("lang", diagram.getLang());
			}
			// The stored original id is translated into that diagram's gallery id with a
			// single-column query. A persistence error is logged and the field is left out.
			if (diagram.getOriginalDiagramId() != null) {
				try {
					WebDiagramCriteria wdCriteria = new WebDiagramCriteria();
					wdCriteria.diagramId.eq(diagram.getOriginalDiagramId());
					wdCriteria.setProjection(Projections.property("galleryId"));
					String originalDiagramId = (String) wdCriteria.uniqueResult();
					cloudContent.put("originalDiagramId", originalDiagramId);
				} catch (PersistentException ee) {
					Log2.logException(ee);
				}
			}
			cloudContent.put("contentId", diagram.getContentId()); 

			// Dimension data is added only for gallery kind 8, when a servlet context is available
			// and the repository returns an entry for the type.
			if (8 == diagram.getKind() && context != null) {
				String jstring = InfoartTypeServerRepository.instance(context).getDimensionsJson(type);
				if (jstring != null) {
					cloudContent.put("dimensionsJson", jstring);
				}
			}
		} else if (kind == (byte) 2 || kind == (byte) 4) {
			cloudContent.put("authorEmail", authorEmail);
			cloudContent.put("domain", 		InstanceConfig.getCurrentOrganization().getDomain());
			cloudContent.put("description", description);
			// The keywords argument is sent under the key uri.
			cloudContent.put("uri", 		keywords);
		}
		postEncrypted(cloudContent.toString());
	}	

	/**
	 * The encrypted gallery id forms the whole request body. A non-200 response is logged and the
	 * method returns normally.
	 */
	public void deletePublishedDiagram(String galleryId) throws IOException {
		Decryptor decryptor = new Decryptor();
		String encryptedId = decryptor.encrypt(galleryId, target.getVpositoryWebPublicKey());
		byte[] postData = encryptedId.getBytes("UTF-8");
		
		String url = target.getPublicRepoUrl() + "/publish-gallery";
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("DELETE");
		connection.setRequestProperty("Content-Type", "text/plain");
		connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
		connection.setRequestProperty("charset", "utf-8");
		
		OutputStream os = connection.getOutputStream();
		os.write(postData);
        os.flush();
        os.close();
		
        int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			Log2.error("Delete published diagram failed: " + responseCode + ", " + connection.getResponseMessage());
		}
	}
	
	public void publishProcessMap(
		int projectId, PmProcessMapDTO processDTO, String processType, 
		String galleryId, String author, String keywords, 
		String thumbnailPng,
		byte kind)
		throws Exception {
		// The temp file is deleted at once, so only its unique path is reused as the converter's
		// output file.
		File processMapFile = File.createTempFile("publish", ".dat");
		processMapFile.delete();
		File zipFile = File.createTempFile("processmap", ".zip");
		FileOutputStream os = new FileOutputStream(zipFile);
		// Closing in finally completes the zip on disk before ProcessMapZipper reads it.
		try {
			ProcessMapResource.getProcessMapAsZip(projectId, processDTO.getId(), os);
		} finally {
			os.close();
		}
		
		ProcessMapZipper.convert(zipFile, processDTO.getType(), processMapFile);
		zipFile.delete();
		
		FileInputStream inputStream = new FileInputStream(processMapFile);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len = inputStream.read(buffer);
		// read returns -1 at end of stream, which ends the loop.
		while (len > 0) {
			out.write(buffer, 0, len);
			len = inputStream.read(buffer);
		}
		inputStream.close();
		processMapFile.delete();

		byte[] bytes = out.toByteArray();
		out.close();

		JSONObject cloudContent = new JSONObject();
		cloudContent.put("galleryId", galleryId);
		cloudContent.put("name", processDTO.getName());
		cloudContent.put("type", processType);
		cloudContent.put("kind", kind);
		// Process maps always publish with gallery kind 1; the caller's kind fills the kind field.
		cloudContent.put("galleryKind", 1);
		cloudContent.put("author", author);
		cloudContent.put("keywords", keywords);
		
		// The converted file travels as plain Base64 inside the JSON, and the whole payload is
		// encrypted afterwards.
		cloudContent.put("contentBase64", Base64Codec.encode(bytes));
		cloudContent.put("thumbnailPng", thumbnailPng);
				
		postEncrypted(cloudContent.toString());
	}
	
	public void publishDiagramWithDependencies(String endpoint, TWProject twProject, int organizationId, WebDiagram webDiagram, String name, 
			String content, String[] tags, String thumbnailPng, byte kind) throws IOException, PersistentException {
		// content must hold diagram.id. That web id selects the diagram whose latest revision is
		// walked.
		int webId = new JsonParser().parse(content).getAsJsonObject().get("diagram").getAsJsonObject().get("id").getAsInt();
		
		// The diagram is reloaded by project and web id so that its latest revision's content can
		// be walked. The metadata below still comes from the webDiagram argument, while the uuid
		// comes from this reloaded copy.
		WebDiagram wd = WDProjectResource.getWebDiagram(twProject.getProjectId(), webId, false);
		String rawContent = WDProjectResource.loadDiagramContent(twProject, wd.getDiagramId(), wd.getLatestRevision());
		
		// Posted content has the shape diagram with uuid, forms, schemas, models; the collector
		// fills the three arrays in place.
		JsonObject bstructure = new JsonObject();
		JsonObject	bdiagram	= new JsonObject();
		JsonArray	bforms		= new JsonArray();
		JsonArray	bschemas	= new JsonArray();
		JsonArray	bmodels		= new JsonArray();
		
		bstructure.add		("diagram",		bdiagram);
		bstructure.add		("forms",		bforms);
		bstructure.add		("schemas", 	bschemas);
		bstructure.add		("models", 		bmodels);
		bdiagram.addProperty("uuid", 		wd.getGalleryId());
		
		LegacyWorkflowHandler collector = new PublishCollector(this, bschemas, bforms, bmodels);
		// The collector fills forms, schemas and models, read from the content repository at
		// endpoint, and records user schemas in modelSchemas for publishModelSchemas.
		WorkflowUtils.runLegacy(endpoint, organizationId, rawContent, collector, null);
		
		JSONObject publishContent = new JSONObject();
		
		publishContent.put("galleryId", webDiagram.getGalleryId());
		publishContent.put("name", 		webDiagram.getName());
		publishContent.put("type", 		WDProjectResource.normalizeType(webDiagram.getType()));
		publishContent.put("kind", 		kind);
		publishContent.put("galleryKind", 			webDiagram.getKind());
		publishContent.put("author", 	name);
		publishContent.put("keywords", 	webDiagram.getKeywords());
		
		Gson gson = new Gson();
		// Gson serializes the filled structure to a string, which becomes the value of the content
		// field.
		publishContent.put("content", gson.toJson(bstructure));
		
		if(tags != null && tags.length > 0) publishContent.put("tags", new JSONArray(Arrays.asList(tags)));
		publishContent.put("thumbnailPng", thumbnailPng);
			
		postEncrypted(publishContent.toString());
	}
	
	/**
	 * Posts each recorded schema as a ModelSchema item with kind 1, gallery kind 7 and the default
	 * author, then returns the map size. For example, 3 schemas give 3 posts and return 3, and an
	 * empty map returns 0 without a request. A failed post throws and stops the loop.
	 */
	public int publishModelSchemas() throws IOException {
		for (Map.Entry<String, JsonObject> entry : modelSchemas.entrySet()) {
			String id = entry.getKey();
			JsonObject schema = entry.getValue();
			// Schemas without a name property are published under their uuid.
			String name = schema.has("name") ? schema.get("name").getAsString() : id;
			Log2.info("[Publish schema] id: " + id + ", name: " + name);
			
			JSONObject content = new JSONObject();
			content.put("galleryId", 	id);
			content.put("name", 		name);
			content.put("type", 		"ModelSchema");
			content.put("kind", 		1);
			content.put("galleryKind", 	7);
			content.put("author", 	 	DEFAULT_AUTHOR);
			
			Gson gson = new Gson();
			content.put("content", gson.toJson(schema));
			postEncrypted(content.toString());			
		}
		return modelSchemas.size();
	}
	
	/**
	 * Shared by the publish methods: encrypts the JSON text, posts it as ejson to publish-gallery
	 * and logs the encrypted size. An IOException is logged with that size and rethrown.
	 */
	private void postEncrypted(String publishContent) throws IOException {
		Decryptor decryptor = new Decryptor();
		String encryptedCloudContent = decryptor.encrypt(publishContent, target.getVpositoryWebPublicKey());
		
		Map<String, String> params = new HashMap<>();
		params.put("ejson", encryptedCloudContent);
		Log2.info("[Publish] size: " + encryptedCloudContent.length());
		String url = target.getPublicRepoUrl() + "/publish-gallery";
		try {
			FormPoster.post(url, params);
		} catch (IOException e) {
			Log2.error("[Publish] failed, size: " + encryptedCloudContent.length());
			throw e;
		}
	}
	
	/**
	 * Gzips the bytes in memory and returns them Base64-encoded.
	 */
	public static String gzipToBase64(byte[] bytes) throws IOException {
		GZIPOutputStream zipOut = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			zipOut = new GZIPOutputStream(buffer);
			zipOut.write(bytes);
			zipOut.flush();
			// Closing before reading the buffer writes the gzip trailer. The reference is then
			// nulled, so finally closes the stream only after a failure.
			zipOut.close();
			zipOut = null;
			
			bytes = buffer.toByteArray();
			return Base64Codec.encode(bytes);
		} finally {
			if (zipOut != null) {
				try {
					zipOut.close();
				} catch (Exception e) {
					// Ignored
				}
			}
		}
	}
	
	/**
	 * Flattens both maps into one array of objects with kind, app and type, kind 1 entries first.
	 * For example, A mapped to x and y in kind1Types gives two kind-1 objects with app A. The
	 * encrypted array goes to the AppTypes servlet rather than publish-gallery, with no logging
	 * around the post.
	 */
	public void publishAppTypes(Map<String, List<String>> kind1Types, Map<String, List<String>> kind8Types) throws IOException {
		JsonArray array = new JsonArray();
		for (Map.Entry<String, List<String>> entry : kind1Types.entrySet()) {
			for (String type : entry.getValue()) {
				JsonObject obj = new JsonObject();
				obj.addProperty("kind", Short.valueOf((short) 1));
				obj.addProperty("app", entry.getKey());
				obj.addProperty("type", type);
				array.add(obj);
			}
		}
		
		for (Map.Entry<String, List<String>> entry : kind8Types.entrySet()) {
			for (String type : entry.getValue()) {
				JsonObject obj = new JsonObject();
				obj.addProperty("kind", Short.valueOf((short) 8));
				obj.addProperty("app", entry.getKey());
				obj.addProperty("type", type);
				array.add(obj);
			}
		}
		
		Gson gson = new Gson();
		String rawData = gson.toJson(array);
		Decryptor decryptor = new Decryptor();
		String encryptedData = decryptor.encrypt(rawData, target.getVpositoryWebPublicKey());
		
		Map<String, String> params = new HashMap<>();
		params.put("ejson", encryptedData);
		String url = target.getPublicRepoUrl() + "/servlet/AppTypes";
		FormPoster.post(url, params);
	}
}
