package com.vp.vpserver.server.diagram.rest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.orm.PersistentException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.WebDiagram;

import app.project.InstanceConfig;
import app.project.LicenseCodec;
import app.publish.GalleryPublisher;
import app.publish.GalleryTarget;
import app.publish.WebDiagramFiles;

/**
 * Publishing to the public gallery of the instance settings through GalleryPublisher: a web
 * diagram with its content and page thumbnails, its removal, and the diagram types of the bundled
 * libraries as the gallery's app types.
 */
@Path("/gallery")
public class WDGalleryResource extends WDResource {

	@Context
	ServletContext context;

	/**
	 * Publishes the diagram (project 0: drafts) as it is in its latest revision, by the author and
	 * with the tags of the JSON body {"author", "tags"}.
	 */
	@POST
	@Path("/{projectId}/{diagramId}")
	@Consumes("application/json")
	public void publishDiagram(@PathParam("projectId") int projectId, @PathParam("diagramId") int diagramId, String body)
			throws PersistentException, IOException {
		validateAndGetUserInfoId();
		JsonObject options = JsonParser.parseString(body).getAsJsonObject();
		WebDiagram diagram = WDProjectResource.getWebDiagram(projectId, diagramId, false);
		TWProject project = projectId == 0 ? null : TWProjectDAO.loadByProjectId(projectId);
		String content = WDProjectResource.loadDiagramContent(project, diagramId, diagram.getLatestRevision());
		List<String> thumbnails = new ArrayList<>();
		File[] pngs = WebDiagramFiles.listThumbnailPngs(project, diagramId);
		for (File png : pngs == null ? new File[0] : pngs) {
			thumbnails.add(Base64.getEncoder().encodeToString(Files.readAllBytes(png.toPath())));
		}
		new GalleryPublisher(new GalleryTarget()).publishDiagramWithThumbnails(diagram, author(options), content,
				tags(options), thumbnails.toArray(new String[0]), new String[0], context);
	}

	/**
	 * Publishes the workflow of a project with what it depends on: its content names its process
	 * diagram, whose forms, model schemas and models are read from the content repository and sent
	 * with it; its user model schemas then go as entries of their own. The JSON body is as above.
	 */
	@POST
	@Path("/{projectId}/{diagramId}/workflow")
	@Consumes("application/json")
	public void publishWorkflow(@PathParam("projectId") int projectId, @PathParam("diagramId") int diagramId, String body)
			throws PersistentException, IOException {
		validateAndGetUserInfoId();
		JsonObject options = JsonParser.parseString(body).getAsJsonObject();
		WebDiagram workflow = WDProjectResource.getWebDiagram(projectId, diagramId, false);
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		String content = WDProjectResource.loadDiagramContent(project, diagramId, workflow.getLatestRevision());
		File[] pngs = WebDiagramFiles.listThumbnailPngs(project, diagramId);
		String thumbnail = pngs == null || pngs.length == 0 ? null : Base64.getEncoder().encodeToString(Files.readAllBytes(pngs[0].toPath()));
		GalleryPublisher publisher = new GalleryPublisher(new GalleryTarget());
		publisher.publishDiagramWithDependencies(WDProjectResource.getContentRepositoryUrl(request), project,
				InstanceConfig.getCurrentOrganizationId(), workflow, author(options), content, tags(options), thumbnail, (byte) 1);
		publisher.publishModelSchemas();
	}

	private static String author(JsonObject options) {
		return options.has("author") ? options.get("author").getAsString() : GalleryPublisher.DEFAULT_AUTHOR;
	}

	private static String[] tags(JsonObject options) {
		List<String> tags = new ArrayList<>();
		if (options.has("tags")) {
			for (JsonElement tag : options.getAsJsonArray("tags")) tags.add(tag.getAsString());
		}
		return tags.toArray(new String[0]);
	}

	/** Takes the diagram with the gallery id off the gallery. */
	@DELETE
	@Path("/{galleryId}")
	public void unpublishDiagram(@PathParam("galleryId") String galleryId) throws IOException {
		validateAndGetUserInfoId();
		new GalleryPublisher(new GalleryTarget()).deletePublishedDiagram(galleryId);
	}

	/** Sends the bundled diagram types, each under its library, as the gallery's app types. */
	@POST
	@Path("/types")
	public void publishAppTypes() throws IOException {
		validateAndGetUserInfoId();
		Map<String, List<String>> types = new HashMap<>();
		for (Map.Entry<String, String> type : LicenseCodec.getLibraryIds().entrySet()) {
			types.computeIfAbsent(type.getValue(), library -> new ArrayList<>()).add(type.getKey());
		}
		new GalleryPublisher(new GalleryTarget()).publishAppTypes(types, new HashMap<>());
	}
}
