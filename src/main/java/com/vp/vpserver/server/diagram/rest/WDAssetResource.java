/*
 * Serves and manages stored assets over REST. It lists assets, streams content and thumbnails,
 * creates, updates, patches and deletes assets, backs office-editor WOPI calls, converts uploads
 * to PDF or slide videos, and forwards publish requests to a remote publish server. Asset rows are
 * read and written through WebAsset criteria and DAOs. Content lives in a file named by the
 * assetId under the organization repository's assets folder, although a row may instead hold it as
 * a content blob. Writers such as updateAsset, patchAsset and writeAssetContent take the asset's
 * write lock from assetLocks before calling updateAssetImpl, which runs its own transaction and
 * reports the byte change to disk usage. getContentImpl can serve a resized temp copy made by
 * ResizeImageRunnable on a shared pool; a reference-counted lock per export key guards it, and a
 * daemon thread deletes the copy later.
 */
package com.vp.vpserver.server.diagram.rest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserInfoCriteria;
import com.vp.vpserver.server.model.WebAsset;
import com.vp.vpserver.server.model.WebAssetCriteria;
import com.vp.vpserver.server.model.WebAssetDAO;
import com.vp.vpserver.server.model.WebDiagram;
import com.vp.vpserver.server.model.WebDiagramCriteria;
import com.vp.vpserver.server.model.WebDiagramDAO;
import com.vp.vpserver.server.model.WebDiagramRevision;
import com.vp.vpserver.server.model.WebDiagramRevisionCriteria;
import com.vp.vpserver.server.model.WebDiagramRevisionDAO;
import com.vp.vpserver.shared.webdiagram.WDAssetDTO;
import com.vp.vpserver.shared.webdiagram.WDCreateAssetDTO;
import com.vp.vpserver.shared.webdiagram.WDImportPdfAssetDTO;
import com.vp.vpserver.shared.webdiagram.WDUpdateAssetDTO;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.Transformers;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.AuthKeys;
import app.project.ServerFolders;
import app.project.FormPoster;
import app.project.KeyedLockPool;
import app.project.JwtTokens;
import app.project.DiagramShareUtil;
import app.project.InstanceConfig;
import app.config.AccessChecker;
import app.publish.WebDiagramFiles;
import app.publish.EbookConverter;
import app.publish.MultipartConverter;
import app.publish.RedisStore;
import app.report.ImageScaler;
import app.report.ScaleQuality;
import app.report.ScaleFit;
import app.session.SamlLoginHandler;

import core.log.Log2;
import core.util.FileHasher;
import common.util.Decryptor;
import core.process.ExternalProcess;
import core.process.NodeProcessFactory;
import lib.io.FileCopier;
import lib.units.SizeUnits;

/**
 * JAX-RS root resource mounted at /assets. The request, response, session and
 * validateAndGetUserInfoId members used without declaration here are inherited from WDResource, so
 * every endpoint's login check and servlet access go through that base class.
 */
@Path("/assets")
public class WDAssetResource extends WDResource {
	
	/**
	 * Shared across all requests: one ReadWriteLock per asset id string. Content and metadata
	 * writers take the write lock for the asset they change, so two writes to the same asset run
	 * one after the other while writes to different assets do not block each other.
	 */
	private static KeyedLockPool<String> assetLocks = new KeyedLockPool<String>(true);
	/**
	 * Content type that marks a row as a folder. Folder rows carry no content file, and this value
	 * drives the folder filter in listAssets, public-flag propagation in updateAssetImpl and the
	 * non-empty check in deleteAssetTree.
	 */
	private static final String folderContentType = "text/directory";
	/**
	 * Type given to the folder that groups assets imported for a PDF diagram; deletePdfAssets
	 * looks it up by this type together with source webdiagram.
	 */
	static final String pdfDiagramType = "pdf-diagram";
	/**
	 * Type used for office-document assets; writeAssetContent generates thumbnails only for this
	 * type, and PDF conversion uses it as the source tag of book copies.
	 */
	static final String officeDocumentType = "office-document";
	/**
	 * Pool that runs ResizeImageRunnable for getContentImpl; created on first use by
	 * getResizeExecutor.
	 */
	private static ExecutorService resizeExecutor;
	
	/**
	 * Lists asset metadata, newest first. Each non-null filter parameter adds one restriction to
	 * the query. Public listings and render-server calls skip the login check; any other call must
	 * be logged in. public=false adds no visibility filter, so it returns public and private rows
	 * alike.
	 */
	@GET
	@Produces("application/json")
	public WDAssetDTO[] listAssets(
		@QueryParam("type") String type,
		@QueryParam("folder") Boolean folder,
		@QueryParam("parentId") String parentId,
		@QueryParam("public") @DefaultValue("false") boolean isPublic,
		@QueryParam("source") String source,
		@QueryParam("sourceId") String sourceId,
		@QueryParam("from") Integer from,
		@QueryParam("limit") Integer limit
		) throws PersistentException {
		// Login is skipped only for public=true or a caller recognized by isRenderServer; a
		// private listing without a session fails here before any query runs.
		if (!isPublic && !isRenderServer())
			validateAndGetUserInfoId();
		WebAssetCriteria criteria = new WebAssetCriteria();
		// The flag is only ever applied as isPublic = true; there is no way to ask for private
		// rows only.
		if (isPublic)
			criteria.isPublic.eq(isPublic);
		if (type != null)
			criteria.type.eq(type);
		if (parentId != null) {
			// The literal string "null" selects top-level assets with no parent, because a query
			// parameter cannot carry a real null to mean that.
			if ("null".equals(parentId))
				criteria.parentId.isNull();
			else
				criteria.parentId.eq(parentId);
		}
		if (folder != null) {
			// folder=true keeps only folder rows and folder=false excludes them; an absent
			// parameter returns both.
			if (folder)
				criteria.contentType.eq(folderContentType);
			else
				criteria.contentType.ne(folderContentType);
		}
		// sourceId is ignored unless source is also given.
		if (source != null) {
			criteria.source.eq(source);
			if (sourceId != null) {
				// A '%' switches to a SQL LIKE match, so sourceId "abc%" matches every sourceId
				// that starts with abc; without '%' the match is exact.
				if (sourceId.indexOf('%') >= 0) {
					criteria.sourceId.like(sourceId);
				}
				else {
					criteria.sourceId.eq(sourceId);
				}
			}
		}
		// Ordering is applied before paging, so from and limit page through the newest-first list.
		criteria.lastModified.order(false);
		if (from != null)
			criteria.setFirstResult(from);
		if (limit != null)
			criteria.setMaxResults(limit);
		// The projection leaves out the content and thumbnail blobs and the hash, so listing never
		// loads binary data. aliasToBean fills a WebAsset with only these aliases, which means
		// fields such as description are null when toDto copies them.
		criteria.setProjection(Projections.projectionList()
				.add(Projections.property("Id"), "Id")
				.add(Projections.property("assetId"), "assetId")
				.add(Projections.property("parentId"), "parentId")
				.add(Projections.property("name"), "name")
				.add(Projections.property("orgId"), "orgId")
				.add(Projections.property("type"), "type")
				.add(Projections.property("contentType"), "contentType")
				.add(Projections.property("isPublic"), "isPublic")
				.add(Projections.property("createAt"), "createAt")
				.add(Projections.property("lastModified"), "lastModified")
				.add(Projections.property("size"), "size")
				.add(Projections.property("source"), "source")
				.add(Projections.property("sourceId"), "sourceId"));
		criteria.setResultTransformer(Transformers.aliasToBean(WebAsset.class));
		WebAsset[] assets = criteria.listWebAsset();
		WDAssetDTO[] result = new WDAssetDTO[assets.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = toDto(assets[i]);
		}
		return result;
	}

	/**
	 * Returns the stored thumbnail, falling back to the content itself. The optional extension in
	 * the path, such as ".png", only lets clients give the URL a file suffix; lookup uses assetId
	 * alone.
	 */
	@GET
	@Path("{assetId}/thumbnail{ext: (.\\w+)?}")
	public Response getThumbnail(
		@Context HttpServletResponse response,
		@PathParam("assetId") String assetId
	) throws PersistentException, IOException, SQLException {
		PersistentTransaction t = null;
		try {
			// The transaction stays open across the whole copy below and is committed only after
			// the body has been written.
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			
			WebAssetCriteria criteria = new WebAssetCriteria();
			criteria.assetId.eq(assetId);
			criteria.setProjection(Projections.projectionList()
				.add(Projections.property("isPublic"))
				.add(Projections.property("contentType"))
				.add(Projections.property("thumbnail"))
				.add(Projections.property("content"))
				.add(Projections.property("assetId")));
			Object result = criteria.uniqueResult();
			if (result == null)
				throw new NotFoundException();

			// Index 0 of the projected row is isPublic; private assets require a logged-in
			// session, public ones are served to anyone.
			boolean isPublic = (Boolean)((Object[])result)[0];

			if (!isPublic) {
				// Check login
				validateAndGetUserInfoId();
			}
			
			String contentType = (String)((Object[])result)[1];
			// Source order: thumbnail blob, then content blob, then the file named by assetId in
			// the assets folder.
			Blob blob = (Blob)((Object[])result)[2];
			InputStream inputStream;
			boolean isThumb = true;

			if (blob == null) {
				isThumb = false;
				blob = (Blob)((Object[])result)[3];
			}

			if (blob != null) {
				inputStream = blob.getBinaryStream();
			}
			else {
				// Index 4 is the assetId, which is also the content file's name under the assets
				// folder.
				String filename = (String)((Object[])result)[4];
				File file = getAssetFile(filename, false);
				if (file.exists()) {
					inputStream = new FileInputStream(file);
				}
				else {
					// A missing file ends the request as 404; the transaction is rolled back
					// first.
					t.rollback();
					throw new NotFoundException();
				}
			}

			// Thumbnails are always labelled as raster images: a stored thumbnail is sent as
			// image/png when the asset type is SVG or not an image at all, and a null type becomes
			// image/png in every case. For example, a PDF with a thumbnail is served as image/png,
			// while a PDF with no thumbnail falls back to its content and keeps application/pdf.
			if (contentType == null ||
				isThumb && ("image/svg+xml".equals(contentType)) ||
				isThumb && !contentType.startsWith("image/")
			) {
				contentType = "image/png";
			}
			response.setContentType(contentType);
			ServletOutputStream out = response.getOutputStream();
			FileCopier.copy(inputStream, out);
			inputStream.close();
			out.close();
			// Commit happens only after the servlet stream is closed, so a failed copy skips it
			// and the IOException propagates.
			t.commit();
		}
		catch (PersistentException e) {
			if (t != null) t.rollback();
			throw e;
		}
		catch (SQLException e) {
			if (t != null) t.rollback();
			throw new PersistentException(e);
		}
		return Response.ok().build();
	}

	/**
	 * Streams an asset's content. exportSession, maxArea and aniMaxArea together enable the
	 * resized-copy path in getContentImpl; without an export session the original is sent. The
	 * token is checked only when the asset is private.
	 */
	@GET
	@Path("{assetId}")
	public Response getContent(
		@Context HttpServletResponse response,
		@PathParam("assetId") String assetId,
		@QueryParam("exportSession") String exportSession,
		@QueryParam("maxArea") Long maxArea,
		@QueryParam("aniMaxArea") Long aniMaxArea,
		@QueryParam("token") String token
	) throws PersistentException, IOException, SQLException {
		WDAssetResource.GetContentOptions options = new WDAssetResource.GetContentOptions();
		options.setExportSession(exportSession);
		options.setMaxArea(maxArea);
		options.setAniMaxArea(aniMaxArea);
		// The check is built now but run by getContentImpl only when the asset needs it, so public
		// assets ignore the token.
		Runnable accessCheck = tokenCheck(token);
		return getContentImpl(request, response, assetId, options, null, false, accessCheck);
	}

	/**
	 * Converts a PDF asset to HTML with the pdfbox command-line jar in a child JVM and streams the
	 * result. The HTML is cached per asset by AssetConverterCache; updateAssetImpl and
	 * deleteAssetTree drop that cache when content changes or the asset goes away.
	 */
	@GET
	@Path("{assetId}/html")
	@Produces({ "text/html" })
	public Response getContentHtml(
		@Context ServletContext servletContext,
		@Context HttpServletResponse response,
		@PathParam("assetId") String assetId
		) throws PersistentException, IOException, SQLException {
		// Without an AccessChecker instance the endpoint answers 400 and does no work.
		if (AccessChecker.getInstance() == null)
			return Response.status(400).build();

		// Load asset info
		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.assetId.eq(assetId);
		criteria.setProjection(Projections.projectionList()
			.add(Projections.property("isPublic"))
			.add(Projections.property("contentType")));
		Object result = criteria.uniqueResult();
		if (result == null)
			throw new NotFoundException();

		boolean isPublic = (Boolean)((Object[])result)[0];

		if (!isPublic)
			// Check login
			validateAndGetUserInfoId();

		String contentType = (String)((Object[])result)[1];

		// Only assets whose stored type is exactly application/pdf are converted; anything else
		// gets 400.
		if (!"application/pdf".equals(contentType))
			return Response.status(400).build();

		// Get pdf
		File file = getAssetFile(assetId, false);
		if (!file.exists())
			throw new NotFoundException();

		// Check convert cache
		File cacheFile = AssetConverterCache.getCache(assetId, "html");

		// An existing cache file is served as it is, with no staleness check; freshness relies on
		// deleteCache being called when the content changes.
		if (!cacheFile.exists()) {

			// Run external process
			String baseDir = servletContext.getRealPath("/WEB-INF/vpository_config/");
			// The child JVM is the running JRE's own java binary, so no separate Java install is
			// needed.
			File jreBinDir = new File(System.getProperty("java.home"), "bin");
			// Runs: java -jar <config>/pdfbox-app.jar export:text -html -i=<pdf> -o=<cache>; the
			// tool writes straight into the cache path.
			String[] cmdArray = {
				new File(jreBinDir, "java").getAbsolutePath(),
				"-jar",
				new File(baseDir, "pdfbox-app.jar").getAbsolutePath(),
				"export:text", "-html", "-i="+file.getAbsolutePath(), "-o="+cacheFile.getAbsolutePath()
			};
			ExternalProcess process = NodeProcessFactory.getInstance().createProcess();
			process.setVerbose(false);
			process.setCommand(cmdArray);

			boolean processStarted = process.start(false);
			if (!processStarted)
			{
				// Deleting the cache path on failure keeps a partial file from being served as a
				// finished conversion by the exists check on a later request.
				cacheFile.delete();
				throw new InternalServerErrorException();
			}

			Process p = process.getProcess();

			try {
				// Waits at most one minute; a timeout or an interrupt removes the cache path and
				// answers 500.
				boolean executed = p.waitFor(1, TimeUnit.MINUTES);
				if (!executed)
				{
					cacheFile.delete();
					throw new InternalServerErrorException();
				}
			} catch (InterruptedException e) {
				Log2.logException(e);
				cacheFile.delete();
				throw new InternalServerErrorException();
			}
		}

		// Output
		return Response.ok(new StreamingOutput() {
			public void write(OutputStream output) throws IOException, WebApplicationException {
				try (InputStream in = new FileInputStream(cacheFile)) {
					IOUtils.copy(in, output);
				}
			}
		}).build();
	}

	/**
	 * Streams content under a file-name URL. The filename segment changes nothing here because
	 * asDownload is false, so no Content-Disposition header is set.
	 */
	@GET
	@Path("{assetId}/{filename}")
	public Response getContentWithFilename(
		@Context HttpServletResponse response,
		@PathParam("assetId") String assetId,
		@PathParam("filename") String filename,
		@QueryParam("token") String token
	) throws PersistentException, IOException, SQLException {
		Runnable accessCheck = tokenCheck(token);
		return getContentImpl(request, response, assetId, null, filename, false, accessCheck);
	}
	
	/**
	 * Same as getContentWithFilename, but asDownload is true, so the response carries an
	 * attachment disposition with the filename from the path.
	 */
	@GET
	@Path("{assetId}/download/{filename}")
	public Response downloadContent(
		@Context HttpServletResponse response,
		@PathParam("assetId") String assetId,
		@PathParam("filename") String filename,
		@QueryParam("token") String token
	) throws PersistentException, IOException, SQLException {
		Runnable accessCheck = tokenCheck(token);
		return getContentImpl(request, response, assetId, null, filename, true, accessCheck);
	}

	/**
	 * Builds the deferred access check used by the content endpoints. Outside demo mode the token
	 * must equal the session's getUuid4 value; a missing or different token is reported as 404,
	 * the same answer as an unknown asset. In demo mode the check always passes.
	 */
	private Runnable tokenCheck(String token) {
		return new Runnable() {
			public void run() {
				if (!AccessChecker.isDemoMode()) {
					if (token == null || !getSession().getUuid4().equals(token))
						throw new NotFoundException();
				}
			}
		};
	}

	/**
	 * Builds the deferred check used by the WOPI endpoints: the JWT must verify for exactly this
	 * asset id string, and any failure is reported as 404.
	 */
	private Runnable accessCheck(String assetId, String token2) {
		return new Runnable() {
			public void run() {
				// The token must have been issued for this asset
				if (JwtTokens.verifyAssetToken(assetId, token2) == null)
					throw new NotFoundException();
			}
		};
	}

	/**
	 * Issues a WOPI access token for an asset. The token is "<userInfoId>-<jwt>" for a logged-in
	 * user or "demo-<jwt>" in demo mode; the WOPI endpoints strip everything up to the first '-'
	 * to get the JWT back and parse the prefix as the user id.
	 */
	@GET
	@Path("tokeng/{assetId}")
	public Response generateToken(@Context HttpServletResponse response, @PathParam("assetId") String assetId) throws IOException {
		if (!AccessChecker.isDemoMode())
			// Check login
			validateAndGetUserInfoId();
		int expire_sec = 3 /*hr*/ * 3600;
		// Three hours is 10800 seconds, and 10800 * 1000 = 10,800,000 ms fits in an int. ttl is
		// therefore an absolute expiry in epoch milliseconds, not a duration.
		long expire = System.currentTimeMillis() + expire_sec * 1000 /*ms*/;

		int orgId = InstanceConfig.getCurrentOrganizationId();
		String jwt = JwtTokens.createAssetTokenForOrg(orgId, assetId, expire_sec);
		
		String access_token;
		if (AccessChecker.isDemoMode())
			access_token = "demo-" + jwt;
		else
			access_token = getSession().getUserInfoId() + "-" + jwt;
		
		return new WDAssetResource.ResponseJson().put("token", access_token).put("ttl", expire).response(response);
	}
	
	/**
	 * WOPI CheckFileInfo: returns name, size, modification time and user identity for an asset as
	 * JSON. Demo-mode calls describe a temp upload; other calls describe a stored asset after the
	 * token is verified.
	 */
	@GET
	@Path("wopi/files/{assetId}")
	public Response wopi_CheckFileInfo(
		@Context HttpServletRequest httpServletRequest,
		@Context HttpServletResponse response,
		@PathParam("assetId") String assetId,
		@QueryParam("access_token") String access_token) throws PersistentException, IOException {

		if (InstanceConfig.isLocked()) {
			throw new ForbiddenException("Workspace is locked (AK007)");
		}
		
		// Keeps the text after the first '-': "42-abc" gives "abc". With no '-', indexOf is -1 and
		// the whole string is kept.
		String token = access_token.substring(access_token.indexOf("-") + "-".length());
		String filename;
		long size;
		String lastModifiedTime;

		if (AccessChecker.isDemoMode()) {
			// tempAssetFile rejects names that resolve outside the temp asset folder, so the path
			// segment cannot reach other files.
			File f = tempAssetFile(getTempAssetFolder(request.getServletContext(), false), assetId);
			if (!f.exists()) {
				Log2.debug("                           \"File Not Found\"");
				throw new NotFoundException();
			}
			// The original upload name was saved under the generated temp name by uploadTempAsset;
			// when that entry has expired, the generated name is shown instead.
			String filenameOfTemp = loadTempAssetInfo(assetId);
			filename = filenameOfTemp != null ? filenameOfTemp : f.getName();
			size = f.length();
			// Formatted in the server's default time zone with no zone suffix.
			lastModifiedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(f.lastModified()));
		}
		else {
			// Find file info
			WebAssetCriteria criteria = new WebAssetCriteria();
			criteria.assetId.eq(assetId);
			criteria.setProjection(Projections.projectionList()
				.add(Projections.property("isPublic"))
				.add(Projections.property("contentType"))
				.add(Projections.property("content"))
				.add(Projections.property("assetId"))
				.add(Projections.property("name"))
				.add(Projections.property("size"))
				.add(Projections.property("createAt"))
				.add(Projections.property("lastModified")));
			Object result = criteria.uniqueResult();
			if (result == null)
				throw new NotFoundException();
			
			// Check access token
			accessCheck(assetId, token).run();
	
			filename = (String) ((Object[])result)[4];
			size = (Long) ((Object[])result)[5];
			long createAt = (Long)((Object[])result)[6];
			long lastModified = (Long)((Object[])result)[7];
			// Reports the later of lastModified and createAt; when both are zero or negative the
			// time is sent as JSON null.
			if (lastModified <= 0 && createAt <= 0) {
				lastModifiedTime = null;
			}
			else {
				lastModifiedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(Math.max(lastModified, createAt)));
			}
		}
		
		String userId;
		String userFriendlyName;
		boolean userCanWrite;
		JsonObject userExtraInfo;
		try {
			// Demo tokens get a fixed Demo identity with write access, and no database lookup is
			// made.
			if (AccessChecker.isDemoMode() && access_token.startsWith("demo-")) {
				userId = "Demo";
				userFriendlyName = "Demo";
				userCanWrite = true;
				userExtraInfo = null;
			}
			else {
				// The user id is the token text before the first '-'. A non-numeric prefix throws
				// NumberFormatException, which the outer catch turns into a read-only Guest.
				int userInfoId = Integer.parseInt(access_token.split("-")[0]);
				
				// Find userInfo name, email
				VPUserCriteria criteria2 = new VPUserCriteria();
				// Only users of the active identity provider are matched. An unknown user throws
				// NotFoundException, which the outer catch also turns into Guest instead of
				// failing the call.
				SamlLoginHandler.restrictToActiveIdp(criteria2);
				VPUserInfoCriteria userInfoCriteria = new VPUserInfoCriteria(criteria2.createCriteria("info", "info"));
				userInfoCriteria.userInfoId.eq(userInfoId);
				criteria2.setProjection(Projections.projectionList()
					.add(Projections.property("info.vpId"))
					.add(Projections.property("info.name"))
					.add(Projections.property("info.email")));
				criteria2.setMaxResults(1);
				Object result2 = criteria2.uniqueResult();
				if (result2 == null) throw new NotFoundException();
				userId = (String)((Object[])result2)[0];
				userFriendlyName = (String)((Object[])result2)[1];
				userCanWrite = true;
				// Failure while building mail and avatar drops only UserExtraInfo; the resolved
				// user identity is kept.
				try {
					userExtraInfo = new JsonObject();
					String email = (String)((Object[])result2)[2];
					String domainUrl = InstanceConfig.getCurrentOrganization().getServerBaseUrl() + "rest/diagrams";
					userExtraInfo.addProperty("mail", email);
					userExtraInfo.addProperty("avatar", domainUrl + "/projects/members/" + userInfoId + "/photo");
				}
				catch (Exception e) {
					Log2.logException(e);
					userExtraInfo = null;
				}
			}
		}
		catch (Exception e) {
			Log2.logException(e);
			userId = null;
			userFriendlyName = "Guest";
			userCanWrite = false;
			userExtraInfo = null;
		}
		
		// The keys passed with true send an empty string as JSON null, not as "".
		return new WDAssetResource.ResponseJson()
			.put("BaseFileName", filename)
			.put("Size", size)
			.put("LastModifiedTime", lastModifiedTime, true)
			.put("UserId", userId, true)
			.put("UserFriendlyName", userFriendlyName, true)
			.put("UserCanWrite", userCanWrite)
			.put("UserExtraInfo", userExtraInfo)
			.put("PostMessageOrigin", "https://online.acme-modeler.example")
			.put("IsUserRestricted", true)
			.put("IsUserLocked", true)
			.response(response);
	}
	
	/**
	 * Renames an office document and its linked web diagram, keeping each old extension: new name
	 * "Report" with old "draft.docx" gives "Report.docx". Both rows are saved in one transaction
	 * under the asset's write lock. The response echoes the name without an extension.
	 */
	@POST
	@Path("rename-office-document/{assetId}")
	public Response renameOfficeDocument(@Context HttpServletRequest httpServletRequest, @Context HttpServletResponse response, @PathParam("assetId") String assetId, @QueryParam("access_token") String access_token, @QueryParam("name") String name) throws PersistentException, IOException {
		if (InstanceConfig.isLocked()) {
			throw new ForbiddenException("Workspace is locked (AK007)");
		}
		
		// Strips the "<user>-" prefix so only the JWT is verified.
		access_token = access_token.substring(access_token.indexOf("-") + "-".length());
		// Check access token
		accessCheck(assetId, access_token).run();

		// Taken after the token check, so rejected callers never wait on the lock.
		ReadWriteLock lock = assetLocks.getLock(assetId);
		lock.writeLock().lock();
		try {
			PersistentTransaction t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			try {
				WebAssetCriteria criteria = new WebAssetCriteria();
				criteria.assetId.eq(assetId);
				WebAsset asset = criteria.uniqueWebAsset();
				if (asset == null)
					throw new NotFoundException();
				{
					String oldName = asset.getName();
					String newName = name + getFileExtension(oldName);
					asset.setName(newName);
					WebAssetDAO.save(asset);
				}

				WebDiagramCriteria webDiagramCriteria = new WebDiagramCriteria();
				// The diagram is found by galleryId equal to the asset's sourceId; when none
				// matches, only the asset is renamed.
				webDiagramCriteria.galleryId.eq(asset.getSourceId());
				WebDiagram webDiagram = webDiagramCriteria.uniqueWebDiagram();
				if (webDiagram != null) {
					String oldName = webDiagram.getName();
					String newName = name + getFileExtension(oldName);
					webDiagram.setName(newName);
					WebDiagramDAO.save(webDiagram);
				}

				t.commit();
			}
			catch (PersistentException e) {
				// t cannot be null here because it is assigned before this try begins; rollback
				// undoes both saves together.
				if (t != null) t.rollback();
				throw e;
			}
		}
		finally {
			lock.writeLock().unlock();
		}

		return new WDAssetResource.ResponseJson()
			.put("Name", name)
			.response(response);
	}
	
	/**
	 * WOPI GetFile. A demo token in demo mode reads the temp upload after verifying the JWT; every
	 * other call goes through getContentImpl with allowIfPublic off, so the JWT is checked even
	 * for public assets.
	 */
	@GET
	@Path("wopi/files/{assetId}/contents")
	public Response wopi_getFileContents(@Context HttpServletResponse response, @PathParam("assetId") String assetId, @QueryParam("access_token") String access_token) throws PersistentException, IOException, SQLException {
		String token = access_token.substring(access_token.indexOf("-") + "-".length());
		
		// Both conditions are required: a demo-prefixed token outside demo mode goes down the
		// stored-asset path, where its JWT must still verify.
		if (AccessChecker.isDemoMode() && access_token.startsWith("demo-")) {
			// Check access token
			accessCheck(assetId, token).run();

			Response resp = getTempAssetContent(response, assetId);
			return resp;
		}
		
		GetContentOptions options = new GetContentOptions();
		options.setAllowIfPublic(false);
		return getContentImpl(request, response, assetId, options, null, false, accessCheck(assetId, token));		
	}

	/**
	 * WOPI PutFile. The token is verified before anything is written. In demo mode the body
	 * overwrites the temp upload and is then forwarded to the user's own WOPI endpoint when
	 * redirectToUserWopi stored a link; otherwise writeAssetContent replaces the stored asset's
	 * content.
	 */
	@POST
	@Path("wopi/files/{assetId}/contents")
	public Response wopi_updateFileContents(@Context HttpServletRequest httpServletRequest, @Context HttpServletResponse response, @PathParam("assetId") String assetId, @QueryParam("access_token") String access_token, InputStream content) throws PersistentException, IOException {
		if (InstanceConfig.isLocked()) {
			throw new ForbiddenException("Workspace is locked (AK007)");
		}
		
		String token = access_token.substring(access_token.indexOf("-") + "-".length());
		// Check access token
		accessCheck(assetId, token).run();

		if (AccessChecker.isDemoMode() && access_token.startsWith("demo-")) {
			File f = tempAssetFile(getTempAssetFolder(request.getServletContext(), false), assetId);
			OutputStream out = new FileOutputStream(f);
			FileCopier.copy(content, out);
			out.close();
			
			// [anon-asset]
			final String wopianon2user = loadAnonWopi(assetId);
			Log2.debug("[anon-asset] Get from session: wopianon2user found = " + (wopianon2user != null));
			if (wopianon2user == null) {
				Log2.debug("Anon X-> to User (2)? " + assetId);
			}
			else {
				try {
					JsonParser parser = new JsonParser();
					JsonObject jsonObject = parser.parse(wopianon2user).getAsJsonObject();
					// The record must name this same temp asset; a mismatch is only logged and
					// nothing is forwarded.
					if (!assetId.equals(jsonObject.get("assetId").getAsString()))
						Log2.debug("Anon X-> to User (1)? " + assetId);
					else {
						String user_assetId = jsonObject.get("user_assetId").getAsString();
						String user_wopi = jsonObject.get("user_wopi").getAsString();
						String user_access_token = jsonObject.get("user_access_token").getAsString();
	
						// Builds
						// <user_wopi>/<user_assetId>/contentsfromanon/<assetId>?access_token=<user
						// token>, which wopi_updateFileContentsFromAnonWopi serves on the target
						// side.
						String url = new StringBuffer()
							.append(user_wopi).append("/")
							.append(user_assetId).append("/")
							.append("contentsfromanon").append("/")
							.append(assetId)
							.append("?access_token=")
							.append(user_access_token)
							.toString();
						
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						OutputStream anon_out = connection.getOutputStream();
						// Re-reads the temp file just written, so the forwarded body is exactly
						// what was saved locally.
						InputStream anon_in = new FileInputStream(f);
						FileCopier.copy(anon_in, anon_out);
						anon_in.close();
						anon_out.close();
						
						int responseCode = connection.getResponseCode();
						// A non-2xx answer throws, but the catch below only logs it, so the demo
						// save still reports success to the editor.
						if (responseCode < HttpURLConnection.HTTP_OK || responseCode > 299) {
							Log2.debug("Anon X-> to User (failed)? " + responseCode);
							Log2.debug(" --- ");
							Log2.debug(user_wopi);
							Log2.debug(assetId);
							throw new WebApplicationException(responseCode);
						}
						Log2.debug("Anon copied file to User: " + user_wopi);
					}
				}
				catch (Exception e) {
					Log2.debug("Anon X-> to User (exception)? " + assetId);
					Log2.logException(e);
				}
			}
			
			// Describes the saved temp file; LastModifiedTime uses the server's default zone.
			return new WDAssetResource.ResponseJson()
				.put("Size", f.length())
				.put("LastModifiedTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(f.lastModified())), true)
				.put("UserCanWrite", true)
				.response(response);
		}

		// Non-demo saves go through the shared locked writer.
		return writeAssetContent(response, assetId, content);
	}	
	
	/**
	 * Target of the demo forward built in wopi_updateFileContents: replaces a stored asset's
	 * content with a temp upload's bytes.
	 */
	@POST
	@Path("wopi/files/{assetId}/contentsfromanon/{anon_assetId}")
	public Response wopi_updateFileContentsFromAnonWopi(
		@Context HttpServletResponse response,
		@PathParam("assetId") String assetId,
		@PathParam("anon_assetId") String anon_assetId,
		@QueryParam("access_token") String access_token,
		InputStream content
		) throws PersistentException, IOException {
		if (InstanceConfig.isLocked()) {
			throw new ForbiddenException("Workspace is locked (AK007)");
		}
		
		access_token = access_token.substring(access_token.indexOf("-") + "-".length());
		// Check access token
		accessCheck(assetId + anon_assetId, access_token).run();
		
		return writeAssetContent(response, assetId, content);
	}

	/**
	 * Overwrites an asset's content file from a stream and refreshes its row, all under the
	 * asset's write lock. With a null content and no content file, updateAssetImpl skips its
	 * content branch and records only size, hash and lastModified. Office documents linked to a
	 * web diagram then get their timestamps synced and a page-1 thumbnail requested from the
	 * office converter.
	 */
	private static Response writeAssetContent(HttpServletResponse response, String assetId, InputStream content) throws IOException, PersistentException {
		ReadWriteLock lock = assetLocks.getLock(assetId);
		lock.writeLock().lock();
		try {
			// The directory is created if needed, and the file is truncated and rewritten in
			// place.
			final File file = getAssetFile(assetId, true);
			OutputStream out = new FileOutputStream(file);
			FileCopier.copy(content, out);
			out.close();
			
			// Hashing the file just written lets updateAssetImpl store the hash without decoding
			// content itself.
			String content64hash = FileHasher.hashFile(file);
			long fileSize = file.length();
			WDUpdateAssetDTO dto = new WDUpdateAssetDTO();
			dto.setId(assetId);
			dto.setSize(fileSize);
			UpdateAssetReturnObject returnObject = new UpdateAssetReturnObject();
			// updateAssetImpl fills returnObject with the saved row, so the type and source checks
			// below see the asset's current values.
			updateAssetImpl(assetId, dto, null, null, content64hash, false, returnObject);
			
			// Generate thumbnail
			if (
				officeDocumentType.equals(returnObject.getType()) &&
				"webdiagram_uuid".equals(returnObject.getSource())
			) {
				WebDiagramCriteria webDiagramCriteria = new WebDiagramCriteria();
				webDiagramCriteria.galleryId.eq(returnObject.getSourceId());
				WebDiagram webDiagram = webDiagramCriteria.uniqueWebDiagram();

				WebDiagramRevisionCriteria webDiagramRevisionCriteria = new WebDiagramRevisionCriteria();
				webDiagramRevisionCriteria.createDiagramCriteria().galleryId.eq(returnObject.getSourceId());
				// Revisions are ordered newest first, so index 0 is the latest one.
				webDiagramRevisionCriteria.revision.order(false);
				WebDiagramRevision[] webDiagramRevisions = webDiagramRevisionCriteria.listWebDiagramRevision();

				// The whole thumbnail step is skipped when the diagram or its revisions are
				// missing.
				if (webDiagram != null && webDiagramRevisions != null && webDiagramRevisions.length > 0) {
					WebDiagramRevision webDiagramRevision = webDiagramRevisions[0];

					PersistentTransaction t = null;
					try {
						t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
						// The diagram and its latest revision take the asset's lastModified so all
						// three show the same time.
						webDiagramRevision.setModifiedAt(returnObject.getLastModified());
						webDiagram.setLastModifiedAt(returnObject.getLastModified());
						WebDiagramDAO.save(webDiagram);
						WebDiagramRevisionDAO.save(webDiagramRevision);
						t.commit();
					}
					catch (PersistentException e) {
						// A failure here is rolled back and swallowed; thumbnail generation still
						// goes ahead.
						if (t != null) t.rollback();
					}

					String thumbnailUrl = null;
					// The converter route is chosen by content type: Word, PowerPoint and Excel
					// kinds each map to a route that renders page 1 as PNG.
					if (returnObject.isDocument()) {
						thumbnailUrl = AccessChecker.getInstance().getConfig().getOfficeConverterUrl() + "convert/word/png/1";
					}
					else if (returnObject.isPresentation()) {
						thumbnailUrl = AccessChecker.getInstance().getConfig().getOfficeConverterUrl() + "convert/powerpoint/png/1";
					}
					else if (returnObject.isSpreadsheet()) {
						thumbnailUrl = AccessChecker.getInstance().getConfig().getOfficeConverterUrl() + "convert/excel/png/1";
					}
					
					if (thumbnailUrl != null) {
						String name = returnObject.getName();
						int pId = webDiagram.getProjectId();
						int dId = webDiagram.getDiagramId();
						// Resolves the page-1 thumbnail PNG path for this diagram's project and
						// diagram ids.
						File pngFile = WebDiagramFiles.getThumbnailPngFile(TWProjectDAO.loadByProjectId(pId), dId, 1);
						final String convertUrl = thumbnailUrl;
						
						// Conversion runs on its own thread, so the save response does not wait
						// for it; errors and non-200 answers are only logged.
						new Thread(new Runnable() {
							public void run() {
								try {
									HttpToFile httpToFile = new HttpToFile();
									HttpResponse httpResponse = httpToFile.goPost(
										convertUrl,
										new String[] { "cloudMode", "token" },
										new String[] { InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD ? "1" : "0", "<CONVERT_API_TOKEN>"},
										"file", file, name);
									if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
										// The PNG is written only on HTTP 200, so a failed
										// conversion leaves any earlier thumbnail in place.
										httpToFile.writeToFile(pngFile);
									}
									else {
										Log2.error(convertUrl + " " + httpResponse.getStatusLine());
									}
								}
								catch (Exception e) {
									Log2.logException(e);
								}
							}
						}).start();
					}
					else {
						Log2.error("Thumbnail not support for contentType: " + returnObject.getContentType() + ", " + returnObject.getName());
					}
				}
			}
			
			// A zero or negative lastModified is sent as JSON null.
			boolean lastModified = returnObject.getLastModified() > 0;
			return new WDAssetResource.ResponseJson()
				.put("Size", fileSize)
				.put("LastModifiedTime", lastModified ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(returnObject.getLastModified())) : null, true)
				.put("UserCanWrite", true)
				.response(response);
		}
		finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Links a demo-mode temp asset to a user's own asset and WOPI endpoint for four hours, so a
	 * later demo save is forwarded there by wopi_updateFileContents. user_wopi must start with
	 * this server's default base URL plus a slash: a base B or B/ both give the prefix B/.
	 */
	@GET
	@Path("redirecttouserwopi/{assetId}/{user_assetId}")
	public Response redirectToUserWopi(
		@Context HttpServletRequest request,
		@PathParam("assetId") String assetId,
		@PathParam("user_assetId") String user_assetId,
		@QueryParam("access_token") String access_token,
		@QueryParam("user_wopi") String user_wopi) {
		
		final String log =
			"[anon-asset] redirect anon2user: \n\t" + assetId + ", \n\t" + user_assetId + ", \n\t" + user_wopi;
		Log2.debug(log);
		// the demo save posts the content to user_wopi: it stays on this server's address
		String baseUrl = InstanceConfig.getDefaultBaseUrl();
		if (user_wopi == null || !user_wopi.startsWith(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")) {
			throw new BadRequestException("The WOPI address is not on this server.");
		}
		
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("assetId", assetId);
		jsonObject.addProperty("user_assetId", user_assetId);
		jsonObject.addProperty("user_access_token", access_token);
		jsonObject.addProperty("user_wopi", user_wopi);
		
		// Overwrites any earlier link for the same temp asset id.
		storeAnonWopi(assetId, new Gson().toJson(jsonObject));
		
		Log2.debug("[anon-asset] Store in session: wopianon2user for " + assetId);
		return Response.ok().build();
	}
	
	/**
	 * Key is "wopianon2userMap:" plus the asset id, expiring after 4 * 3600 = 14400 seconds.
	 */
	private static void storeAnonWopi(String assetId, String uri) {
		RedisStore.instance.setWithExpiry("wopianon2userMap:" + assetId, 4 * 3600, uri);
	}
	
	private static String loadAnonWopi(String assetId) {
		String key = "wopianon2userMap:" + assetId;
		int expired_seconds = 4 * 3600;
		// Uses the same key and 14400-second expiry as storeAnonWopi, so the link lives as long as
		// the demo session keeps saving.
		return RedisStore.instance.getAndRefresh(key, expired_seconds);
	}
	

	/**
	 * Lazily creates the 30-thread resize pool. The pool caps how many ResizeImageRunnable jobs
	 * run at once; getContentImpl blocks on each job it submits.
	 */
	private static ExecutorService getResizeExecutor() {
		if (resizeExecutor == null) {
			resizeExecutor = Executors.newFixedThreadPool(30);
		}
		return resizeExecutor;
	}
	
	private static File tempDir;
	private static boolean tempDirChecked;
	/**
	 * Resolves java.io.tmpdir once per JVM. If it is missing or not a directory, tempDir stays
	 * null for good, resizedFileFor then returns null, and content is always served unresized.
	 */
	private static File getTempDir() {
		if (!tempDirChecked) {
			tempDirChecked = true;
			try {
				String javaIoTmpdir = System.getProperty("java.io.tmpdir");
				if (javaIoTmpdir != null) {
					File f = new File(javaIoTmpdir);
					if (f.exists() && f.isDirectory()) {
						tempDir = f;
					}
				}
			} catch (Exception e) {
				Log2.logException(e);
			}
		}
		return tempDir;
	}

	/**
	 * Names the resized copy "<exportSession>-<maxArea>-<aniMaxArea>-<assetId>" in the temp
	 * folder. For example, session s1 with maxArea 1000000 and no aniMaxArea gives
	 * "s1-1000000-null-<assetId>". A null result means no resizing: no options, no export session,
	 * both limits null, or no usable temp folder.
	 */
	private static File resizedFileFor(String assetId, GetContentOptions options, File tempFolder) {
		if (assetId == null ||
			options == null ||
			options.getExportSession() == null ||
			options.getMaxArea() == null && options.getAniMaxArea() == null ||
			tempFolder == null ||
			!tempFolder.exists() ||
			!tempFolder.isDirectory()
		) {
			return null;
		}

		return new File(tempFolder, 
			options.getExportSession() +
			"-" + String.valueOf(options.getMaxArea()) +
			"-" + String.valueOf(options.getAniMaxArea()) +
			"-" + assetId
		);
	}

	/**
	 * contentLockMonitor guards contentLocks. The map holds one GetContentLock per resize key
	 * while at least one request is using it.
	 */
	private static final Object contentLockMonitor = new Object();
	private static final HashMap<String, GetContentLock> contentLocks = new HashMap<String, GetContentLock>();
	/**
	 * Delay before scheduled temp files are deleted: 1000 * 60 * 20 = 1,200,000 ms, 20 minutes.
	 */
	private static final long cleanupDelayMillis = 1000 * 60 * 20;

	/**
	 * Returns the lock that serializes work on one resized copy. Requests with the same session,
	 * limits and asset share one object, so only the first resizes and the rest wait, then find
	 * the finished file. A request without resize options gets a private lock with a null key that
	 * is never stored.
	 */
	private static GetContentLock acquireContentLock(String assetId, GetContentOptions options) {
		GetContentLock lock;

		synchronized (contentLockMonitor) {
			if (
				assetId == null ||
				options == null ||
				options.getExportSession() == null ||
				options.getMaxArea() == null && options.getAniMaxArea() == null
			) {
				lock = new GetContentLock(null) { };
			}
			else {
				// The map key joins the same fields as resizedFileFor but with no separators; it
				// only has to tell requests apart, not name a file.
				String key = options.getExportSession() + options.getMaxArea() + options.getAniMaxArea() + assetId;
				lock = contentLocks.get(key);
				if (lock == null) {
					lock = new GetContentLock(key) { };
					contentLocks.put(key, lock);
				}
			}

			// Raising the count inside the monitor stops releaseContentLock from removing a lock
			// that another thread has just fetched.
			lock.increaseCount();
		}

		return lock;
	}

	/**
	 * Drops one holder; the shared entry is removed when the last holder leaves, so the map only
	 * holds keys in use.
	 */
	private static void releaseContentLock(GetContentLock lock) {
		synchronized (contentLockMonitor) {
			lock.decreaseCount();
			String key = lock.getKey();
			if (key != null && lock.getCount() == 0) {
				contentLocks.remove(key);
			}
		}
	}

	/**
	 * cleanupMonitor guards cleanupFiles; cleanupThread is created once, on the first
	 * scheduleCleanup call.
	 */
	final static Object cleanupMonitor = new Object();
	final static ArrayList<CleanupFileInfo> cleanupFiles = new ArrayList<CleanupFileInfo>();
	static Thread cleanupThread;

	/**
	 * Queues a file for deletion 20 minutes from now. The first call starts one daemon thread that
	 * runs for the JVM's lifetime: each pass removes and deletes one expired file, or sleeps a
	 * second when none is due.
	 */
	private static void scheduleCleanup(File file) {
		synchronized (cleanupMonitor) {
			cleanupFiles.add(new CleanupFileInfo(file, System.currentTimeMillis() + cleanupDelayMillis));
			if (cleanupThread == null) {
				cleanupThread = new Thread() {
					@Override
					public void run() {
						while (true) {
							try {
								CleanupFileInfo fileInfo = null;
								long now = System.currentTimeMillis();
								synchronized (cleanupMonitor) {
									// Only one expired entry is taken per pass, so a backlog
									// drains one file per loop without sleeping between them.
									for (CleanupFileInfo f : cleanupFiles) {
										if (f.getExpire() <= now) {
											fileInfo = f;
											break;
										}
									}
								}

								if (fileInfo != null) {
									synchronized (cleanupMonitor) {
										cleanupFiles.remove(fileInfo);
									}
									// The delete runs outside the monitor so scheduling callers
									// are not held up by file I/O.
									fileInfo.getFile().delete();
								}
								else {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										Log2.logException(e);
									}
								}
							}
							catch (Exception e) {
								Log2.logException(e);
							}
						}
					}
				};
				cleanupThread.setDaemon(true);
				cleanupThread.start();
			}
		}
	}

	/**
	 * Shared content path behind the GET and WOPI endpoints. It resolves the asset row, runs
	 * accessCheck when needed, optionally swaps in a resized copy, then streams either an
	 * in-memory stream with a fixed length or a file through range-aware serving. The JAX-RS
	 * Response returned only echoes the servlet status, because the body has already been written.
	 */
	public static Response getContentImpl(
		final HttpServletRequest request,
		final HttpServletResponse response,
		String pathAssetId,
		GetContentOptions options,
		String overriddenName,
		boolean asDownload,
		Runnable accessCheck
	) throws PersistentException, IOException, SQLException, FileNotFoundException {
		if (InstanceConfig.isLocked()) {
			throw new ForbiddenException("Workspace is locked (AK007)");
		}
		
		// A render-server caller bypasses accessCheck for every asset.
		final boolean isRenderServer = isRenderServer(request);

		// assetId may contains extension for caching
		String assetId = pathAssetId;
		int p = assetId.indexOf('.');
		if (p > 0) {
			assetId = assetId.substring(0, p);
		}
		
		// Load asset info
		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.assetId.eq(assetId);
		criteria.setProjection(Projections.projectionList()
			.add(Projections.property("isPublic"))
			.add(Projections.property("contentType"))
			.add(Projections.property("content"))
			.add(Projections.property("assetId"))
			.add(Projections.property("name")));
		Object result = criteria.uniqueResult();
		if (result == null)
			throw new NotFoundException();
		
		// A null options object means public assets are open; WOPI passes false, so the check runs
		// even for public assets.
		boolean allowIfPublic = options == null ? true : options.isAllowIfPublic();
		boolean isPublic = (Boolean)((Object[])result)[0];
		if ((!isPublic || !allowIfPublic) && !isRenderServer) {
			// Check login
			accessCheck.run();
		}
		
		String contentType = (String)((Object[])result)[1];
		Blob blob = (Blob)((Object[])result)[2];
		File file = null;
		// Index 3 is the assetId, which names the content file.
		String filename = (String)((Object[])result)[3];
		String defaultName = (String)((Object[])result)[4];
		InputStream inputStream = null;
		int contentLength = 0;
		
		// Acquired before the try so the finally always releases exactly what was acquired, even
		// when resizing throws.
		GetContentLock resizeLock = acquireContentLock(assetId, options);
		File resizedFile = resizedFileFor(assetId, options, getTempDir());
		
		try {
			// Requests sharing a resize key wait here, so a second request sees the first one's
			// finished resized file rather than starting its own.
			synchronized (resizeLock) {

				// Case order: a non-empty resized file from an earlier request is reused; a
				// content blob is copied to "<resized>-orig" when resizing, or streamed as it is
				// otherwise; and with no blob, the content file is used and must exist.
				if (resizedFile != null && resizedFile.exists() && resizedFile.length() > 0) {
					file = resizedFile;
				}
				else if (blob != null) {
					if (resizedFile != null) {
						// The blob copy is itself a temp file, scheduled for deletion like the
						// resized output.
						file = new File(resizedFile.getParentFile(), resizedFile.getName() + "-orig");
						if (!file.exists()) {
							file.createNewFile();
							file.deleteOnExit();
							scheduleCleanup(file);
							OutputStream fileOutputStream = new FileOutputStream(file);
							FileCopier.copy(blob.getBinaryStream(), fileOutputStream);
							fileOutputStream.close();
						}
					}
					else {
						inputStream = blob.getBinaryStream();
						// Narrowed to int for setContentLength.
						contentLength = (int)blob.length();
					}
				}
				else {
					file = getAssetFile(filename, false);
					if (!file.exists()) {
						throw new NotFoundException();
					}
				}
				
				// The reference comparison is false only when the reused resized file was chosen
				// above, so an existing copy is never resized again.
				if (file != null && resizedFile != null && file != resizedFile) {
					try {
						// submit(...).get() blocks this request until the resize job ends, so the
						// file checks below see its result.
						getResizeExecutor().submit(new ResizeImageRunnable(assetId, file, resizedFile, options)).get();

						if (!resizedFile.exists() || resizedFile.length() <= 0) {
							Log2.warn("resize image failed " + assetId + " " + options.getExportSession() + " " + options.getMaxArea() + " " + options.getAniMaxArea());
						}

						// An empty output is deleted, and a missing output is also replaced by the
						// original file; a good output is kept for 20 minutes so later requests in
						// the same session reuse it.
						if (resizedFile.exists()) {
							if (resizedFile.length() == 0) {
								resizedFile.delete();
								resizedFile = file;
							}
							else {
								resizedFile.deleteOnExit();
								scheduleCleanup(resizedFile);
							}
						}
						else {
							resizedFile = file;
						}
						// When resizing was attempted, the result is streamed with a fixed
						// Content-Length through the branch below, not through range serving.
						inputStream = new FileInputStream(resizedFile);
						contentLength = (int)resizedFile.length();
					} catch (Exception e) {
						// A resize error is only logged; inputStream stays null, so the original
						// file is served through the range branch.
						Log2.logException(e);
					}
				}
			}
		} 
		finally {
			releaseContentLock(resizeLock);
		}
		
		// The in-memory branch: a blob or a resized file, with a fixed Content-Length, and
		// application/octet-stream when no type is stored.
		if (inputStream != null) {
			if (contentType == null) {
				contentType = "application/octet-stream";
			}
			response.setContentType(contentType);
			if (asDownload)
				response.setHeader("Content-Disposition", "attachment; filename=\"" + (overriddenName != null ? overriddenName : defaultName) + "\"");
			ServletOutputStream out = response.getOutputStream();
			response.setContentLength(contentLength);
			FileCopier.copy(inputStream, out);
			inputStream.close();
			out.close();
		}
		else {
			// The file branch uses a throwaway HttpServlet so RangeResponse.serve can answer Range
			// requests; this is the case for unresized files and for reused resized copies.
			final File file_ = file;
			final String contentType_ = contentType;
			try {
				new HttpServlet() {
					@Override
					public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
						resp.setContentType(contentType_);
						if (asDownload)
							response.setHeader("Content-Disposition", "attachment; filename=\"" + (overriddenName != null ? overriddenName : defaultName) + "\"");
						ServletContext context = req.getServletContext(); 
						resp.setHeader("Accept-Ranges", "bytes");
						resp.setContentLength((int)file_.length());
						RangeResponse.serve(context, request, resp, file_); 
					}
				}.doGet(request, response);
			} catch (ServletException e) {
				Log2.logException(e);
			}
		}

		// The status is whatever the servlet layer set while writing, such as 206 for a range
		// reply.
		return Response.status(response.getStatus()).build();
	}
	
	public boolean isRenderServer() {
		return isRenderServer(request);
	}
	
	/**
	 * True only in cloud mode, when a render-server secret is configured and the User-Agent ends
	 * with "RenderServer/" plus that secret. With a null secret no request qualifies.
	 */
	public static boolean isRenderServer(HttpServletRequest request) {
		if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
			String secret = AccessChecker.getInstance().getConfig().getRenderServerSecret();
			if (secret != null) {
				String userAgent = request.getHeader("User-Agent");
				if (userAgent != null && userAgent.endsWith("RenderServer/" + secret)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Full JSON update of one asset under its write lock. Null DTO fields leave the stored values
	 * as they are, and content is replaced only when the DTO carries base64 content.
	 */
	@PUT
	@Path("{assetId}")
	@Consumes("application/json")
	public void updateAsset(
		@PathParam("assetId") String assetId,
		WDUpdateAssetDTO updateAssetDto
	) throws PersistentException {
		if (!isRenderServer()) {
			// Check login
			validateAndGetUserInfoId();
		}

		ReadWriteLock lock = assetLocks.getLock(assetId);
		lock.writeLock().lock();
		try {
			updateAssetImpl(assetId, updateAssetDto, null, null, false);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Reads a multipart request into an update DTO, or returns null when the request is not
	 * multipart. Known form fields map onto DTO setters and others are ignored. With contentFile
	 * set, the file part is streamed there and the DTO carries no content or size; otherwise it is
	 * held in memory, base64-encoded, with its byte count as size. If there are several file
	 * parts, the last one wins.
	 */
	private WDUpdateAssetDTO parseUploadForm(File contentFile) throws FileUploadException {
		if (ServletFileUpload.isMultipartContent(request)) {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			@SuppressWarnings("rawtypes")
			Iterator iter = upload.parseRequest(request).iterator();
			FileItem fileItem;
			WDUpdateAssetDTO updateAssetDto = new WDUpdateAssetDTO();
			while (iter.hasNext()) {
				fileItem = (FileItem)iter.next();
				if (fileItem.isFormField()) {
					String fieldName = fileItem.getFieldName();
					if ("id".equals(fieldName)) {
						updateAssetDto.setId(fileItem.getString());
					}
					else if ("name".equals(fieldName)) {
						updateAssetDto.setName(fileItem.getString());
					}
					else if ("contentType".equals(fieldName)) {
						updateAssetDto.setContentType(fileItem.getString());
					}
					else if ("type".equals(fieldName)) {
						updateAssetDto.setType(fileItem.getString());
					}
					else if ("source".equals(fieldName)) {
						updateAssetDto.setSource(fileItem.getString());
					}
					else if ("sourceId".equals(fieldName)) {
						updateAssetDto.setSourceId(fileItem.getString());
					}
					else if ("parentId".equals(fieldName)) {
						updateAssetDto.setParentId(fileItem.getString());
					}
					else if ("isPublic".equals(fieldName)) {
						updateAssetDto.setIsPublic(Boolean.valueOf(fileItem.getString()));
					}
				}
				else {
					byte[] contentBytes;
					if (contentFile != null) {
						try {
							FileCopier.copy(fileItem.getInputStream(), new FileOutputStream(contentFile));
						} catch (FileNotFoundException e) {
							Log2.logException(e);
						} catch (IOException e) {
							Log2.logException(e);
						}
					}
					else {
						contentBytes = fileItem.get();
						updateAssetDto.setSize((long) contentBytes.length);
						updateAssetDto.setContent(Base64.getEncoder().encodeToString(contentBytes));
					}
				}
			}
			return updateAssetDto;
		}
		else {
			return null;
		}
	}

	/**
	 * Multipart version of updateAsset. The lock is taken before the body is parsed, and a parse
	 * failure is only logged, so the call answers with no content and no change.
	 */
	@POST
	@Path("{assetId}")
	@Consumes("multipart/form-data")
	public void updateAssetByForm(
		@PathParam("assetId") String assetId
	) throws PersistentException {
		if (!isRenderServer()) {
			// Check login
			validateAndGetUserInfoId();
		}

		try {
			ReadWriteLock lock = assetLocks.getLock(assetId);
			lock.writeLock().lock();
			try {
				WDUpdateAssetDTO updateAssetDto = parseUploadForm(null);
				updateAssetImpl(assetId, updateAssetDto, null, null, false);
			} finally {
				lock.writeLock().unlock();
			}
		} catch (FileUploadException e) {
			Log2.logException(e);
			return;
		}
	}

	/**
	 * Creates an asset from a multipart upload and returns its id. The upload goes to a temp file
	 * that createAssetImpl copies into the assets folder; the temp file is deleted afterwards.
	 * Because createAssetImpl dedupes by hash, the id may belong to an asset that already existed.
	 */
	@POST
	@Consumes("multipart/form-data")
	@Produces("text/plain")
	public String createAssetByForm() throws PersistentException {
		if (!isRenderServer()) {
			// Check login
			validateAndGetUserInfoId();
		}

		try {
			File contentFile = File.createTempFile("asset", ".tmp");
			WDUpdateAssetDTO updateAssetDto = parseUploadForm(contentFile);
			try {
				return createAssetImpl(updateAssetDto, contentFile, null).getAssetId();
			}
			finally {
				contentFile.delete();
			}
		} catch (IOException e) {
			Log2.logException(e);
			throw new InternalServerErrorException();
		} catch (FileUploadException e) {
			Log2.logException(e);
			throw new InternalServerErrorException();
		}
	}

	/**
	 * JSON merge-patch of a stored application/json asset under its write lock. Returns the merged
	 * document as a string.
	 */
	@PATCH
	@Path("{assetId}")
	@Consumes("application/json")
	@Produces("application/json")
	public String patchAsset(
		@PathParam("assetId") String assetId,
		WDUpdateAssetDTO updateAssetDto
	) throws PersistentException {
		if (!isRenderServer()) {
			// Check login
			validateAndGetUserInfoId();
		}

		ReadWriteLock lock = assetLocks.getLock(assetId);
		lock.writeLock().lock();
		try {
			String content = updateAssetImpl(assetId, updateAssetDto, null, null, true);
			return content;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Matches Word-processing content types, including short forms such as application/docx
	 * alongside the registered MIME types.
	 */
	public static boolean isDocument(String contentType) {
		return
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(contentType) ||
			"application/msword".equals(contentType) ||
			"application/vnd.oasis.opendocument.text".equals(contentType) ||
			"application/docx".equals(contentType) ||
			"application/doc".equals(contentType) ||
			"application/odt".equals(contentType);
	}

	/**
	 * Matches presentation content types, in both full and short forms.
	 */
	public static boolean isPresentation(String contentType) {
		return
			"application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(contentType) ||
			"application/vnd.ms-powerpoint".equals(contentType) ||
			"application/vnd.oasis.opendocument.presentation".equals(contentType) ||
			"application/pptx".equals(contentType) ||
			"application/ppt".equals(contentType) ||
			"application/odp".equals(contentType);
	}

	/**
	 * Matches spreadsheet content types, in both full and short forms.
	 */
	public static boolean isSpreadsheet(String contentType) {
		return
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(contentType) ||
			"application/vnd.ms-excel".equals(contentType) ||
			"application/vnd.oasis.opendocument.spreadsheet".equals(contentType) ||
			"application/xlsx".equals(contentType) ||
			"application/xls".equals(contentType) ||
			"application/ods".equals(contentType);
	}

	/**
	 * Convenience overload with no content file and a throwaway return object.
	 */
	public static String updateAssetImpl(String assetId, WDUpdateAssetDTO updateAssetDto, Preprocessor<WebAsset> preprocessor, String hash, boolean isPatch) throws PersistentException {
		return updateAssetImpl(assetId, updateAssetDto, preprocessor, null, hash, isPatch, new UpdateAssetReturnObject());
	}

	/**
	 * Applies an update DTO to one stored asset in its own transaction and returns the merged JSON
	 * for patches, or null otherwise. Callers such as updateAsset and writeAssetContent hold the
	 * asset's write lock; this method only locks the children touched by propagateIsPublic and
	 * releases them in the finally, after commit or rollback. delta tracks the change in stored
	 * bytes and is reported as disk usage.
	 */
	public static String updateAssetImpl(String assetId, WDUpdateAssetDTO updateAssetDto, Preprocessor<WebAsset> preprocessor, File contentFile, String hash, boolean isPatch, UpdateAssetReturnObject returnObject) throws PersistentException {
		// Stored-byte change. For example, an old 5000-byte file replaced by a 3000-byte file
		// gives delta = -2000, reported as kilobytes through SizeUnits.toKilobytes.
		long delta = 0;
		String newContentString = null;

		// Built before the transaction from the base64 content. Content that ImageIO cannot read
		// leaves the thumbnail unset, so the row's thumbnail is left unchanged.
		if (updateAssetDto.getContent() != null && updateAssetDto.getThumbnail() == null) {
			generateThumbnail(updateAssetDto, updateAssetDto.getContent());
		}
		
		List<ReadWriteLock> parentsForWriteLocks = new ArrayList<ReadWriteLock>();
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

			WebAssetCriteria criteria = new WebAssetCriteria();
			criteria.assetId.eq(assetId);
			WebAsset asset = criteria.uniqueWebAsset();
			if (asset == null)
				throw new NotFoundException();

			// Runs on the loaded row before any field changes.
			if (preprocessor != null) {
				preprocessor.preprocess(asset);
			}

			if (isPatch) {
				// Checked against the stored type before any contentType in the DTO is applied, so
				// a patch cannot also change the format.
				if (!"application/json".equals(asset.getContentType())) {
					throw new BadRequestException("Patch only support JSON format");
				}
			}

			if (updateAssetDto.getName() != null)
				asset.setName(updateAssetDto.getName());
			if (updateAssetDto.getDescription() != null)
				asset.setDescription(updateAssetDto.getDescription());
			if (updateAssetDto.getContentType() != null)
				asset.setContentType(updateAssetDto.getContentType());
			if (updateAssetDto.getSize() != null)
				asset.setSize(updateAssetDto.getSize());
			// Replacing a thumbnail subtracts the old blob's length and adds the new one's.
			if (updateAssetDto.getThumbnail() != null) {
				Blob oldThumbnail = asset.getThumbnail();
				if (oldThumbnail != null)
					delta -= oldThumbnail.length();
				Blob thumbnail = toBlob(updateAssetDto.getThumbnail());
				delta += thumbnail.length();
				asset.setThumbnail(thumbnail);
			}

			// The content branch runs for base64 content or a content file, the file taking
			// precedence when both are given.
			if (updateAssetDto.getContent() != null || contentFile != null) {
				File file = getAssetFile(asset.getAssetId(), true);

				// An old content blob is subtracted because it is cleared below; afterwards the
				// content lives only in the file.
				Blob oldContent = asset.getContent();
				if (oldContent != null)
					delta -= oldContent.length();

				// Shallow merge: each top-level key of the update replaces the current one. For
				// example, {"a":1,"b":{"x":1}} patched with {"b":{"y":2}} gives
				// {"a":1,"b":{"y":2}}. The result is re-encoded into the DTO so the write below
				// stores the merged text.
				if (isPatch) {
					try {
						Reader reader;
						if (asset.getContent() != null)
							reader = new InputStreamReader(asset.getContent().getBinaryStream(), "utf-8");
						else
							reader = new InputStreamReader(new FileInputStream(file), "utf-8");
						try {
							JsonParser parser = new JsonParser();
							JsonElement current = parser.parse(reader);
							
							JsonObject currentObj = current.getAsJsonObject();
							JsonObject updateObj = parser.parse(new String(Base64.getDecoder().decode(updateAssetDto.getContent()), "utf-8")).getAsJsonObject();
							for (Map.Entry<String, JsonElement> entry : updateObj.entrySet()) {
								currentObj.add(entry.getKey(), entry.getValue());
							}
							
							newContentString = new Gson().toJson(currentObj);
							updateAssetDto.setContent(Base64.getEncoder().encodeToString(newContentString.getBytes("utf-8")));
						} finally {
							reader.close();
						}
					} catch (UnsupportedEncodingException e) {
						Log2.logException(e);
						throw new PersistentException(e);
					} catch (IOException e) {
						Log2.logException(e);
						if (oldContent != null || file.exists())
							throw new PersistentException(e);
					}
				}
				
				// Clears the blob so content is no longer served from the row.
				asset.setContent(null);

				// The old file size is subtracted before the file is overwritten, so delta nets
				// out to new minus old.
				if (file.exists())
					delta -= file.length();
				if (contentFile != null) {
					FileCopier.copyFile(contentFile, file);
					if (hash == null) {
						try {
							hash = FileHasher.hashFile(contentFile);
						} catch (IOException e) {
							Log2.logException(e);
						}
					}
				}
				else {
					String content64hash = writeDecodedAsset(updateAssetDto.getContent(), file, hash == null);
					if (hash == null) {
						hash = content64hash;
					}
				}

				// An explicit DTO size wins over the written file's length.
				if (updateAssetDto.getSize() == null)
					asset.setSize(file.length());
				delta += file.length();
				
				// Drops conversions derived from the old content, such as cached HTML from
				// getContentHtml.
				AssetConverterCache.deleteCache(asset.getAssetId());
			}
			if (updateAssetDto.getSource() != null) {
				asset.setSource(updateAssetDto.getSource());
			}
			if (updateAssetDto.getSourceId() != null)
				asset.setSourceId(updateAssetDto.getSourceId());
			boolean isPublicFolder = false;
			if (updateAssetDto.getIsPublic() != null) {
				// Propagation is needed only for folders. The type checked is the one in effect
				// after this update, so a contentType change in the same DTO counts.
				if (folderContentType.equals(asset.getContentType())) {
					isPublicFolder = true;
				}
				asset.setIsPublic(updateAssetDto.getIsPublic());
			}

			// isHasParentId tells an explicit null parent, which moves the asset to the top level,
			// from an absent one, which leaves the parent alone.
			if (updateAssetDto.isHasParentId()) {
				asset.setParentId(updateAssetDto.getParentId());
			}
			
			if (hash != null) {
				asset.setHash(hash);
			}
			asset.setLastModified(System.currentTimeMillis());

			// Exposes the fully updated row to the caller before it is saved.
			returnObject.$return(asset);

			WebAssetDAO.save(asset);
			
			if (isPublicFolder) {
				// Runs inside the same transaction, so a failure in a child rolls back the folder
				// change too.
				propagateIsPublic(asset.getAssetId(), updateAssetDto.getIsPublic(), parentsForWriteLocks);
			}

			// Disk usage is tracked only in cloud or embedded mode and only for a non-zero change;
			// the change is counted under category 'o'.
			if (InstanceConfig.isCloudOrEmbedded() && delta != 0) {
				InstanceConfig.getInstance().getEmbeddedServer().accumulateOrganizationDiskUsageByType(SizeUnits.toKilobytes(delta), 'o', true);
			}
			
			t.commit();
		} catch (PersistentException e) {
			Log2.logException(e);
			if (t != null) t.rollback();
			throw e;
		} catch (SQLException e) {
			Log2.logException(e);
			if (t != null) t.rollback();
			throw new PersistentException(e);
		} finally {
			for (ReadWriteLock lock : parentsForWriteLocks) {
				lock.writeLock().unlock();
			}
		}

		return newContentString;
	}

	/**
	 * Sets isPublic on a folder's descendants within the caller's transaction. Direct children
	 * whose flag differs are write-locked and saved, and the locks are added to
	 * parentsForWriteLocks for the caller to release. It then recurses into every sub-folder
	 * whether or not its own flag changed. For example, making F public updates private child D
	 * and sub-folder S, then the recursion updates S's children.
	 */
	static void propagateIsPublic(String folderAssetId, boolean isPublic, List<ReadWriteLock> parentsForWriteLocks) throws PersistentException {
		WebAssetCriteria criteria1 = new WebAssetCriteria();
		criteria1.parentId.eq(folderAssetId);
		criteria1.isPublic.ne(isPublic);
		// Loads only the ids that need changing, then locks each one before loading and saving its
		// row.
		criteria1.setProjection(Projections.property("assetId"));
		@SuppressWarnings("unchecked")
		List<String> propagatedAssets = criteria1.list();
		if (!propagatedAssets.isEmpty()) {
			for (String propagatedAsset : propagatedAssets) {
				ReadWriteLock lock = assetLocks.getLock(propagatedAsset);
				parentsForWriteLocks.add(lock);
				lock.writeLock().lock();
				
				WebAssetCriteria criteria = new WebAssetCriteria();
				criteria.assetId.eq(propagatedAsset);
				WebAsset asset1 = criteria.uniqueWebAsset();
				asset1.setIsPublic(isPublic);
				WebAssetDAO.save(asset1);
			}
		}
		
		// Sub-folders
		WebAssetCriteria criteria2 = new WebAssetCriteria();
		criteria2.parentId.eq(folderAssetId);
		criteria2.contentType.eq(folderContentType);
		criteria2.setProjection(Projections.property("assetId"));
		@SuppressWarnings("unchecked")
		List<String> subFolders = criteria2.list();
		// Recursion visits all sub-folders, including ones that already had the target flag, so
		// deeper rows that differ are still reached.
		if (!subFolders.isEmpty()) {
			for (String subFolder : subFolders) {
				propagateIsPublic(subFolder, isPublic, parentsForWriteLocks);
			}
		}
	}

	/**
	 * Creates a folder row with the folder content type and no content. The id may be chosen by
	 * the client and is kept as given. Visibility defaults to private. Folders never have a hash,
	 * so saveAsset's dedupe never merges them.
	 */
	@POST
	@Path("/folder")
	@Consumes("application/json")
	@Produces("text/plain")
	public String createFolder(WDAssetDTO assetDto) throws PersistentException {
		if (!isRenderServer()) {
			// Check login
			validateAndGetUserInfoId();
		}
		
		WDAssetDTO folderDto = new WDAssetDTO();
		folderDto.setId(assetDto.getId());
		folderDto.setName(assetDto.getName());
		folderDto.setIsPublic(assetDto.getIsPublic() == null ? false : assetDto.getIsPublic());
		folderDto.setType(assetDto.getType());
		folderDto.setParentId(assetDto.getParentId());
		folderDto.setContentType(folderContentType);

		WebAsset asset = createAssetImpl(folderDto, null, null);
		return asset.getAssetId();
	}

	/**
	 * Creates an asset from JSON. With a URL, the body is downloaded to a temp file; the
	 * response's content type is used when the DTO gives none, and a non-2xx status is passed on
	 * as the error status. Without a URL, the DTO's base64 content is stored. The result may be an
	 * existing asset's id when dedupe matches.
	 */
	@POST
	@Consumes("application/json")
	@Produces("text/plain")
	public String createAsset(final WDCreateAssetDTO assetDto) throws PersistentException {
		if (!isRenderServer()) {
			// Check login
			validateAndGetUserInfoId();
		}
		
		if (assetDto.getUrl() != null) {
			try {
				URL url = new URL(assetDto.getUrl());
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				int httpStatus = connection.getResponseCode();
				if (!(httpStatus >= HttpURLConnection.HTTP_OK && httpStatus <= 299)) {
					throw new WebApplicationException(httpStatus);
				}
				InputStream content = connection.getInputStream();
				File contentFile = File.createTempFile("asset", ".tmp");
				try {
					try {
						FileCopier.copyToFile(content, contentFile);
					}
					finally {
						content.close();
					}
					
					if (assetDto.getContentType() == null) {
						assetDto.setContentType(connection.getContentType());
					}
					WebAsset asset = createAssetImpl(assetDto, contentFile, null);
					return asset.getAssetId();
				}
				finally {
					contentFile.delete();
				}
			} catch (IOException e) {
				Log2.logException(e);
				throw new InternalServerErrorException();
			}
		}
		else {
			WebAsset asset = createAssetImpl(assetDto, null, null);
			return asset.getAssetId();
		}
	}
	
	/**
	 * Converts a stored office file into a book-pdf pair and returns the new ids as JSON. A repeat
	 * conversion finds the earlier book copy and reuses its id, parent, description, creation time
	 * and visibility, plus the id of its PDF, so both rows are overwritten rather than duplicated.
	 */
	@POST
	@Path("/pdf/{assetId}")
	@Produces("application/json")
	public String copyAssetAndPdf(@PathParam("assetId") String assetId) throws PersistentException {
		if (AccessChecker.isDemoMode()) {
			return createAssetAndPdf(null);
		}

		// Copy
		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.assetId.eq(assetId);
		WebAsset asset = criteria.uniqueWebAsset();
		WDAssetDTO assetDto = toDto(asset);

		String pdfAssetId = null;
		// An earlier copy is found by source office-document, sourceId equal to this asset and
		// type book-pdf; its PDF is then found through source office-document-pdf-source pointing
		// back at that copy.
		WebAssetCriteria criteria2 = new WebAssetCriteria();
		criteria2.source.eq(officeDocumentType);
		criteria2.sourceId.eq(assetId);
		criteria2.type.eq("book-pdf");
		WebAsset existedPdfAsset = criteria2.uniqueWebAsset();
		if (existedPdfAsset != null) {
			assetDto.setParentId(existedPdfAsset.getParentId());
			assetDto.setId(existedPdfAsset.getAssetId());
			assetDto.setDescription(existedPdfAsset.getDescription());
			assetDto.setCreateAt(existedPdfAsset.getCreateAt());
			assetDto.setIsPublic(existedPdfAsset.getIsPublic());
			
			criteria2 = new WebAssetCriteria();
			criteria2.source.eq("office-document-pdf-source");
			criteria2.sourceId.eq(existedPdfAsset.getAssetId());
			criteria2.type.eq("book-pdf");
			WebAsset existedOriginAsset = criteria2.uniqueWebAsset();
			if (existedOriginAsset != null) {
				pdfAssetId = existedOriginAsset.getAssetId();
			}
		}
		else {
			// First conversion: a fresh random parent id groups the pair, and clearing the id
			// makes saveAsset generate a new one.
			assetDto.setParentId(UUID.randomUUID().toString());
			assetDto.setId(null);
		}
		assetDto.setSource(officeDocumentType);
		assetDto.setSourceId(assetId);
		assetDto.setType("book-pdf");

		// Reads the whole content file into memory as base64; a missing file leaves the DTO with
		// the source row's null content.
		File contentFile = getAssetFile(assetId, false);
		if (contentFile.exists()) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = new FileInputStream(contentFile);
				FileCopier.copy(in, out);
				assetDto.setContent(Base64.getEncoder().encodeToString(out.toByteArray()));
				out.close();
				in.close();
			} catch (IOException e) {
				Log2.logException(e);
			}
		}
		
		return createPdfAsset(assetDto, true, pdfAssetId);
	}

	@POST
	@Path("/pdf")
	@Consumes("application/json")
	@Produces("application/json")
	public String createAssetAndPdf(WDAssetDTO assetDto) throws PersistentException {
		return createPdfAsset(assetDto, false, null);
	}

	/**
	 * Converts base64 content to PDF and stores the source and the PDF as a linked pair. E-book
	 * names use EbookConverter and all others MultipartConverter; a null result gives 500. Demo
	 * mode writes both files to the temp asset folder and returns their temp URLs. Otherwise the
	 * source is saved first, then the PDF with source office-document-pdf-source and sourceId
	 * equal to the source's asset id.
	 */
	private String createPdfAsset(WDAssetDTO assetDto, boolean isBook, String eBookAssetId) throws PersistentException {
		boolean anon = AccessChecker.isDemoMode();
		if (!anon)
			validateAndGetUserInfoId();

		try {
			// Convert to PDF
			byte[] content = Base64.getDecoder().decode(assetDto.getContent());
			byte[] pdfBytes;
			
			if (EbookConverter.isEbookFile(assetDto.getName())) {
				EbookConverter ebookConverter = new EbookConverter();
				pdfBytes = ebookConverter.convertBytes(content, assetDto.getName());
			} else {
				MultipartConverter converter = new MultipartConverter();
				pdfBytes = converter.convertBytes(content, assetDto.getName());
			}
			
			if (pdfBytes == null) {
				throw new InternalServerErrorException();
			}
			
			// Create asset for pdf
			File tempBookFile = null;
			if (anon) {
				// The temp file keeps the original extension, for example ".pptx", so its name
				// shows the format when served.
				String name = "";
				int dotIndex = assetDto.getName().lastIndexOf('.');
				if (dotIndex > 0) {
					name = assetDto.getName().substring(dotIndex);
				}
				// Demo temp files are deleted only at JVM exit, because their URLs are handed back
				// to the client.
				tempBookFile = File.createTempFile("flipbook", name, getTempAssetFolder(request.getServletContext(), true));
				tempBookFile.deleteOnExit();
				FileCopier.writeBytes(tempBookFile, content);
			}

			File tempPdfFile = File.createTempFile("flipbook", ".pdf", getTempAssetFolder(request.getServletContext(), true));
			if (anon) {
				tempPdfFile.deleteOnExit();
			}
			try {
				FileCopier.writeBytes(tempPdfFile, pdfBytes);

				if (anon) {
					JsonObject jsReturnObject =  new JsonObject();
					jsReturnObject.addProperty("anonymous", true);
					String urlPrefix = "https://" + InstanceConfig.getCurrentOrganization().getDomain() + "/rest/diagrams/assets/temp/";
					jsReturnObject.addProperty("assetUrl", urlPrefix + tempBookFile.getName());
					jsReturnObject.addProperty("pdfAssetUrl", urlPrefix + tempPdfFile.getName());
					return new Gson().toJson(jsReturnObject);
				}

				WDAssetDTO pdfAssetDto = new WDAssetDTO();
				// On a rebuild the earlier PDF id is reused, so saveAsset overwrites that row.
				if (isBook && eBookAssetId != null) {
					pdfAssetDto.setId(eBookAssetId);
				}
				pdfAssetDto.setContentType("application/pdf");
				pdfAssetDto.setIsPublic(assetDto.getIsPublic());
				// Removes the last extension only when a dot follows the first character:
				// "slides.pptx" gives "slides.pdf", "a.b.docx" gives "a.b.pdf", and ".docx" gives
				// ".docx.pdf".
				String name = assetDto.getName();
				if (name.indexOf('.') > 0) {
					name = name.substring(0, name.lastIndexOf('.'));
				}
				pdfAssetDto.setName(name + ".pdf");
				pdfAssetDto.setParentId(assetDto.getParentId());
				pdfAssetDto.setType(assetDto.getType());
				// Dedupe is off for both rows, and existing rows are looked up only for book
				// rebuilds.
				WebAsset bookAsset = saveAsset(assetDto, null, null, true, isBook);

				pdfAssetDto.setSource("office-document-pdf-source");
				pdfAssetDto.setSourceId(bookAsset.getAssetId());

				WebAsset pdfAsset = saveAsset(pdfAssetDto, tempPdfFile, null, true, isBook);

				JsonObject jsReturnObject =  new JsonObject();
				jsReturnObject.addProperty("assetId", bookAsset.getAssetId());
				jsReturnObject.addProperty("pdfAssetId", pdfAsset.getAssetId());
				jsReturnObject.addProperty("parentAssetId", bookAsset.getParentId());
				return new Gson().toJson(jsReturnObject);
			} finally {
				if (!anon) {
					// In non-demo mode the PDF has already been copied into the assets folder by
					// saveAsset, so the temp copy is removed.
					tempPdfFile.delete();
				}
			}
		} catch (ClientProtocolException e) {
			Log2.logException(e);
			throw new InternalServerErrorException();
		} catch (IOException e) {
			Log2.logException(e);
			throw new InternalServerErrorException();
		}
	}

	/**
	 * Converts a presentation into one video and two frame images per slide. The converter returns
	 * a zip holding one .json page list and entries named folder/index.ext in the folders video,
	 * firstFrame and lastFrame. Each page i is given the ids of its three assets, or their temp
	 * names in demo mode.
	 */
	@POST
	@Path("/slide-video")
	@Consumes("application/json")
	@Produces("application/json")
	public String createAssetAndSlideVideo(WDAssetDTO assetDto) throws Exception {
		boolean anon = AccessChecker.isDemoMode();
		if (!anon)
			validateAndGetUserInfoId();

		try {
			// Convert to slide videos
			byte[] content = Base64.getDecoder().decode(assetDto.getContent());
			EbookConverter converter = new EbookConverter();

			File tempPowerpointFile = null;
			String name = "";
			int dotIndex = assetDto.getName().lastIndexOf('.');
			if (dotIndex > 0) {
				name = assetDto.getName().substring(dotIndex);
			}
			tempPowerpointFile = File.createTempFile("powerpoint", name, getTempAssetFolder(request.getServletContext(), true));
			tempPowerpointFile.deleteOnExit();
			FileCopier.writeBytes(tempPowerpointFile, content);
			
			byte[] slideVideo = converter.convertSlideVideo(tempPowerpointFile, assetDto.getName());

			ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(slideVideo));
			ZipEntry nextEntry = null;
			nextEntry = zipInputStream.getNextEntry();
			
			Map<Integer, File> videos = new HashMap<>();
			Map<Integer, File> firstFrameImages = new HashMap<>();
			Map<Integer, File> lastFrameImages = new HashMap<>();
			JsonArray pages = null;
			
			while (nextEntry != null) {
				if (nextEntry.getName().toLowerCase().endsWith(".json")) {
					// The page list is read straight from the zip stream for the current entry.
					pages = new JsonParser().parse(new InputStreamReader(zipInputStream, "UTF-8")).getAsJsonArray();
				}
				else if (!nextEntry.isDirectory()) {
					// An entry such as "video/0.mp4" gives folder "video", page index 0 and
					// extension "mp4".
					String[] split = nextEntry.getName().split("\\/");
					if (split.length < 2) {
						Log2.error("comWDAssetResource.createAssetAndSlideVideo(): unknown entry: " + nextEntry.getName());
					}
					String folder = split[0];
					split = split[1].split("\\.");
					int pageIndex = Integer.parseInt(split[0]);
					String ext = split[1];
					// Each entry goes to its own temp file, keeping its extension, before it
					// becomes an asset.
					File tempImageFile = File.createTempFile(folder, "." + ext, getTempAssetFolder(request.getServletContext(), true));
					FileCopier.copyToFile(zipInputStream, tempImageFile);
					
					if ("video".equals(folder)) {
						videos.put(pageIndex, tempImageFile);
					}
					else if ("firstFrame".equals(folder)) {
						firstFrameImages.put(pageIndex, tempImageFile);
					}
					else if ("lastFrame".equals(folder)) {
						lastFrameImages.put(pageIndex, tempImageFile);
					}
				}
				zipInputStream.closeEntry();
				nextEntry = zipInputStream.getNextEntry();
			}
			zipInputStream.close();

			// Add metadata
			try {
				JsonObject jsonObject = new JsonObject();
				if (anon) {
					jsonObject.addProperty("anonymous", true);
					jsonObject.addProperty("assetId", tempPowerpointFile.getName());
				}
				else {
					// The source presentation is stored first so its id can head the returned
					// JSON.
					String assetId = createAssetImpl(assetDto, null, null).getAssetId();
					jsonObject.addProperty("assetId", assetId);
				}
				jsonObject.add("pages", pages);
				// Page i is looked up by the same index in all three maps, so the zip's file names
				// must number pages from 0 in list order.
				for (int i = 0; i < pages.size(); i++) {
					JsonObject page = pages.get(i).getAsJsonObject();
					page.addProperty("type", "video");
					if (anon) {
						page.addProperty("assetVideoIdref", videos.get(i).getName());
						page.addProperty("firstFrameIdref", firstFrameImages.get(i).getName());
						page.addProperty("lastFrameIdref", lastFrameImages.get(i).getName());
					}
					else {
						File f = videos.get(i);
						WDAssetDTO video = new WDAssetDTO();
						video.setContentType("video/mp4");
						video.setIsPublic(assetDto.getIsPublic());
						video.setName((i) + ".mp4");
						video.setParentId(assetDto.getParentId());
						video.setType(assetDto.getType());
						
						// Each video and frame becomes its own asset sharing the source's parent,
						// type and visibility; createAssetImpl may return an existing id for
						// identical bytes.
						String assetId = createAssetImpl(video, f, null).getAssetId();
						page.addProperty("assetVideoIdref", assetId);
						
						f = firstFrameImages.get(i);
						WDAssetDTO firstFrame = new WDAssetDTO();
						firstFrame.setContentType("image/png");
						firstFrame.setIsPublic(assetDto.getIsPublic());
						firstFrame.setName(i + ".png");
						firstFrame.setParentId(assetDto.getParentId());
						firstFrame.setType(assetDto.getType());
						
						assetId = createAssetImpl(firstFrame, f, null).getAssetId();
						page.addProperty("firstFrameIdref", assetId);
						
						f = lastFrameImages.get(i);
						WDAssetDTO lastFrame = new WDAssetDTO();
						lastFrame.setContentType("image/png");
						lastFrame.setIsPublic(assetDto.getIsPublic());
						lastFrame.setName(i + ".png");
						lastFrame.setParentId(assetDto.getParentId());
						lastFrame.setType(assetDto.getType());
						
						assetId = createAssetImpl(lastFrame, f, null).getAssetId();
						page.addProperty("lastFrameIdref", assetId);
					}
				}
				return new Gson().toJson(jsonObject);
			}
			finally {
				// Temp files are removed only in non-demo mode, after they have been copied into
				// assets; demo mode keeps them because their names are returned.
				if (!anon) {
					tempPowerpointFile.delete();
					for (File temp : videos.values()) {
						temp.delete();
					}
					for (File temp : firstFrameImages.values()) {
						temp.delete();
					}
					for (File temp : lastFrameImages.values()) {
						temp.delete();
					}
				}
			}
		} catch (ClientProtocolException e) {
			Log2.logException(e);
			throw new InternalServerErrorException();
		} catch (IOException e) {
			Log2.logException(e);
			throw new InternalServerErrorException();
		}
	}

	/**
	 * Copies a flipbook's origin file into a new top-level office-document asset, then marks the
	 * original with source office-document and sourceId equal to the copy's id. The copy and the
	 * marking are saved in separate transactions. Returns {"assetId": <copy id>}.
	 */
	@POST
	@Path("/flipbookorigin2office/I/{originId}")
	@Produces({ "application/json" })
	public String createOfficeDocumentFromFlipbookOriginFile(@PathParam("originId") String assetId) throws PersistentException {
		// Check login
		validateAndGetUserInfoId();

		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.assetId.eq(assetId);
		WebAsset asset = criteria.uniqueWebAsset();
		if (asset == null)
			throw new NotFoundException();

		WDAssetDTO assetDto;
		assetDto = toDto(asset);
		// Clearing parent, id and source makes the copy a fresh top-level asset with a random id.
		assetDto.setParentId(null);
		assetDto.setId(null);
		assetDto.setSource(null);
		assetDto.setSourceId(null);
		assetDto.setType(officeDocumentType);

		File contentFile = getAssetFile(assetId, false);
		if (contentFile.exists()) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = new FileInputStream(contentFile);
				FileCopier.copy(in, out);
				assetDto.setContent(Base64.getEncoder().encodeToString(out.toByteArray()));
				out.close();
				in.close();
			} catch (IOException e) {
				Log2.logException(e);
			}
		}

		// Dedupe is off, so the copy is always a new row even when another asset has the same
		// bytes.
		WebAsset officeAsset = saveAsset(assetDto, null, null, true, false);

		asset.setSource(officeDocumentType);
		asset.setSourceId(officeAsset.getAssetId());

		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			WebAssetDAO.save(asset);
			t.commit();
		}
		catch (PersistentException e) {
			if (t != null) t.rollback();
			throw e;
		}

		JsonObject jsReturnObject =  new JsonObject();
		jsReturnObject.addProperty("assetId", officeAsset.getAssetId());
		return new Gson().toJson(jsReturnObject);
	}
	
	/**
	 * Second step of the office-document link: points an asset at its office diagram with source
	 * office and sourceId "<workspaceId>/<diagramId>".
	 */
	@POST
	@Path("/flipbookorigin2office/II/{assetId}/{workspaceId}/{diagramId}")
	public void createOfficeDocumentFromFlipbookOriginFile_PartII(@PathParam("assetId") String assetId, @PathParam("workspaceId") String workspaceId, @PathParam("diagramId") String diagramId) throws PersistentException {
		// Check login
		validateAndGetUserInfoId();

		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.assetId.eq(assetId);
		WebAsset asset = criteria.uniqueWebAsset();
		if (asset == null)
			throw new NotFoundException();
		
		asset.setSource("office");
		asset.setSourceId(workspaceId + "/" + diagramId);
		
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			WebAssetDAO.save(asset);
			t.commit();
		}
		catch (PersistentException e) {
			if (t != null) t.rollback();
			throw e;
		}
	}
	
	/**
	 * Returns "<server temp folder>/assets", creating it only when asked, or null when the server
	 * has no temp folder.
	 */
	public static File getTempAssetFolder(ServletContext context, boolean createIfNotFound) {
		File base = ServerFolders.getInstance().getTempFolder(context);
		if (base == null) return null;
		File assetFolder = new File(base, "assets");
		if (createIfNotFound) assetFolder.mkdirs();
		return assetFolder;
	}
	
	/**
	 * Resolves a name inside the temp asset folder. The canonical path must lie strictly inside
	 * the folder, so a name such as "../other", or one that resolves to the folder itself, gives
	 * 404. With a null folder the check is made against the current working directory.
	 */
	private static File tempAssetFile(File folder, String name) throws IOException {
		File file = new File(folder, name);
		File base = (folder != null ? folder : new File("")).getCanonicalFile();
		File canonical = file.getCanonicalFile();
		if (!canonical.toPath().startsWith(base.toPath()) || canonical.equals(base))
			throw new NotFoundException();
		return file;
	}
	
	/**
	 * Key is "tempAssetInfoMap:" plus the generated temp name, expiring after 14400 seconds.
	 */
	static void storeTempAssetInfo(String key, String value) {
		RedisStore.instance.setWithExpiry("tempAssetInfoMap:" + key, 4 /*hr*/ * 3600, value);
	}
	
	private static String loadTempAssetInfo(String key) {
		return RedisStore.instance.getAndRefresh("tempAssetInfoMap:" + key, 4 /*hr*/ * 3600);
	}
	
	/**
	 * Stores an upload in the temp asset folder and returns its public temp URL on the
	 * organization's domain. The file keeps the original extension, and the "name" form field is
	 * stored as the original name for four hours. Scanning stops once both a file and a name have
	 * been seen. A request that is not multipart, or has no file part, gives 400.
	 */
	@POST
	@Path("/temp/upload")
	@Consumes("multipart/form-data")
	@Produces({ "text/plain" })
	@SuppressWarnings("unchecked")
	public String uploadTempAsset() throws Exception {
		if (ServletFileUpload.isMultipartContent(request)) {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			List<FileItem> items = upload.parseRequest(request);
			String filename = null;
			String originFilename = null;
			for(FileItem item : items){
				if (!item.isFormField()) {
					String name = item.getName();
					int dotIndex = name.lastIndexOf('.');
					String suffix = "";
					if (dotIndex > 0) {
						suffix = name.substring(dotIndex);
					}
					File file = File.createTempFile("asset", suffix, getTempAssetFolder(request.getServletContext(), true));
					item.write(file);
					filename = file.getName();
				}
				else if ("name".equals(item.getFieldName())) {
					originFilename = item.getString();
				}
				if (filename != null && originFilename != null)
					break;
			}
			if (filename != null) {
				if (originFilename != null) {
					storeTempAssetInfo(filename, originFilename);
				}
				return new StringBuilder()
					.append("https://")
					.append(InstanceConfig.getCurrentOrganization().getDomain())
					.append("/rest/diagrams/assets/temp/")
					.append(filename)
					.toString();
			}
		}
		throw new BadRequestException();
	}

	/**
	 * Serves a temp upload with range support. The name is checked by tempAssetFile, so only files
	 * inside the temp asset folder are reachable.
	 */
	@GET
	@Path("/temp/{assetName}")
	public Response getTempAssetContent(
		@Context HttpServletResponse response,
		@PathParam("assetName") String assetName
	) throws IOException {
		File file = tempAssetFile(getTempAssetFolder(request.getServletContext(), false), assetName);
		if (!file.exists())
			throw new NotFoundException();

		try {
			new HttpServlet() {
				@Override
				public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
					ServletContext context = req.getServletContext(); 
					resp.setHeader("Accept-Ranges", "bytes");
					resp.setContentLength((int)file.length());
					RangeResponse.serve(context, request, resp, file); 
				}
			}.doGet(request, response);
		} catch (ServletException e) {
			Log2.logException(e);
			return Response.status(500).build();
		}

		return Response.ok().build();
	}

	/**
	 * Copies an asset, with optional overrides, and returns the new id; a request without an id
	 * gives 400.
	 */
	@POST
	@Path("/duplicate")
	@Consumes("application/json")
	@Produces({ "text/plain" })
	public String duplicateAsset(WDAssetDTO assetDto) throws PersistentException {
		// Check login
		validateAndGetUserInfoId();

		if (assetDto.getId() == null)
			throw new BadRequestException("Missing id");

		boolean skipDedupe = false;
		return duplicateAssetImpl(assetDto, skipDedupe);
	}

	/**
	 * Builds the copy from the source row through toDto, clears the id so a new one is generated,
	 * and applies each non-null override. The source hash is passed along so saveAsset does not
	 * hash the file again, and dedupe follows skipDedupe.
	 */
	static String duplicateAssetImpl(WDAssetDTO assetDto, boolean skipDedupe) throws PersistentException {
		// Copy
		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.assetId.eq(assetDto.getId());
		WebAsset asset = criteria.uniqueWebAsset();
		if (asset == null)
			throw new NotFoundException("Asset " + assetDto.getId() + " not found.");
		WDAssetDTO newAssetDto = toDto(asset);
		newAssetDto.setId(null);  // New
		if (assetDto.getIsPublic() != null)
			newAssetDto.setIsPublic(assetDto.getIsPublic());
		if (assetDto.getName() != null)
			newAssetDto.setName(assetDto.getName());
		if (assetDto.getDescription() != null)
			newAssetDto.setDescription(assetDto.getDescription());
		if (assetDto.getParentId() != null)
			newAssetDto.setParentId(assetDto.getParentId());
		if (assetDto.getType() != null)
			newAssetDto.setType(assetDto.getType());
		
		File contentFile = getAssetFile(asset.getAssetId(), false);

		WebAsset newAsset = saveAsset(newAssetDto, contentFile, asset.getHash(), skipDedupe, false);
		return newAsset.getAssetId();
	}

	/**
	 * Plain creation: dedupe on and no lookup of existing rows by id.
	 */
	public static WebAsset createAssetImpl(WDAssetDTO assetDto, File contentFile, String hash) throws PersistentException {
		return saveAsset(assetDto, contentFile, hash, false, false);
	}

	/**
	 * Builds and stores one asset row and its content file. Steps, in order: make a thumbnail,
	 * take visibility from a book-folder parent, reuse or create the row, write the content and
	 * hash, then either return an identical existing asset or save the new row and report its
	 * bytes. A row is reused only when lookupExisting is set and the id already exists; otherwise
	 * the given id, or a random UUID, names a new row.
	 */
	static WebAsset saveAsset(WDAssetDTO assetDto, File contentFile, String hash, boolean skipDedupe, boolean lookupExisting) throws PersistentException {
		WebAsset asset;
		
		long delta = 0;
		
		if (assetDto.getContent() != null && assetDto.getThumbnail() == null) {
			generateThumbnail(assetDto, assetDto.getContent());
		}
		
		if (assetDto.getParentId() != null) {
			WebAssetCriteria criteria = new WebAssetCriteria();
			criteria.assetId.eq(assetDto.getParentId());
			criteria.setProjection(Projections.projectionList()
				.add(Projections.property("isPublic"))
				.add(Projections.property("type")));
			Object result = criteria.uniqueResult();
			if (result != null) {
				Object[] result2 = (Object[])result;
				// A child of a book-folder always takes the folder's visibility, overriding the
				// DTO's value.
				if ("book-folder".equals((String)result2[1])) {
					assetDto.setIsPublic((Boolean)result2[0]);
				}
			}
		}
		
		try {
			if (assetDto.getId() != null) {
				WebAsset tempAsset = null;
				if (lookupExisting) {
					WebAssetCriteria criteria = new WebAssetCriteria();
					criteria.assetId.eq(assetDto.getId());
					tempAsset = criteria.uniqueWebAsset();
				}
				// A reused row keeps its createAt; every other field below is overwritten,
				// including with nulls from the DTO.
				if (tempAsset != null) {
					asset = tempAsset;
				}
				else {
					asset = WebAssetDAO.createWebAsset();
					asset.setAssetId(assetDto.getId());
					asset.setCreateAt(System.currentTimeMillis());
				}
			}
			else {
				asset = WebAssetDAO.createWebAsset();
				asset.setAssetId(UUID.randomUUID().toString());
				asset.setCreateAt(System.currentTimeMillis());
			}
			asset.setName(assetDto.getName());
			asset.setDescription(assetDto.getDescription());
			asset.setType(assetDto.getType());
			asset.setParentId(assetDto.getParentId());
			asset.setContentType(assetDto.getContentType());
			if (assetDto.getSize() != null) asset.setSize(assetDto.getSize());
			asset.setLastModified(System.currentTimeMillis());
			
			if (assetDto.getThumbnail() != null) {
				Blob thumbnail = toBlob(assetDto.getThumbnail());
				asset.setThumbnail(thumbnail);
				delta += thumbnail.length();
			}
			
			// The content file is written before the dedupe check, so a dedupe hit removes it
			// again below.
			if (assetDto.getContent() != null || contentFile != null) {
				File file = getAssetFile(asset.getAssetId(), true);
				if (contentFile != null) {
					FileCopier.copyFile(contentFile, file);
					if (hash == null) {
						try {
							hash = FileHasher.hashFile(contentFile);
						} catch (IOException e) {
							Log2.logException(e);
						}
					}
				}
				else {
					String content64hash = writeDecodedAsset(assetDto.getContent(), file, hash == null);
					if (hash == null) {
						hash = content64hash;
					}
				}

				if (assetDto.getSize() == null)
					asset.setSize(file.length());
				delta += file.length();
			}
			asset.setSource(assetDto.getSource());
			asset.setSourceId(assetDto.getSourceId());
			// A null visibility is stored as private.
			asset.setIsPublic(assetDto.getIsPublic() == null ? false : assetDto.getIsPublic());
			if (hash != null) {
				asset.setHash(hash);
			}
		}
		catch (SQLException e) {
			throw new PersistentException(e);
		}
		
		// A duplicate is a row with the same hash, visibility and type, and the same parent or
		// both parentless. The first match is returned unchanged; the new row is never saved and
		// no disk usage is counted.
		if (!skipDedupe) {
			if (asset.getHash() != null) {
				WebAssetCriteria criteria = new WebAssetCriteria();
				criteria.hash.eq(asset.getHash());
				criteria.isPublic.eq(asset.getIsPublic());
				criteria.type.eq(asset.getType());
				criteria.parentId.eqOrIsNull(asset.getParentId());
				WebAsset[] existedAssets = criteria.listWebAsset();
				
				if (existedAssets.length > 0) {
					// remove content file
					File file = getAssetFile(asset.getAssetId(), false);
					if (file.exists()) {
						file.delete();
					}
					
					return existedAssets[0];
				}
			}
		}
		
		PersistentTransaction t = null;
		try {
			// Save and disk-usage accounting share one transaction.
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

			WebAssetDAO.save(asset);
			
			if (InstanceConfig.isCloudOrEmbedded() && delta != 0) {
				InstanceConfig.getInstance().getEmbeddedServer().accumulateOrganizationDiskUsageByType(SizeUnits.toKilobytes(delta), 'o', true);
			}

			t.commit();
		}
		catch (PersistentException e) {
			if (t != null) t.rollback();
			throw e;
		}
		
		return asset;
	}

	/**
	 * Decodes base64 to the target file and returns the hash of the decoded bytes only when asked,
	 * or null otherwise.
	 */
	static String writeDecodedAsset(String content64, File file, boolean toComputeHash) {
		byte[] contentBytes = Base64.getDecoder().decode(content64);
		FileCopier.writeBytes(file, contentBytes);
		String content64hash = null;
		if (toComputeHash) {
			content64hash = WDAssetResource.computeHash(contentBytes);
		}
		return content64hash;
	}

	/**
	 * Content path is "<repository>/assets/<assetId>"; the folder is created only when isMakeDir
	 * is true.
	 */
	public static File getAssetFile(String assetId, boolean isMakeDir) {
		File assetFolder = getAssetFolder();
		if (!assetFolder.exists() && isMakeDir)
			assetFolder.mkdirs();
		return new File(assetFolder, assetId);
	}

	public static File getAssetFolder() {
		return new File(
			InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "assets");
	}

	/**
	 * Creates an image-type asset from a data: URI or an HTTP URL in the body. For
	 * "data:image/png;base64,XYZ" the type is the text from index 5 to the first ';', here
	 * image/png, and the bytes are decoded from after the first ','. An HTTP URL is downloaded,
	 * with its path minus the leading slash as the default name: "/img/a.png" gives "img/a.png".
	 * source is always "URL", and sourceId is "Base64" or the URL itself.
	 */
	@POST
	@Path("/url")
	@Consumes({ "text/plain" })
	@Produces({ "application/json" })
	public WDAssetDTO createAsset(
		@QueryParam("name") String name,
		@QueryParam("type") String type,
		@QueryParam("parentId") String parentId,
		@QueryParam("contentType") String overriddenContentType,
		String url) throws PersistentException, IOException {
		// Check login
		validateAndGetUserInfoId();

		byte[] contentBytes;
		String contentType;
		String source;
		String sourceId;

		if (url.startsWith("data:")) {
			// Base64
			String base64Data =
				url.substring(url.indexOf(",") + 1);
			contentBytes = Base64.getDecoder().decode(base64Data);
			contentType =
				url.substring(/*"data:".length()*/5, url.indexOf(";"));
			if (name == null)
				name = "Base64";
			
			source = "Base64";
			sourceId = source;
		}
		else {
			// HTTP
			URL httpUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
			int httpStatus = connection.getResponseCode();
			// A non-2xx status is passed on as the error status and nothing is stored.
			if (!(httpStatus >= HttpURLConnection.HTTP_OK && httpStatus <= 299)) {
				throw new WebApplicationException(httpStatus);
			}
			InputStream content = connection.getInputStream();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				FileCopier.copy(content, baos);
				contentBytes = baos.toByteArray();
			}
			finally {
				content.close();
			}
			
			if (name == null)
				name = httpUrl.getPath().substring(1);
			contentType = (overriddenContentType == null) ? connection.getContentType() : overriddenContentType;
			
			source = url;
			sourceId = source;
		}
		
		WDAssetDTO assetDto = new WDAssetDTO();
		assetDto.setName(name);
		assetDto.setType(type != null ? type : "image");
		assetDto.setContentType(contentType);
		assetDto.setSource("URL");
		assetDto.setSourceId(sourceId);
		assetDto.setContent(Base64.getEncoder().encodeToString(contentBytes));
		assetDto.setParentId(parentId);
		assetDto.setIsPublic(false);
		// The thumbnail is made here from the raw bytes, so saveAsset does not decode the content
		// again unless no thumbnail came out.
		generateThumbnail(assetDto, contentBytes);

		// The hash is taken from the raw bytes here, so saveAsset skips hashing.
		String hash = computeHash(contentBytes);
		
		WebAsset asset = createAssetImpl(assetDto, null, hash);
		return toDto(asset);
	}
	
	/**
	 * Imports a batch of URL assets into a PDF-diagram folder and returns [{"url","id"}] pairs. A
	 * parent id that does not exist yet is created as a pdf-diagram folder with exactly that id.
	 * Each entry goes through the URL variant of createAsset, so identical content can map to an
	 * existing id.
	 */
	@POST
	@Path("/import-pdf")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public String importPdfAssets(@QueryParam("parentId") String parentId, WDImportPdfAssetDTO[] assets) throws PersistentException, IOException {
		// Check login
		validateAndGetUserInfoId();
		
		if (parentId != null) {
			WebAssetCriteria criteria = new WebAssetCriteria();
			criteria.assetId.eq(parentId);
			criteria.setProjection(Projections.rowCount());
			// A row count of zero means the parent folder row does not exist yet.
			int count = ((Number)criteria.uniqueResult()).intValue();
			
			if (count == 0) {
				WDAssetDTO folderDto = new WDAssetDTO();
				folderDto.setId(parentId);
				folderDto.setType(pdfDiagramType);
				folderDto.setName("PDF Diagram Folder");
				createFolder(folderDto);
			}
		}
		
		JsonArray createdAssets = new JsonArray();
		for (WDImportPdfAssetDTO asset : assets) {
			WDAssetDTO createdAsset = createAsset(asset.getName(), asset.getType(), parentId, asset.getContentType(), asset.getUrl());
			JsonObject assetInfo = new JsonObject();
			assetInfo.addProperty("url", asset.getUrl());
			assetInfo.addProperty("id", createdAsset.getId());
			createdAssets.add(assetInfo);
		}
		return new Gson().toJson(createdAssets);
	}

	/**
	 * Deletes one asset, or a whole folder tree with recursive=true; a non-empty folder without
	 * recursive gives 400.
	 */
	@DELETE
	@Path("{assetId}")
	public void deleteAsset(
		@PathParam("assetId") String assetId,
		@QueryParam("recursive") @DefaultValue("false") boolean recursive
	) throws PersistentException {
		// Check login
		validateAndGetUserInfoId();

		deleteAssetImpl(assetId, null, recursive);
	}

	/**
	 * Runs deleteAssetTree in one transaction and deletes the content files only after commit, so
	 * a rolled-back delete leaves every file in place.
	 */
	public static void deleteAssetImpl(String assetId, Preprocessor<WebAsset> preprocessor, boolean recursive) throws PersistentException {
		PersistentTransaction t = null;

		try {
			t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

			WebAssetCriteria criteria = new WebAssetCriteria();
			criteria.assetId.eq(assetId);
			WebAsset asset = criteria.uniqueWebAsset();
			if (asset == null)
				throw new NotFoundException();

			if (preprocessor != null) {
				preprocessor.preprocess(asset);
			}

			List<File> files = deleteAssetTree(asset, recursive, false);

			t.commit();

			for (File file : files) {
				file.delete();
			}
		}
		catch (PersistentException e) {
			if (t != null) t.rollback();
			throw e;
		}
		catch (SQLException e) {
			if (t != null) t.rollback();
			Log2.logException(e);
			throw new PersistentException(e);
		}
	}

	/**
	 * Deletes an asset row and, when recursive, all of its descendants level by level, subtracting
	 * every blob and file size from disk usage. It returns the content files to delete;
	 * remove=true deletes them at once instead, for callers that manage their own transaction.
	 */
	private static List<File> deleteAssetTree(WebAsset asset, boolean recursive, boolean remove) throws PersistentException, SQLException {
		// Without recursive, a folder must have no children; rows that are not folders skip this
		// check.
		if (folderContentType.equals(asset.getContentType()) && !recursive) {
			WebAssetCriteria isFolderCriteria = new WebAssetCriteria();
			isFolderCriteria.parentId.eq(asset.getAssetId());
			isFolderCriteria.setProjection(Projections.rowCount());
			int count = ((Number)isFolderCriteria.uniqueResult()).intValue();
			
			if (count > 0)
				throw new BadRequestException("Folder is not empty");
		}
		
		File file = getAssetFile(asset.getAssetId(), false);

		long delta = 0;
		if (asset.getThumbnail() != null)
			delta -= asset.getThumbnail().length();
		if (asset.getContent() != null)
			delta -= asset.getContent().length();

		List<File> deletingFiles = new ArrayList<File>();

		if (file.exists()) {
			delta -= file.length();
			deletingFiles.add(file);
		}

		// Cached conversions are dropped along with each row.
		AssetConverterCache.deleteCache(asset.getAssetId());
		WebAssetDAO.delete(asset);
		
		if (recursive) {
			String[] assetIds = new String[1];
			assetIds[0] = asset.getAssetId();
			
			WebAsset[] webAssets1, webAssets2;
			
			// Breadth-first: each pass loads the rows whose parent is in the current id set,
			// deletes them and makes their ids the next set. For example, F with children A and B,
			// where A holds C: pass one deletes A and B, pass two deletes C, and pass three finds
			// nothing and stops.
			while (true) {
				WebAssetCriteria criteria1 = new WebAssetCriteria();
				criteria1.parentId.in(assetIds);
				webAssets1 = criteria1.listWebAsset();
				
				if (webAssets1.length == 0) {
					break;
				}
				else {
					webAssets2 = new WebAsset[webAssets1.length];
					assetIds = new String[webAssets2.length];
					
					for (int i = 0; i < webAssets1.length; i++) {
						webAssets2[i] = webAssets1[i];
						
						if (webAssets2[i].getThumbnail() != null)
							delta -= webAssets2[i].getThumbnail().length();
						if (webAssets2[i].getContent() != null)
							delta -= webAssets2[i].getContent().length();

						file = getAssetFile(webAssets2[i].getAssetId(), false);
						if (file.exists()) {
							delta -= file.length();
							deletingFiles.add(file);
						}

						AssetConverterCache.deleteCache(webAssets2[i].getAssetId());
						WebAssetDAO.delete(webAssets2[i]);
						assetIds[i] = webAssets1[i].getAssetId();
					}
				}
			}
		}
		
		// Accounting runs once for the whole tree; delta is never positive here.
		if (InstanceConfig.isCloudOrEmbedded() && delta != 0) {
			InstanceConfig.getInstance().getEmbeddedServer().accumulateOrganizationDiskUsageByType(SizeUnits.toKilobytes(delta), 'o', true);
		}
		
		if (remove) {
			for (File deletingFile : deletingFiles) {
				deletingFile.delete();
			}
		}
		
		return deletingFiles;
	}
	
	/**
	 * Issues an upload JWT for the logged-in user, which uploadAsset accepts as a Bearer token in
	 * place of a session.
	 */
	@GET
	@Path("/upload/token")
	@Produces("application/json")
	public String generateUploadToken() {
		int userInfoId = validateAndGetUserInfoId();
		JsonObject jsReturnObject =  new JsonObject();
		jsReturnObject.addProperty("token", JwtTokens.createUploadToken(userInfoId));
		return new Gson().toJson(jsReturnObject);
	}

	/**
	 * Accepts only an "Authorization: Bearer <jwt>" header whose token verifies as an upload
	 * token; anything else gives 401.
	 */
	private void validateBearerToken() {
		String authorize = request.getHeader("Authorization");
		if (authorize != null &&
			authorize.startsWith("Bearer ") &&
			JwtTokens.verifyUploadToken(authorize.substring("Bearer ".length())) != null
		) return;
		throw new WebApplicationException(Response.Status.UNAUTHORIZED);
	}

	/**
	 * Uploads one file as an asset, authorized by a session or an upload token. The form field
	 * "type" sets the content type and "assetType" the asset type, unlike parseUploadForm.
	 * Defaults are type image, no parent and private. If several file parts are sent, the last one
	 * wins.
	 */
	@SuppressWarnings("unchecked")
	@POST
	@Path("/upload")
	@Consumes("multipart/form-data")
	@Produces({ "application/json" })
	public String uploadAsset() throws PersistentException, FileUploadException {
		try {
			// Any failure of the session check, not just a missing login, falls through to the
			// Bearer-token check.
			validateAndGetUserInfoId();
		}
		catch (Exception e) {
			validateBearerToken();
		}

		if (ServletFileUpload.isMultipartContent(request)) {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			
			Iterator<FileItem> iter = upload.parseRequest(request).iterator();
			File file = null;
			String hash = null;
			
			boolean allowDuplicate = false;
			
			WDUpdateAssetDTO assetDto = new WDUpdateAssetDTO();
			assetDto.setType("image");
			assetDto.setParentId(null);
			assetDto.setIsPublic(false);
			
			while (iter.hasNext()) {
				FileItem fileItem = iter.next();
				if (!fileItem.isFormField()) {
					try {
						file = File.createTempFile("upload_", "", getTempAssetFolder(request.getServletContext(), true));
						fileItem.write(file);
						assetDto.setSize(file.length());
						// The hash is taken from the temp copy so saveAsset and updateAssetImpl
						// can use it without hashing again.
						hash = FileHasher.hashFile(file);
					} catch (Exception e) {
						Log2.logException(e);
					}
				}
				else {
					String fieldName = fileItem.getFieldName();
					if ("id".equals(fieldName)) {
						assetDto.setId(fileItem.getString());
					}
					else if ("name".equals(fieldName)) {
						assetDto.setName(fileItem.getString());
					}
					else if ("type".equals(fieldName)) {
						assetDto.setContentType(fileItem.getString());
					}
					else if ("assetType".equals(fieldName)) {
						assetDto.setType(fileItem.getString());
					}
					else if ("source".equals(fieldName)) {
						assetDto.setSource(fileItem.getString());
					}
					else if ("sourceId".equals(fieldName)) {
						assetDto.setSourceId(fileItem.getString());
					}
					else if ("parentId".equals(fieldName)) {
						assetDto.setParentId(fileItem.getString());
					}
					else if ("isPublic".equals(fieldName)) {
						assetDto.setIsPublic(Boolean.valueOf(fileItem.getString()));
					}
					else if ("allowDuplicate".equals(fieldName)) {
						allowDuplicate = Boolean.valueOf(fileItem.getString());
					}
				}
				// Each part's disk-backed storage is released once it has been read.
				fileItem.delete();
			}
			
			if (file != null) {
				try {
					FileInputStream fis = new FileInputStream(file);
					try {
						generateThumbnail(assetDto, fis);
					} finally {
						fis.close();
					}
				} catch (IOException e) {
					Log2.logException(e);
				}
			}
			
			try {
				String assetId = null;
				
				// With both source and sourceId, an existing row from that source is updated in
				// place instead of adding a new asset. It is rewritten only when its stored hash
				// is missing or differs, so re-uploading the same bytes returns the existing id
				// unchanged.
				if (assetDto.getSource() != null && assetDto.getSourceId() != null) {
					WebAssetCriteria assetCriteria = new WebAssetCriteria();
					assetCriteria.source.eq(assetDto.getSource());
					assetCriteria.sourceId.eq(assetDto.getSourceId());
					assetCriteria.setProjection(Projections.projectionList()
						.add(Projections.property("assetId"))
						.add(Projections.property("hash")));
					Object resultObject = assetCriteria.uniqueResult();
					
					if (resultObject != null) {
						Object[] resultObject2 = (Object[])resultObject;
						assetId = (String)resultObject2[0];
						String oldHash = (String)resultObject2[1];
						
						if (oldHash == null || !oldHash.equals(hash)) {
							updateAssetImpl(assetId, assetDto, null, file, hash, false, new UpdateAssetReturnObject());
						}
					}
				}
				
				if (assetId == null) {
					// allowDuplicate=true turns off hash dedupe, so identical bytes still produce
					// a new asset.
					WebAsset asset = saveAsset(assetDto, file, hash, allowDuplicate, false);
					assetId = asset.getAssetId();
				}
				
				JsonObject jsReturnObject =  new JsonObject();
				jsReturnObject.addProperty("id", assetId);
				return new Gson().toJson(jsReturnObject);
			}
			finally {
				// The temp upload is removed on every path once the asset holds its own copy.
				if (file != null)
					file.delete();
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * Forwards content to the publish server. The JSON gains __domain and __workspaceId, is
	 * encrypted whole with PUBLISH_KEY and is posted as form field ejson to
	 * /servlet/PublishContent. With credia=true and an item carrying type, assetPdfIdref and id,
	 * the published PDF is then linked to an office document.
	 */
	@POST
	@Path("/publish")
	@Consumes({ "application/json" })
	public void publishContent(String content, @QueryParam("credia") boolean doCredia) throws IOException {
		// Check login
		validateAndGetUserInfoId();

		JsonObject jsonObject = new JsonParser().parse(content).getAsJsonObject();
		jsonObject.addProperty("__domain", InstanceConfig.getCurrentOrganization().getDomain());
		jsonObject.addProperty("__workspaceId", InstanceConfig.getCurrentOrganization().getWorkspaceId());

		Decryptor decryptor = new Decryptor();
		content = decryptor.encrypt(new Gson().toJson(jsonObject), AuthKeys.PUBLISH_KEY);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("ejson", content);
		
		String projectAuthoringServerBaseUrl = AccessChecker.getPublishServerBaseUrl();
		
		try {
			FormPoster.post(projectAuthoringServerBaseUrl + "/servlet/PublishContent", params);
		} catch (IOException e) {
			throw e;
		}
		
		if (doCredia) {
			if (jsonObject.has("type") && jsonObject.has("assetPdfIdref") && jsonObject.has("id")) {
				String id = jsonObject.get("id").getAsString();
				String assetPdfIdref = jsonObject.get("assetPdfIdref").getAsString();
				if (id != null && assetPdfIdref != null) {
					try {
						linkPdfAssetToOffice(id, assetPdfIdref);
					} catch (PersistentException e) {
						Log2.logException(e);
					}
				}
			}
		}
	}

	/**
	 * Follows a published PDF back to its office source and, if that source is an office file not
	 * yet linked, creates an office-document copy and diagram for it. Chain: PDF asset, whose
	 * source is office-document-pdf-source, points by sourceId to the office asset; that asset's
	 * content type picks Document, Presentation or Spreadsheet. Finally the published item id is
	 * pointed at "<workspace>/<diagram>".
	 */
	private void linkPdfAssetToOffice(String id, String assetPdfIdref) throws PersistentException {
		WebAssetCriteria assetCriteria = new WebAssetCriteria();
		assetCriteria.assetId.eq(assetPdfIdref);
		assetCriteria.setProjection(Projections.projectionList()
			.add(Projections.property("source"))
			.add(Projections.property("sourceId")));
		Object result = assetCriteria.uniqueResult();
		if (result != null) {
			Object[] result2 = (Object[])result;
			String source = (String)result2[0];
			String sourceId = (String)result2[1];
			if (sourceId != null) {
				if ("office-document-pdf-source".equals(source)) {
					String officeAssetId = sourceId;
					
					WebAssetCriteria officeAssetCriteria = new WebAssetCriteria();
					officeAssetCriteria.assetId.eq(officeAssetId);
					officeAssetCriteria.setProjection(Projections.projectionList()
						.add(Projections.property("contentType"))
						.add(Projections.property("name"))
						.add(Projections.property("source")));
					Object officeAssetResult = officeAssetCriteria.uniqueResult();
					if (officeAssetResult != null) {
						Object[] officeAssetResult2 = (Object[])officeAssetResult;
						
						String officeAssetContentType = (String)officeAssetResult2[0];
						
						// An office asset already tagged office-document was linked earlier by
						// createOfficeDocumentFromFlipbookOriginFile, so it is skipped.
						if (!officeDocumentType.equals((String)officeAssetResult2[2])) {
							if (isDocument(officeAssetContentType) || isPresentation(officeAssetContentType) || isSpreadsheet(officeAssetContentType)) {
								String documentName;
								if (isDocument(officeAssetContentType))
									documentName = "Document";
								else if (isPresentation(officeAssetContentType))
									documentName = "Presentation";
								else
									documentName = "Spreadsheet";
							
								// The project resource shares this call's request, response and
								// session id, so its own login checks see the same user.
								WDProjectResource projectResource = new WDProjectResource();
								projectResource.request = request;
								projectResource.response = response;
								projectResource._sessionId = _sessionId;
								
								JsonObject jsObject =  new JsonParser().parse(createOfficeDocumentFromFlipbookOriginFile(officeAssetId)).getAsJsonObject();
								int diagramId = projectResource.createOfficeDocumentForNewAssetImpl(jsObject.get("assetId").getAsString(), 0, documentName).diagramId;
								createOfficeDocumentFromFlipbookOriginFile_PartII(id, InstanceConfig.getCurrentOrganization().getWorkspaceId(), String.valueOf(diagramId));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * PATCH version of publishContent. The write lock keyed by the item id makes concurrent
	 * patches of the same published item reach the publish server one at a time.
	 */
	@PATCH
	@Path("/publish")
	@Consumes({ "application/json" })
	public void patchPublishContent(String content) throws IOException {
		if (!isRenderServer()) {
			// Check login
			validateAndGetUserInfoId();
		}

		JsonObject jsonObject = new JsonParser().parse(content).getAsJsonObject();
		jsonObject.addProperty("__domain", InstanceConfig.getCurrentOrganization().getDomain());
		jsonObject.addProperty("__workspaceId", InstanceConfig.getCurrentOrganization().getWorkspaceId());

		String id = jsonObject.get("id").getAsString();
		if (id == null)
			throw new BadRequestException("Missing id");
		
		ReadWriteLock lock = assetLocks.getLock(id);
		lock.writeLock().lock();
		try {
			Decryptor decryptor = new Decryptor();
			content = decryptor.encrypt(new Gson().toJson(jsonObject), AuthKeys.PUBLISH_KEY);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("ejson", content);
			
			String projectAuthoringServerBaseUrl = AccessChecker.getPublishServerBaseUrl();

			try {
				FormPoster.send(projectAuthoringServerBaseUrl + "/servlet/PublishContent", "PATCH", FormPoster.encodeForm(params));
			} catch (IOException e) {
				throw e;
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	@DELETE
	@Path("/publish/{id}")
	@Consumes({ "application/json" })
	public void unpublishContent(@PathParam("id") String id) throws IOException {
		// Check login
		validateAndGetUserInfoId();

		deletePublishedContent(id);
	}

	/**
	 * Asks the publish server to remove one item: the id alone is encrypted with PUBLISH_KEY and
	 * sent as a text/plain DELETE body. A non-200 answer is only logged.
	 */
	static void deletePublishedContent(String id) throws IOException {
		Decryptor decryptor = new Decryptor();
		String content = decryptor.encrypt(id, AuthKeys.PUBLISH_KEY);
		
		byte[] postData = content.getBytes("UTF-8");

		String projectAuthoringServerBaseUrl = AccessChecker.getPublishServerBaseUrl();
		try {
			URL url = new URL(projectAuthoringServerBaseUrl + "/servlet/PublishContent");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("DELETE");
			connection.setRequestProperty("Content-Type", "text/plain");
			connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
			connection.setRequestProperty("charset", "utf-8");
			
			OutputStream out = connection.getOutputStream();
			out.write(postData);
			out.flush();
			out.close();
			
			int status = connection.getResponseCode();
			if (status != 200) {
				Log2.error("Delete published content failed: " + status + ", " + connection.getResponseMessage());
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Bulk removal for a workspace: {"types":[...],"workspaceId":id} is encrypted and sent as a
	 * DELETE body to /servlet/PublishContents; a non-200 answer is only logged.
	 */
	static void deletePublishedContents(String id, String[] types) throws IOException {
		JsonObject jsonObject = new JsonObject();
		JsonArray typesArray = new JsonArray();
		for (String type : types)
			typesArray.add(type);
		jsonObject.add("types", typesArray);
		jsonObject.addProperty("workspaceId", id);

		Decryptor decryptor = new Decryptor();
		String content = decryptor.encrypt(new Gson().toJson(jsonObject), AuthKeys.PUBLISH_KEY);
		
		byte[] postData = content.getBytes("UTF-8");

		String projectAuthoringServerBaseUrl = AccessChecker.getPublishServerBaseUrl();
		try {
			URL url = new URL(projectAuthoringServerBaseUrl + "/servlet/PublishContents");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("DELETE");
			connection.setRequestProperty("Content-Type", "text/plain");
			connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
			connection.setRequestProperty("charset", "utf-8");
			
			OutputStream out = connection.getOutputStream();
			out.write(postData);
			out.flush();
			out.close();
			
			int status = connection.getResponseCode();
			if (status != 200) {
				Log2.error("Delete published contents failed: " + status + ", " + connection.getResponseMessage());
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Decodes base64 content before building the thumbnail.
	 */
	private static void generateThumbnail(WDAssetDTO assetDto, String contentBytes) {
		byte[] bytes = Base64.getDecoder().decode(contentBytes);
		generateThumbnail(assetDto, bytes);
	}

	private static void generateThumbnail(WDAssetDTO assetDto, byte[] contentBytes) {
		generateThumbnail(assetDto, new ByteArrayInputStream(contentBytes));
	}

	/**
	 * Sets a base64 thumbnail on the DTO when the stream decodes as an image, and leaves it unset
	 * otherwise, since ImageIO.read returns null for unknown data. Errors are logged and never
	 * thrown.
	 */
	private static void generateThumbnail(WDAssetDTO assetDto, InputStream inputStream) {
		try {
			BufferedImage image = ImageIO.read(inputStream);
			final int THUMBNAIL_SIZE = 150;
			if (image != null) {
				int width = image.getWidth();
				int height = image.getHeight();
				// Images are scaled only when both sides exceed 150. The larger factor makes the
				// shorter side 150: 600x300 gives factors 0.25 and 0.5, so 0.5 and a result of
				// 300x150. A 1000x100 image is not scaled at all.
				if (width > THUMBNAIL_SIZE && height > THUMBNAIL_SIZE) {
					double factorW = (double)THUMBNAIL_SIZE / (double)width;
					double factorH = (double)THUMBNAIL_SIZE / (double)height;
					double factor = Math.max(factorW, factorH);
					// Compound assignment truncates toward zero: 333 * 0.45 = 149.85 becomes 149.
					width *= factor;
					height *= factor;
					image = ImageScaler.resize(image, ScaleQuality.ULTRA_QUALITY, ScaleFit.FIT_EXACT, width, height);
				}
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				try {
					String filename = assetDto.getName() == null ? "" : assetDto.getName();
					// With no dot, lastIndexOf returns -1, so the whole name becomes the suffix.
					String suffix = filename.substring(filename.lastIndexOf('.') + 1);
					String imageFormat = "png";
					String assetContentType = assetDto.getContentType();
					// A known content type decides the format: GIF and JPEG keep their format and
					// any other set type, such as image/png, gives PNG. The name suffix is
					// consulted only when the type is null.
					if (assetContentType != null) {
						if ("image/gif".equals(assetContentType)) {
							imageFormat = "gif";
						}
						else if ("image/jpeg".equals(assetContentType)) {
							imageFormat = "jpg";
						}
					}
					else if ("gif".equals(suffix) || "jpg".equals(suffix)) {
						imageFormat = suffix;
					}
					else if ("jpeg".equals(suffix)) {
						imageFormat = "jpg";
					}
					ImageIO.write(image, imageFormat, outputStream);
					assetDto.setThumbnail(Base64.getEncoder().encodeToString(outputStream.toByteArray()));
				} catch (IOException e) {
					Log2.logException(e);
				}
			}
		} catch (IOException e) {
			Log2.logException(e);
		}
	}

	private static String computeHash(byte[] bytes) {
		return FileHasher.hashBytes(bytes);
	}

	/**
	 * Copies metadata only; content and thumbnail are never put into the DTO.
	 */
	private static WDAssetDTO toDto(WebAsset asset) {
		WDAssetDTO assetDto = new WDAssetDTO();
		assetDto.setId(asset.getAssetId());
		assetDto.setName(asset.getName());
		assetDto.setDescription(asset.getDescription());
		assetDto.setType(asset.getType());
		assetDto.setSize(asset.getSize());
		assetDto.setLastModified(asset.getLastModified());
		assetDto.setCreateAt(asset.getCreateAt());
		assetDto.setContentType(asset.getContentType());
		assetDto.setIsPublic(asset.getIsPublic());
		assetDto.setSource(asset.getSource());
		assetDto.setSourceId(asset.getSourceId());
		assetDto.setParentId(asset.getParentId());
		assetDto.setIsPublic(asset.getIsPublic());
		return assetDto;
	}
	
	private String blobToBase64(Blob blob) throws SQLException {
		// JDBC Blob positions start at 1, and the whole blob is read into memory.
		byte[] contentBytes = blob.getBytes(1, (int)blob.length());
		return Base64.getEncoder().encodeToString(contentBytes);
	}
	
	private static Blob toBlob(String base64) throws PersistentException {
		byte[] bytes = Base64.getDecoder().decode(base64);
		// The blob is created by the current session's LobHelper, so it belongs to that session.
		Blob blob = VPServerDesignPersistentManager.instance().getSession().getLobHelper().createBlob(bytes);
		return blob;
	}
	
	/**
	 * Starts PDF generation for a flipbook folder when needed. It looks among the folder's
	 * children for a book, an infoart and an existing book-pdf, and reads the book JSON to see
	 * whether it already names a PDF. Generation runs when there is no PDF, the book lacks
	 * assetPdfIdref, or force is set, and answers 202; otherwise it answers 204.
	 */
	@POST
	@Path("/book/{assetId}/pdf")
	@Consumes({ "application/json" })
	public Response generateFlipbookPdf(@PathParam("assetId") String assetId, String titleDesc, @QueryParam("force") @DefaultValue("false") boolean regenerate) throws PersistentException, IOException {
		if (!isRenderServer())
			// Check login
			validateAndGetUserInfoId();

		WebAssetCriteria assetCriteria = new WebAssetCriteria();
		assetCriteria.parentId.eq(assetId);
		assetCriteria.type.in(new String[] { "book", "vpinfoart", "book-pdf" });
		assetCriteria.setProjection(Projections.projectionList()
			.add(Projections.property("assetId"))
			.add(Projections.property("type")));
		@SuppressWarnings("unchecked")
		List<Object[]> result = assetCriteria.list();
		
		boolean hasAssetPdfIdref = false;
		boolean hasPdf = false;
		String bookAssetId = null;
		String infoartAssetId = null;
		for (Object r : result) {
			Object[] r2 = (Object[])r;
			String assetId2 = (String)r2[0];
			String assetId2Type = (String)r2[1];
			// When several book children exist, the last one listed is used.
			if ("book".equals(assetId2Type)) {
				bookAssetId = assetId2;
				
				File bookFile = getAssetFile(assetId2, false);
				String bookJson = FileCopier.readString(bookFile);
				hasAssetPdfIdref = new JsonParser().parse(bookJson).getAsJsonObject().has("assetPdfIdref");
			}
			else if ("book-pdf".equals(assetId2Type)) {
				hasPdf = true;
			}
			else if ("vpinfoart".equals(assetId2Type)) {
				infoartAssetId = assetId2;
			}
		}
		
		// Both a book and an infoart are required; either missing gives 404 before anything is
		// generated.
		if (bookAssetId == null)
			throw new NotFoundException("Book not found");
		
		if (infoartAssetId == null)
			throw new NotFoundException("Infoart not found");
		
		if (!hasPdf || !hasAssetPdfIdref || regenerate) {
			InstanceConfig.getCurrentOrganizationId();
			boolean isFolderShared = DiagramShareUtil.isFolderShared(getSession());
			ServerSidePdfGenerator.instance.generate(getAssetFile(infoartAssetId, false), InstanceConfig.getCurrentOrganization().getDomain(), assetId, bookAssetId, titleDesc, isFolderShared);
		}
		else {
			return Response.noContent().build();
		}

		return Response.accepted().build();
	}

	/**
	 * Removes the PDF-import folder tagged to a diagram, with all its children and files at once.
	 * No transaction is begun here, so it runs in the caller's.
	 */
	public static void deletePdfAssets(int diagramId) throws PersistentException, SQLException {
		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.type.eq(pdfDiagramType);
		criteria.source.eq("webdiagram");
		criteria.sourceId.eq(String.valueOf(diagramId));
		WebAsset asset = criteria.uniqueWebAsset();
		if (asset != null) {
			deleteAssetTree(asset, true, true);
		}
	}

	/**
	 * Tags an imported PDF folder with its diagram id so deletePdfAssets can find it later; an
	 * unknown id is only logged.
	 */
	public static void associateDiagramPdfAssets(int diagramId, String assetId) throws PersistentException {
		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.assetId.eq(assetId);
		WebAsset asset = criteria.uniqueWebAsset();
		if (asset != null) {
			asset.setSource("webdiagram");
			asset.setSourceId(String.valueOf(diagramId));
			WebAssetDAO.save(asset);
		}
		else {
			Log2.error("Save PDF with pdfImportId " + assetId + " not found!");
		}
	}

	/**
	 * Removes the office-document asset tree created for a web diagram UUID, deleting files at
	 * once within the caller's transaction.
	 */
	public static void deleteOfficeAssets(String sourceId) throws PersistentException, SQLException {
		WebAssetCriteria criteria = new WebAssetCriteria();
		criteria.type.eq(officeDocumentType);
		criteria.source.eq("webdiagram_uuid");
		criteria.sourceId.eq(sourceId);
		WebAsset asset = criteria.uniqueWebAsset();
		if (asset != null) {
			deleteAssetTree(asset, true, true);
		}
	}

	/**
	 * Returns a thumbnail for a URL, cropped to aspectRatio (width / height). The embed service's
	 * JSON gives the first thumbnail link and optional meta. output=jpg streams the JPEG itself;
	 * otherwise the reply is JSON with meta name and description and a data-URI thumbnail. With no
	 * thumbnail link the reply is {}.
	 */
	@GET
	@Path("/oembed/{aspectRatio}/fitsize")
	public Response oembedFitSizeThumbnail(
		@Context HttpServletResponse response,
		@PathParam("aspectRatio") double aspectRatio,
		@QueryParam("output") String output,
		@QueryParam("url") String urlStr
		) throws IOException {
		urlStr = AccessChecker.getInstance().getConfig().getEmbedUrl() + "api/v1?url=" + URLEncoder.encode(urlStr, "UTF-8");
		InputStream inputStream = new URL(urlStr).openStream();
		JsonObject jsonObject = new JsonParser().parse(new InputStreamReader(inputStream)).getAsJsonObject();
		
		Object[] thumbnailLinkResult = parseThumbnailLink(jsonObject);
		if (thumbnailLinkResult != null) {
			String thumbnail_url = (String)thumbnailLinkResult[0];
			Integer thumbnail_width = null;
			Integer thumbnail_height = null;
			if (thumbnailLinkResult.length > 1) {
				thumbnail_width = (Integer)thumbnailLinkResult[1];
				thumbnail_height = (Integer)thumbnailLinkResult[2];
			}

			JsonObject jsReturnObject =  new JsonObject();
			
			// Meta
			String[] meta_object = parseMeta(jsonObject);
			if (meta_object != null) {
				String meta_title = meta_object[0];
				String meta_description = meta_object[1];
				if (meta_title != null || meta_description != null) {
					JsonObject meta = new JsonObject();
					jsReturnObject.add("meta", meta);
					if (meta_title != null) {
						meta.addProperty("name", meta_title);
					}
					if (meta_description != null) {
						meta.addProperty("description", meta_description);
					}
				}
			}
			
			// Thumbnail
			JsonObject thumbnail = new JsonObject();
			jsReturnObject.add("thumbnail", thumbnail);
			ByteArrayOutputStream cacheBos = new ByteArrayOutputStream();

			BufferedImage image = null;
			int width, height;
			// The media size is used when the service gives it; otherwise the image is downloaded
			// just to measure it.
			if (thumbnail_width != null && thumbnail_height != null) {
				width = thumbnail_width;
				height = thumbnail_height;
			}
			else {
				image = ImageIO.read(new URL(thumbnail_url));
				width = image.getWidth();
				height = image.getHeight();
			}

			String fileType = "image/jpeg"; // jpeg=jpg
			double thumbnailRatio = (float)width / (float)height;
			// Ratios within 0.05 count as equal, so 1.78 asked against 16:9 (1.777) sends the
			// original image uncropped.
			if (Math.abs(aspectRatio - thumbnailRatio) < 0.05) {
				// The same
				if ("jpg".equals(output)) {
					response.setContentType(fileType);
					ServletOutputStream outputStream = response.getOutputStream();
					try {
						inputStream = new URL(thumbnail_url).openStream();
						FileCopier.copy(inputStream, outputStream);
						inputStream.close();
					} finally {
						outputStream.close();
					}
					return Response.ok().build();
				}
				inputStream = new URL(thumbnail_url).openStream();
				FileCopier.copy(inputStream, cacheBos);
				inputStream.close();
			}
			else {
				// Different -> Crop
				if (image == null)
					image = ImageIO.read(new URL(thumbnail_url));
				int deltaW = 0, deltaH = 0;
				// Centre crop. For 1200x900 (ratio 1.33) at aspect 2.0, scale = 1200 / 2 = 600,
				// deltaH = (900 - 600) / 2 = 150, and rows 150 to 750 are kept as 1200x600. For
				// 800x800 at aspect 0.5, scale = 400, deltaW = 200, and columns 200 to 600 are
				// kept.
				if (aspectRatio > thumbnailRatio) {
					double scale = (double)width / (double)aspectRatio;
					deltaH = (int)((double)height - scale) / 2;
					height = (int)scale;
				}
				else {
					double scale = (double)height * aspectRatio;
					deltaW = (int)((double)width - scale) / 2;
					width = (int)scale;
				}
				
				// A three-byte BGR image has no alpha, which suits JPEG output.
				BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g = newImage.createGraphics();
				// The source and target rectangles are the same size, so this copies the crop
				// without scaling.
				g.drawImage(image, 0, 0, width, height, deltaW, deltaH, deltaW + width, deltaH + height, null);
				g.dispose();

				if ("jpg".equals(output)) {
					response.setContentType(fileType);
					ServletOutputStream outputStream = response.getOutputStream();
					try {
						ImageIO.write(newImage, "jpg", outputStream);
					} finally {
						outputStream.close();
					}
					return Response.ok().build();
				}
				ImageIO.write(newImage, "jpg", cacheBos);
			}
			// The bytes are embedded as a JPEG data URI.
			thumbnail.addProperty("url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(cacheBos.toByteArray()));
			
			// Return
			try {
				response.setContentType("application/json");
				
				ServletOutputStream outputStream = response.getOutputStream();
				try {
					outputStream.write(new Gson().toJson(jsReturnObject).getBytes("UTF-8"));
					outputStream.flush();
				} finally {
					outputStream.close();
				}
			} catch (IOException e) {
				throw e;
			}
		}
		else {
			JsonObject jsReturnObject =  new JsonObject();

			// Return
			try {
				response.setContentType("application/json");
				
				ServletOutputStream outputStream = response.getOutputStream();
				try {
					outputStream.write(new Gson().toJson(jsReturnObject).getBytes("UTF-8"));
					outputStream.flush();
				} finally {
					outputStream.close();
				}
			} catch (IOException e) {
				throw e;
			}
		}
		
		return Response.ok().build();
	}

	@Deprecated
	private Object[] parseOembedThumbnail(JsonObject jsonObject) {
		Object[] result;
		if (jsonObject.has("thumbnail_url")) {
			String thumbnail_url = jsonObject.get("thumbnail_url").getAsString();
			if (jsonObject.has("thumbnail_width") && jsonObject.has("thumbnail_height")) {
				int thumbnail_width = jsonObject.get("thumbnail_width").getAsInt();
				int thumbnail_height = jsonObject.get("thumbnail_width").getAsInt();
				result = new Object[] { thumbnail_url, thumbnail_width, thumbnail_height };
			}
			else {
				result = new Object[] { thumbnail_url };
			}
		}
		else {
			result = null;
		}
		return result;
	}
	
	// Uses the first thumbnail link; its size is included when the media info has one
	private Object[] parseThumbnailLink(JsonObject jsonObject) {
		Object[] result = null;
		if (jsonObject.has("links")) {
			JsonObject links = jsonObject.get("links").getAsJsonObject();
			if (links.has("thumbnail")) {
				JsonArray thumbnails = links.get("thumbnail").getAsJsonArray();
				if (thumbnails.size() > 0) {
					JsonObject thumbnail = thumbnails.get(0).getAsJsonObject();
					if (thumbnail.has("href")) {
						String href = thumbnail.get("href").getAsString();
						if (href.startsWith("//")) {
							href = "https:" + href;
						}
						if (thumbnail.has("media")) {
							JsonObject media = thumbnail.get("media").getAsJsonObject();
							if (media.has("width") && media.has("height")) {
								int width = media.get("width").getAsInt();
								int height = media.get("height").getAsInt();
								result = new Object[] { href, width, height };
							}
						}
						if (result == null) {
							result = new Object[] { href };
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns {title, description}, each possibly null, or null when the JSON has no meta object.
	 */
	private String[] parseMeta(JsonObject jsonObject) {
		String[] result;
		
		if (jsonObject.has("meta")) {
			JsonObject meta = jsonObject.get("meta").getAsJsonObject();
			
			String title = meta.has("title") ? meta.get("title").getAsString() : null;
			String description = meta.has("description") ? meta.get("description").getAsString() : null;
			
			result = new String[] { title, description };
		}
		else {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Returns the last extension with its dot, or an empty string: "a.b.docx" gives ".docx" and
	 * "README" gives "".
	 */
	private static String getFileExtension(String name) {
		int dotIndex = name.lastIndexOf(".");
		return dotIndex < 0 ? "" : name.substring(dotIndex);
	}

	/**
	 * Builds a JSON reply and writes it straight to the servlet response; the JAX-RS Response
	 * returned is only an empty 200.
	 */
	private static final class ResponseJson {
		private JsonObject json;
		public ResponseJson() {
			json = new JsonObject();
		}
		/**
		 * With nullWhenEmpty, both null and "" become JSON null; without it, only null does.
		 */
		public ResponseJson put(String key, String value, boolean nullWhenEmpty) {
			if (value == null || nullWhenEmpty && value.isEmpty())
				json.add(key, null);
			else
				json.addProperty(key, value);
			return this;
		}
		public ResponseJson put(String key, String value) {
			return put(key, value, false);
		}
		public ResponseJson put(String key, Number value) {
			if (value == null)
				json.add(key, null);
			else
				json.addProperty(key, value);
			return this;
		}
		public ResponseJson put(String key, Boolean value) {
			if (value == null)
				json.add(key, null);
			else
				json.addProperty(key, value);
			return this;
		}
		public ResponseJson put(String key, JsonElement element) {
			if (element == null)
				json.add(key, null);
			else
				json.add(key, element);
			return this;
		}
		
		/**
		 * Writes UTF-8 JSON and closes the stream, so nothing more can be written to the response
		 * after this.
		 */
		public Response response(HttpServletResponse response) throws IOException {
			response.setContentType(MediaType.APPLICATION_JSON);
			ServletOutputStream outputStream = response.getOutputStream();
			outputStream.write(json.toString().getBytes("UTF-8"));
			outputStream.close();
			return Response.ok().build();
		}
	}

	/**
	 * Options for getContentImpl. allowIfPublic defaults to true; resizing needs an export session
	 * and at least one area limit.
	 */
	public static class GetContentOptions {
		private String exportSession;
		private Long maxArea;
		private Long aniMaxArea;
		private boolean allowIfPublic;
		public GetContentOptions() {
			allowIfPublic = true;
		}
		public String getExportSession() {
			return exportSession;
		}
		public void setExportSession(String exportSession) {
			this.exportSession = exportSession;
		}
		public Long getMaxArea() {
			return maxArea;
		}
		public void setMaxArea(Long maxArea) {
			this.maxArea = maxArea;
		}
		public Long getAniMaxArea() {
			return aniMaxArea;
		}
		public void setAniMaxArea(Long aniMaxArea) {
			this.aniMaxArea = aniMaxArea;
		}
		public boolean isAllowIfPublic() {
			return allowIfPublic;
		}
		public void setAllowIfPublic(boolean allowIfPublic) {
			this.allowIfPublic = allowIfPublic;
		}
	}

	/**
	 * Copies sourceFile to targetFile, shrinking the image first when its pixel area is over the limit
	 * in options. GIFs use aniMaxArea and all other images use maxArea. A null limit always means a
	 * plain copy.
	 */
	static class ResizeImageRunnable implements Runnable {
		/**
		 * imageName is used only in log messages.
		 */
		private final String imageName;
		private final File sourceFile;
		private final File targetFile;
		private final GetContentOptions options;

		public ResizeImageRunnable(String imageName, File sourceFile, File targetFile, GetContentOptions options)
		{
			this.imageName = imageName;
			this.sourceFile = sourceFile;
			this.targetFile = targetFile;
			this.options = options;
		}

		/**
		 * Lines are joined with no separator, so line breaks are lost.
		 */
		private StringBuilder readLines(final InputStream inputStream) throws IOException
		{
			final StringBuilder text = new StringBuilder();
			final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String s;
			while ((s = br.readLine()) != null)
			{
				text.append(s);
			}
			return text;
		}

		/**
		 * Runs the tool, reading its output and error streams at once so that neither pipe fills.
		 * Waits at most two minutes, then destroys the process whether or not it has finished.
		 */
		private void runTool(ProcessBuilder pb, StringBuilder output, StringBuilder err) throws IOException, InterruptedException
		{
			final Process process = pb.start();
			final Thread outputReader = readLinesAsync(process.getInputStream(), output);
			final Thread errReader = readLinesAsync(process.getErrorStream(), err);
			// The process's exit status is not read; success is judged by the caller from the
			// output file.
			process.waitFor(2, TimeUnit.MINUTES);
			process.destroy();
			outputReader.join();
			errReader.join();
		}

		private Thread readLinesAsync(final InputStream inputStream, final StringBuilder text)
		{
			final Thread thread = new Thread(new Runnable() {
				public void run()
				{
					try
					{
						text.append(readLines(inputStream));
					}
					catch (IOException e)
					{
						Log2.logException(e);
					}
				}
			});
			thread.setDaemon(true);
			thread.start();
			return thread;
		}

		/**
		 * Chooses how to produce targetFile: an unknown format or an image within its limit is
		 * copied, a GIF over aniMaxArea goes to ffmpeg, and another image over maxArea tries
		 * ImageIO subsampling and then convert.
		 */
		private void resizeImage(File sourceFile, File targetFile, Long maxArea, Long aniMaxArea)
		{
			final ImageInfo imageInfo = new ImageInfo(sourceFile);
			try
			{
				// An unreadable file or unknown format is copied as it is rather than failing.
				if (imageInfo.formatName == null)
				{
					Log2.warn("resize unsupported image " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea);
					FileCopier.copyFile(sourceFile, targetFile);
					return;
				}
				final int width = imageInfo.width;
				final int height = imageInfo.height;
				// A GIF is checked only against aniMaxArea and resized only by ffmpeg, never by the ImageIO
				// path, which reads image 0 only.
				if ("gif".equalsIgnoreCase(imageInfo.formatName))
				{
					if (aniMaxArea != null && width * height > aniMaxArea)
					{
						resizeGifWithFfmpeg(sourceFile, imageInfo, targetFile, maxArea, aniMaxArea);
						return;
					}
					FileCopier.copyFile(sourceFile, targetFile);
					return;
				}
				// ImageIO is tried first. convert runs when resizeWithImageIO returned false, which
				// happens only after an IOException, or from resizeWithImageIO when subsampling is 1.
				if (maxArea != null && width * height > maxArea)
				{
					if (resizeWithImageIO(sourceFile, imageInfo, targetFile, maxArea, aniMaxArea))
						return;
					resizeWithConvert(sourceFile, imageInfo, targetFile, maxArea, aniMaxArea);
					return;
				}
				FileCopier.copyFile(sourceFile, targetFile);
			}
			finally
			{
				imageInfo.dispose();
			}
		}

		private void resizeGifWithFfmpeg(File sourceFile, ImageInfo imageInfo, File targetFile, Long maxArea, Long aniMaxArea)
		{
			try
			{
				final int width = imageInfo.width;
				final int height = imageInfo.height;
				// This scale factor keeps the aspect ratio and brings the area down to the limit. For
				// example, 1000x800 with aniMaxArea 200000 gives sf 0.5, so the output is 500x400.
				final double sf = Math.sqrt(aniMaxArea) / Math.sqrt(width * height);
				final int dw = (int) Math.round(width * sf);
				final int dh = (int) Math.round(height * sf);
				final ProcessBuilder pb = new ProcessBuilder();
				// -f gif forces GIF output because the target name, built by resizedFileFor from
				// the assetId, has no extension; -y lets ffmpeg replace an existing file.
				pb.command("ffmpeg", "-i", sourceFile.getAbsolutePath(), "-f", "gif", "-y", "-vf", "scale=" + dw + ":" + dh, targetFile.getAbsolutePath());
				final StringBuilder output = new StringBuilder();
				final StringBuilder err = new StringBuilder();
				runTool(pb, output, err);
				// Anything on stdout is logged as an error, while stderr text, where these tools
				// report, is logged as a warning.
				if (output.length() > 0)
				{
					Log2.error(output.toString());
				}
				if (err.length() > 0)
				{
					Log2.warn("tool resize gif " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea + " " + err.toString());
				}
			}
			catch (Exception e)
			{
				Log2.error("tool resize gif " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea);
				Log2.logException(e);
			}
		}

		private boolean resizeWithImageIO(File sourceFile, ImageInfo imageInfo, File targetFile, Long maxArea, Long aniMaxArea)
		{
			try
			{
				final ImageReader reader = imageInfo.reader;
				final int width = imageInfo.width;
				final int height = imageInfo.height;
				final IIOMetadata metadata = imageInfo.metadata;
				final String formatName = imageInfo.formatName;

				// Keeps every n-th pixel in each direction, where n is the floor of the linear ratio. For
				// example, 4000x3000 with maxArea 3000000 gives floor(3464/1732) = 2, so the output is
				// 2000x1500.
				final int subsampling = (int) Math.floor(Math.sqrt(width * height) / Math.sqrt(maxArea));

				// The caller only gets here when the area is over maxArea, so n is at least 1. Any ratio
				// below 2 floors to 1, and then convert shrinks the image instead.
				if (subsampling == 1)
				{
					resizeWithConvert(sourceFile, imageInfo, targetFile, maxArea, aniMaxArea);
					return true;
				}

				final ImageReadParam param = new ImageReadParam();
				param.setSourceSubsampling(subsampling, subsampling, 0, 0);
				// Decodes only image 0 at the reduced resolution, so the full-size pixels are
				// never held in memory.
				final BufferedImage image = reader.read(0, param);
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(targetFile);
					final ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
					// Writes the result back in the source's own format and keeps its metadata.
					final ImageWriter writer = ImageIO.getImageWritersByFormatName(formatName).next();
					writer.setOutput(ios);
					writer.write(null, new IIOImage(image, null, metadata), null);
					writer.dispose();
					ios.close();
					return true;
				}
				finally
				{
					if (fos != null)
						fos.close();
				}
			}
			catch (IOException e)
			{
				Log2.error("standard resize image " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea);
				Log2.logException(e);
			}
			// Reached only after an IOException, and it sends the caller on to convert.
			return false;
		}

		private void resizeWithConvert(File sourceFile, ImageInfo imageInfo, File targetFile, Long maxArea, Long aniMaxArea)
		{
			try
			{
				final int width = imageInfo.width;
				final int height = imageInfo.height;
				// Uses the same area-preserving scale as the GIF path, but with maxArea.
				final double sf = Math.sqrt(maxArea) / Math.sqrt(width * height);
				final int dw = (int) Math.round(width * sf);
				final int dh = (int) Math.round(height * sf);
				final ProcessBuilder pb = new ProcessBuilder();
				// ImageMagick fits the image inside the dw x dh box and keeps its aspect ratio.
				pb.command("convert", sourceFile.getAbsolutePath(), "-resize", dw + "x" + dh, targetFile.getAbsolutePath());
				final StringBuilder output = new StringBuilder();
				final StringBuilder err = new StringBuilder();
				runTool(pb, output, err);
				if (output.length() > 0)
				{
					Log2.error(output.toString());
				}
				if (err.length() > 0)
				{
					Log2.warn("tool resize image " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea + " " + err.toString());
				}
			}
			catch (Exception e)
			{
				Log2.error("tool resize image " + imageName + " " + options.getExportSession() + " " + maxArea + " " + aniMaxArea);
				Log2.logException(e);
			}
		}

		/**
		 * Runs on the resize pool while getContentImpl waits on the Future.
		 */
		public void run()
		{
			resizeImage(sourceFile, targetFile, options.getMaxArea(), options.getAniMaxArea());
		}

		/**
		 * Reads the first image's size, metadata and format without decoding its pixels. The reader stays
		 * bound to the stream so that image can be read later.
		 */
		class ImageInfo {
			final ImageReader reader;

			final int width;

			final int height;

			final IIOMetadata metadata;

			final String formatName;

			ImageInfo(File file)
			{
				ImageReader reader = null;
				// These defaults remain when the file is unreadable or no reader fits it. Callers test
				// formatName for null.
				int width = -1;
				int height = -1;
				IIOMetadata imageMetadata = null;
				String formatName = null;
				try
				{
					// On success the stream stays open, bound to the reader, for the later read in
					// resizeWithImageIO; dispose closes it.
					final ImageInputStream iis = ImageIO.createImageInputStream(file);
					final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
					if (readers.hasNext())
					{
						reader = readers.next();
						reader.setInput(iis);
						width = reader.getWidth(0);
						height = reader.getHeight(0);
						imageMetadata = reader.getImageMetadata(0);
						formatName = reader.getFormatName();
					}
					else
					{
						iis.close();
					}
				}
				catch (IOException e)
				{
					Log2.logException(e);
				}
				this.reader = reader;
				this.width = width;
				this.height = height;
				this.metadata = imageMetadata;
				this.formatName = formatName;
			}

			void dispose()
			{
				if (reader == null)
					return;
				// The input is fetched before reader.dispose() so the stream can still be closed
				// afterwards.
				final Object input = reader.getInput();
				reader.dispose();
				if (input instanceof ImageInputStream)
				{
					try
					{
						((ImageInputStream) input).close();
					}
					catch (IOException e)
					{
						Log2.logException(e);
					}
				}
			}
		}
	}

	/**
	 * Read-only view of the WebAsset given to $return. Every getter dereferences that asset, so
	 * $return must be called before any of them.
	 */
	static class UpdateAssetReturnObject {
		/**
		 * Set by updateAssetImpl just before it saves, so it reflects the values that were saved.
		 */
		private WebAsset asset;

		public void $return(WebAsset asset)
		{
			this.asset = asset;
		}

		public String getName()
		{
			return this.asset.getName();
		}

		public long getLastModified()
		{
			return this.asset.getLastModified();
		}

		public String getType()
		{
			return this.asset.getType();
		}

		public String getSource()
		{
			return this.asset.getSource();
		}

		public String getSourceId()
		{
			return this.asset.getSourceId();
		}

		public String getContentType()
		{
			return this.asset.getContentType();
		}

		/**
		 * The three kind checks use only the asset's content type.
		 */
		public boolean isDocument()
		{
			return WDAssetResource.isDocument(this.asset.getContentType());
		}

		public boolean isPresentation()
		{
			return WDAssetResource.isPresentation(this.asset.getContentType());
		}

		public boolean isSpreadsheet()
		{
			return WDAssetResource.isSpreadsheet(this.asset.getContentType());
		}
	}
}
