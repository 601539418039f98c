package com.vp.vpserver.server.diagram.rest;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectDAO;
import com.vp.vpserver.server.model.WebAsset;
import com.vp.vpserver.server.model.WebAssetCriteria;
import com.vp.vpserver.server.model.WebAssetDAO;
import com.vp.vpserver.server.model.WebDiagram;
import com.vp.vpserver.server.model.WebDiagramCriteria;
import com.vp.vpserver.server.model.WebDiagramDAO;
import com.vp.vpserver.server.model.WebDiagramRevision;
import com.vp.vpserver.server.model.WebDiagramRevisionCriteria;
import com.vp.vpserver.server.model.WebDiagramRevisionDAO;
import com.vp.vpserver.server.uexceler.rest.UeXcelerClient;
import com.vp.vpserver.shared.webdiagram.WDProjectMemberDTO;

import java.awt.image.BufferedImage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.command.UserManager;
import app.project.InstanceConfig;
import app.project.LoginServlet;
import app.project.TaskResult;
import app.project.TimedTask;
import app.config.AccessChecker;
import app.publish.MultipartConverter;
import app.publish.WebDiagramFiles;
import app.workflow.blueprint.ValidationResult;
import app.workflow.blueprint.WorkflowUtils;

import core.log.Log2;
import lib.io.FileCopier;

/**
 * The diagrams of web diagram projects: their content files, copies and removal, office documents
 * made from assets, and invitations into a project. A diagram is numbered within its project
 * (diagramId; project 0 holds the drafts), and each saved revision of its content is a file named
 * by the revision number in the diagram's folder (WebDiagramFiles.getDiagramDir).
 */
@Path("/projects")
public class WDProjectResource extends WDResource {

	/** Diagram status of a diagram in the trash. */
	private static final short STATUS_DELETED = 2;

	/** Lets one diagram number at a time be handed out. */
	private static final Object DIAGRAM_ID_LOCK = new Object();

	/** Time given to the mail tasks of an invitation. */
	private static final long INVITE_TIMEOUT_MILLIS = 30000;

	/**
	 * What createOfficeDocumentForNewAssetImpl made: the number of the new diagram in its project
	 * and its gallery id (the uuid that forms open it by).
	 */
	static final class CreatedDiagram {
		final int diagramId;
		final String galleryId;

		CreatedDiagram(int diagramId, String galleryId) {
			this.diagramId = diagramId;
			this.galleryId = galleryId;
		}
	}

	/**
	 * The content of one revision of a diagram, as UTF-8 text.
	 *
	 * @param project the diagram's project, or null for a draft
	 * @throws FileNotFoundException when the revision has no content file
	 */
	public static String loadDiagramContent(TWProject project, int diagramId, int revision) throws IOException {
		File file = revisionFile(project, diagramId, revision);
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		return FileCopier.readString(file);
	}

	/**
	 * Writes the content of one revision of a diagram as UTF-8 text, replacing what was there. The
	 * new content is written beside the old file first and then moved over it, so a failed write
	 * leaves the old content. The file is the same for every kind of diagram; kind is the
	 * diagram's, as the callers have it.
	 */
	public static void saveDiagramContent(String content, TWProject project, int diagramId, int revision, short kind) throws IOException {
		writeDiagramContent(content, project, diagramId, revision);
	}

	private static void writeDiagramContent(String content, TWProject project, int diagramId, int revision) throws IOException {
		File file = revisionFile(project, diagramId, revision);
		File temp = new File(file.getParentFile(), file.getName() + ".saving");
		Files.write(temp.toPath(), content.getBytes(StandardCharsets.UTF_8));
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static File revisionFile(TWProject project, int diagramId, int revision) {
		return new File(WebDiagramFiles.getDiagramDir(project, diagramId), String.valueOf(revision));
	}

	/**
	 * The part of a diagram's web address after ".../diagrams/": "#diagram:proj=&lt;projectId&gt;&amp;id=&lt;diagramId&gt;".
	 */
	public static String getDiagramUrlHash(WebDiagram webDiagram) {
		return "#diagram:proj=" + webDiagram.getProjectId() + "&id=" + webDiagram.getDiagramId();
	}

	/**
	 * The diagram type as it is published: without surrounding blanks, and null when there is none.
	 */
	public static String normalizeType(String type) {
		if (type == null) {
			return null;
		}
		type = type.trim();
		return type.isEmpty() ? null : type;
	}

	/**
	 * The diagram with the number in the project (0: drafts).
	 *
	 * @param includeDeleted whether a diagram in the trash is found too
	 * @throws NotFoundException when there is no such diagram
	 */
	public static WebDiagram getWebDiagram(int projectId, int diagramId, boolean includeDeleted) throws PersistentException {
		WebDiagramCriteria criteria = new WebDiagramCriteria();
		criteria.projectId.eq(projectId);
		criteria.diagramId.eq(diagramId);
		if (!includeDeleted) {
			criteria.status.ne(STATUS_DELETED);
		}
		WebDiagram webDiagram = criteria.uniqueWebDiagram();
		if (webDiagram == null) {
			throw new NotFoundException("Web Diagram #" + diagramId + " not found.");
		}
		return webDiagram;
	}

	/**
	 * One revision of the diagram with the number in the project; a null revision means the latest.
	 *
	 * @param includeDeleted whether a diagram in the trash is found too
	 * @throws NotFoundException when there is no such revision
	 */
	public static WebDiagramRevision getWebDiagramRevision(int projectId, int diagramId, Integer revision, boolean includeDeleted) throws PersistentException {
		WebDiagramRevisionCriteria criteria = new WebDiagramRevisionCriteria();
		WebDiagramCriteria diagramCriteria = criteria.createDiagramCriteria();
		diagramCriteria.projectId.eq(projectId);
		diagramCriteria.diagramId.eq(diagramId);
		if (!includeDeleted) {
			diagramCriteria.status.ne(STATUS_DELETED);
		}
		if (revision != null) {
			criteria.revision.eq(revision.intValue());
		} else {
			criteria.revision.order(false);
			criteria.setMaxResults(1);
		}
		WebDiagramRevision diagramRevision = criteria.uniqueWebDiagramRevision();
		if (diagramRevision == null) {
			throw new NotFoundException("Web Diagram #" + diagramId + (revision != null ? " revision " + revision : "") + " not found.");
		}
		return diagramRevision;
	}

	/**
	 * Makes a new diagram in the project from one revision of a diagram of that project: same type
	 * and kind, the given name, a new number and gallery id, and the revision's content as its
	 * revision 1, saved by the current user. With copyThumbnails the source diagram's thumbnails are
	 * copied too. parentFolderId names the folder the caller shows the copy in; diagrams keep no
	 * folder of their own, so it is not stored.
	 *
	 * @return the new diagram
	 */
	public WebDiagram copyDiagramRevision(int projectId, int diagramId, String name, int parentFolderId, WebDiagramRevision revision, boolean copyThumbnails) throws IOException, PersistentException {
		int userInfoId = getUserInfoId();
		TWProject project = loadProject(projectId);
		WebDiagram source = revision.getDiagram();
		String content = loadDiagramContent(project, diagramId, revision.getRevision());

		WebDiagram copy;
		PersistentTransaction t = null;
		synchronized (DIAGRAM_ID_LOCK) {
			try {
				t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
				copy = createDiagram(projectId, name, source.getType(), userInfoId);
				copy.setKind(source.getKind());
				WebDiagramDAO.save(copy);
				writeDiagramContent(content, project, copy.getDiagramId(), 1);
				t.commit();
			} catch (PersistentException | IOException | RuntimeException e) {
				if (t != null) {
					t.rollback();
				}
				throw e;
			}
		}

		if (copyThumbnails) {
			File[] thumbnails = WebDiagramFiles.listThumbnailPngs(project, diagramId);
			if (thumbnails != null) {
				String prefix = diagramId + "-";
				for (File thumbnail : thumbnails) {
					// "<diagramId>-<n>.png" becomes "<copy>-<n>.png"
					String number = thumbnail.getName().substring(prefix.length(), thumbnail.getName().length() - ".png".length());
					try {
						FileCopier.copyFile(thumbnail, WebDiagramFiles.getThumbnailPngFile(project, copy.getDiagramId(), Integer.parseInt(number)));
					} catch (NumberFormatException | IndexOutOfBoundsException e) {
						// not a numbered thumbnail of this diagram
					}
				}
			}
		}
		return copy;
	}

	/**
	 * Makes a diagram for an office document asset (a Word, PowerPoint or Excel file) in the
	 * project (0: drafts): named as the asset, of type documentName ("Document", "Presentation" or
	 * "Spreadsheet"), with revision 1 pointing at the asset. The asset is linked back to the diagram
	 * (source "webdiagram_uuid", source id the diagram's gallery id), and the diagram's first
	 * thumbnail is converted from the document in the background.
	 */
	CreatedDiagram createOfficeDocumentForNewAssetImpl(String assetId, int projectId, String documentName) throws PersistentException {
		int userInfoId = validateAndGetUserInfoId();
		TWProject project = loadProject(projectId);

		WebAsset asset;
		WebDiagram diagram;
		PersistentTransaction t = null;
		synchronized (DIAGRAM_ID_LOCK) {
			try {
				t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
				WebAssetCriteria assetCriteria = new WebAssetCriteria();
				assetCriteria.assetId.eq(assetId);
				asset = assetCriteria.uniqueWebAsset();
				if (asset == null) {
					throw new NotFoundException("Asset " + assetId + " not found.");
				}

				diagram = createDiagram(projectId, asset.getName(), documentName, userInfoId);
				WebDiagramDAO.save(diagram);

				JsonObject content = new JsonObject();
				content.addProperty("assetId", assetId);
				writeDiagramContent(new Gson().toJson(content), project, diagram.getDiagramId(), 1);

				asset.setType(WDAssetResource.officeDocumentType);
				asset.setSource("webdiagram_uuid");
				asset.setSourceId(diagram.getGalleryId());
				WebAssetDAO.save(asset);
				t.commit();
			} catch (IOException e) {
				if (t != null) {
					t.rollback();
				}
				throw new InternalServerErrorException(e);
			} catch (PersistentException | RuntimeException e) {
				if (t != null) {
					t.rollback();
				}
				throw e;
			}
		}

		String convertUrl = null;
		String contentType = asset.getContentType();
		if (WDAssetResource.isDocument(contentType)) {
			convertUrl = AccessChecker.getInstance().getConfig().getOfficeConverterUrl() + "convert/word/png/1";
		} else if (WDAssetResource.isPresentation(contentType)) {
			convertUrl = AccessChecker.getInstance().getConfig().getOfficeConverterUrl() + "convert/powerpoint/png/1";
		} else if (WDAssetResource.isSpreadsheet(contentType)) {
			convertUrl = AccessChecker.getInstance().getConfig().getOfficeConverterUrl() + "convert/excel/png/1";
		}
		if (convertUrl != null) {
			final String documentId = convertUrl;
			final File fileObject = WDAssetResource.getAssetFile(assetId, false);
			final String diagramName = asset.getName();
			final File out = WebDiagramFiles.getThumbnailPngFile(project, diagram.getDiagramId(), 1);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						byte[] bytes = MultipartConverter.convertFile(documentId, fileObject, diagramName);
						OutputStream outstream = new FileOutputStream(out);
						try {
							FileCopier.copy(new ByteArrayInputStream(bytes), outstream);
						} finally {
							outstream.close();
						}
					} catch (Exception e) {
						Log2.error("Failed on synchronize thumbnail from office-document (when creating) to its 'webdiagram': "
								+ fileObject.getAbsolutePath());
						Log2.logException(e);
					}
				}
			}).start();
		}
		return new CreatedDiagram(diagram.getDiagramId(), diagram.getGalleryId());
	}

	/**
	 * Makes the diagram of an uploaded office document asset in the project (0: drafts), as
	 * createOfficeDocumentForNewAssetImpl does; the asset's content type gives the diagram's type.
	 * Answers {"id": the diagram's number, "uuid": its gallery id}.
	 */
	@POST
	@Path("/{projectId}/office-document/{assetId}")
	@Produces(MediaType.APPLICATION_JSON)
	public String createOfficeDocumentForNewAsset(@PathParam("projectId") int projectId, @PathParam("assetId") String assetId) throws PersistentException {
		validateAndGetUserInfoId();
		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.assetId.eq(assetId);
		WebAsset asset = criteria.uniqueWebAsset();
		if (asset == null) {
			throw new NotFoundException("Asset " + assetId + " not found.");
		}
		String contentType = asset.getContentType();
		String documentName = WDAssetResource.isDocument(contentType) ? "Document"
				: WDAssetResource.isPresentation(contentType) ? "Presentation"
				: WDAssetResource.isSpreadsheet(contentType) ? "Spreadsheet" : null;
		if (documentName == null) {
			throw new BadRequestException("Asset " + assetId + " is not an office document.");
		}
		CreatedDiagram created = createOfficeDocumentForNewAssetImpl(assetId, projectId, documentName);
		JsonObject json = new JsonObject();
		json.addProperty("id", created.diagramId);
		json.addProperty("uuid", created.galleryId);
		return new Gson().toJson(json);
	}

	/**
	 * The BPMN of a workflow diagram, its XML the body, with the models of its shapes read from
	 * the content repository: {"bpmn", "errors", "warnings"}; with errors the BPMN is empty.
	 */
	@POST
	@Path("/{projectId}/bpmn")
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN })
	@Produces(MediaType.APPLICATION_JSON)
	public String exportBpmn(@PathParam("projectId") int projectId, String xml) throws PersistentException {
		validateAndGetUserInfoId();
		ValidationResult result = new ValidationResult();
		String bpmn = WorkflowUtils.validateAndExport(getContentRepositoryUrl(request), InstanceConfig.getCurrentOrganizationId(),
				loadProject(projectId), xml, null, result);
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		JsonObject json = new JsonObject();
		json.addProperty("bpmn", bpmn);
		json.add("errors", gson.toJsonTree(Arrays.stream(result.getErrors()).map(String::valueOf).toArray()));
		json.add("warnings", gson.toJsonTree(Arrays.stream(result.getWarnings()).map(String::valueOf).toArray()));
		return gson.toJson(json);
	}

	/**
	 * The page of a website diagram as the render server captures it (PageRenderTask): the latest
	 * revision's html and css in a page (WebsitePublisher). The render server signs in by the
	 * ?session= token; a signed-in browser needs none.
	 */
	@GET
	@Path("/{projectId}/site/{diagramId}/preview")
	@Produces(MediaType.TEXT_HTML)
	public String previewSite(@PathParam("projectId") int projectId, @PathParam("diagramId") int diagramId) throws PersistentException, IOException {
		LoginServlet.loginWithToken(request);
		validateAndGetUserInfoId();
		WebDiagram diagram = getWebDiagram(projectId, diagramId, false);
		String content = loadDiagramContent(loadProject(projectId), diagramId, diagram.getLatestRevision());
		return new WebsitePublisher().generateHtml(content);
	}

	/**
	 * A member's picture, as the admin members' photo job answers it; office documents show it
	 * beside the member's name (the WOPI file info's avatar).
	 */
	@GET
	@Path("/members/{userInfoId}/photo")
	@Produces("image/png")
	public Response getMemberPhoto(@PathParam("userInfoId") int userInfoId, @QueryParam("width") @DefaultValue("48") int width) throws PersistentException, IOException {
		validateAndGetUserInfoId();
		BufferedImage image = UeXcelerClient.getMemberPhoto(userInfoId, width);
		response.setContentType("image/png");
		OutputStream output = response.getOutputStream();
		ImageIO.write(image, "png", output);
		output.close();
		return Response.ok().build();
	}

	/**
	 * A new diagram, not yet saved: the next number in the project, a new gallery id, revision 1
	 * saved now by the user, in the current organization. Its first revision is saved with it.
	 */
	private static WebDiagram createDiagram(int projectId, String name, String type, int userInfoId) throws PersistentException {
		long now = System.currentTimeMillis();
		WebDiagram diagram = new WebDiagram();
		synchronized (DIAGRAM_ID_LOCK) {
			WebDiagramCriteria criteria = new WebDiagramCriteria();
			criteria.projectId.eq(projectId);
			criteria.setProjection(Projections.max("diagramId"));
			Number max = (Number) criteria.uniqueResult();
			diagram.setDiagramId(max == null ? 1 : max.intValue() + 1);
		}
		diagram.setProjectId(projectId);
		diagram.setOrgId(InstanceConfig.getCurrentOrganizationId());
		diagram.setGalleryId(UUID.randomUUID().toString());
		diagram.setName(name);
		diagram.setType(type);
		diagram.setStatus((short) 0);
		diagram.setLatestRevision(1);
		diagram.setLastModifiedAt(now);
		WebDiagramDAO.save(diagram);

		WebDiagramRevision revision = new WebDiagramRevision();
		revision.setDiagram(diagram);
		revision.setRevision(1);
		revision.setModifiedAt(now);
		revision.setUpdateByUserInfoId(userInfoId);
		WebDiagramRevisionDAO.save(revision);
		return diagram;
	}

	/**
	 * The project with the number, or null for 0 (drafts).
	 */
	private static TWProject loadProject(int projectId) throws PersistentException {
		if (projectId == 0) {
			return null;
		}
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if (project == null) {
			throw new NotFoundException("Project #" + projectId + " not found.");
		}
		return project;
	}

	/**
	 * Removes every diagram of the project for good, not to the trash: their pages, revisions and
	 * rows, the office document assets made for them, and the project's diagram folder. Runs in the
	 * caller's transaction.
	 */
	public static void realDeleteAllDiagrams(TWProject project) throws PersistentException {
		PersistentSession session = VPServerDesignPersistentManager.instance().getSession();

		WebDiagramRevisionCriteria revisionCriteria = new WebDiagramRevisionCriteria();
		revisionCriteria.createDiagramCriteria().projectId.eq(project.getProjectId());
		for (WebDiagramRevision revision : revisionCriteria.listWebDiagramRevision()) {
			session.delete(revision);
		}

		WebDiagramCriteria criteria = new WebDiagramCriteria();
		criteria.projectId.eq(project.getProjectId());
		for (WebDiagram diagram : criteria.listWebDiagram()) {
			try {
				WDAssetResource.deleteOfficeAssets(diagram.getGalleryId());
			} catch (SQLException e) {
				throw new PersistentException(e);
			}
			for (Object page : diagram.pages.toArray()) {
				session.delete(page);
			}
			session.delete(diagram);
		}

		FileCopier.delete(WebDiagramFiles.getWebDiagramDir(project));
	}

	/**
	 * The base address of the content repository (forms, their submissions and attachments),
	 * ending with "/": the "content-repository" path of the server the request came to.
	 */
	public static String getContentRepositoryUrl(HttpServletRequest request) {
		StringBuilder url = new StringBuilder();
		String scheme = request.getScheme();
		int port = request.getServerPort();
		url.append(scheme).append("://").append(request.getServerName());
		if (port > 0 && !("http".equals(scheme) && port == 80) && !("https".equals(scheme) && port == 443)) {
			url.append(':').append(port);
		}
		url.append(request.getContextPath()).append("/content-repository/");
		return url.toString();
	}

	/**
	 * Invites people who are not members yet into the project (0: into the workspace only). New
	 * users are made and mailed, and join the project with or without write permission as asked.
	 * The caller needs the right to create users, directly or through a group, and every email
	 * must be in the workspace's allowed domains.
	 */
	@POST
	@Path("/{projectId}/invite")
	@Consumes(MediaType.APPLICATION_JSON)
	public void inviteMembers(@PathParam("projectId") int projectId, List<WDProjectMemberDTO> members) throws PersistentException {
		int userInfoId = validateAndGetUserInfoId();
		VPUserCriteria userCriteria = new VPUserCriteria();
		userCriteria.createInfoCriteria().userInfoId.eq(userInfoId);
		VPUser user = userCriteria.uniqueVPUser();
		if (user == null) {
			throw new ForbiddenException("User #" + userInfoId + " not found.");
		}
		boolean canInvite = user.getCreateUser();
		if (!canInvite) {
			for (VPUserGroup group : user.groups.toArray()) {
				if (group.getCreateUser()) {
					canInvite = true;
					break;
				}
			}
		}
		if (!canInvite) {
			throw new ForbiddenException("You have no permission to invite members. Please ask the workspace manager or another member with such a permission to do this.");
		}
		for (WDProjectMemberDTO member : members) {
			if (!InstanceConfig.isEmailAllowed(member.getEmail())) {
				throw new BadRequestException("Invalid email domain for one or more email addresses, invitation aborted. Please make sure the emails are within: "
						+ InstanceConfig.getCurrentOrganization().getRestrictedEmailDomains());
			}
		}

		final List<WDProjectMemberDTO> output = members;
		final TWProject inputTWProject = loadProject(projectId);
		TaskResult result = new TimedTask<VPUser>(INVITE_TIMEOUT_MILLIS, user) {
			@Override
			protected void run(VPUser holder) throws Throwable {
				PersistentTransaction tx = null;
				try {
					tx = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

					for (Iterator i = output.iterator(); i.hasNext();) {
						WDProjectMemberDTO in = (WDProjectMemberDTO) i.next();
						VPUser u = UserManager.inviteUser(null, holder, in.getName(), in.getEmail(), null);

						if (inputTWProject != null && u != null) {
							VPUser_TWProject vt = VPUser_TWProjectDAO.createVPUser_TWProject();
							vt.setUpdateProject(in.getWritePermission());
							vt.setvPUser(u);
							vt.settWProject(inputTWProject);
							VPUser_TWProjectDAO.save(vt);
						}
					}
					tx.commit();
				} catch (Throwable t) {
					Log2.logException(t);
					if (tx != null) {
						tx.rollback();
					}
					throw t;
				}
			}
		}.start();
		if (result.getError() != null) {
			throw new InternalServerErrorException(result.getError());
		}
		if (!result.isSuccess()) {
			throw new InternalServerErrorException("Sending email timeout");
		}
	}

	/**
	 * Mails the invitation again, from the member who invited the user. Only an invitation that is
	 * still pending can be sent again.
	 */
	@POST
	@Path("/resend-invite/{userInfoId}")
	public void resendInvite(@PathParam("userInfoId") int userInfoId) throws PersistentException {
		validateAndGetUserInfoId();
		VPUserCriteria userCriteria = new VPUserCriteria();
		userCriteria.createInfoCriteria().userInfoId.eq(userInfoId);
		VPUser invitee = userCriteria.uniqueVPUser();
		if (invitee == null) {
			throw new NotFoundException("User #" + userInfoId + " not found.");
		}
		Integer inviterId = invitee.getInvitedByVPUserId();
		if (inviterId == null || invitee.getInviteCode() == null || invitee.getAcceptInviteAt() != null) {
			throw new BadRequestException("Already accepted invitation");
		}
		VPUser inviter = VPUserDAO.loadVPUserByORMID(inviterId.intValue());
		TaskResult result = new TimedTask<VPUser[]>(INVITE_TIMEOUT_MILLIS, new VPUser[] { inviter, invitee }) {
			@Override
			protected void run(VPUser[] holder) throws Throwable {
				UserManager.sendInviteEmail(null, holder[0], holder[1], null);
			}
		}.start();
		if (result.getError() != null) {
			throw new InternalServerErrorException(result.getError());
		}
		if (!result.isSuccess()) {
			throw new InternalServerErrorException("Sending email timeout");
		}
	}

	/**
	 * A Gson that writes only the fields annotated with @SerializedName("id") or
	 * @SerializedName("host"), leaving out every other field.
	 */
	Gson createIdAndHostGson() {
		return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
			public boolean shouldSkipField(FieldAttributes f) {
				SerializedName serializedName = f.getAnnotation(SerializedName.class);
				if (serializedName != null) {
					return "id".equals(serializedName.value()) || "host".equals(serializedName.value()) ? false : true;
				}
				return true;
			}

			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}
		}).create();
	}
}
