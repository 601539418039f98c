/*
 * Client for a separate rendering server, held as one instance created when the class loads. The
 * constructor reads the server's base URL from the renderserver.url system property or the
 * configured default. When neither is set, baseUrl stays null, rendering is off and the tasks log
 * a single warning. Map renders, page renders and delayed thumbnail exports share one
 * single-thread scheduler, so they run one at a time in submission order. The static methods post
 * JSON to the server synchronously and turn the returned images into SVG files.
 */
package app.render;

import com.google.gson.JsonObject;
import com.vp.vpserver.server.model.TWProject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import app.command.Destroyable;
import app.command.EventBus;
import app.config.AccessChecker;
import app.project.InstanceConfig;
import app.project.NamedThreadFactory;
import app.project.ObjectMap;
import app.publish.WebDiagramFiles;

import lib.units.SizeUnits;
import core.log.Log2;
import common.codec.Base64Codec;
import lib.io.FileCopier;

// for server-side rendering (client to separate rendering node)
public class RenderClient implements Destroyable {
	
	/**
	 * Package-visible so the task classes read it directly; paths such as api/render are appended
	 * to it, so it must end with a slash.
	 */
	static String baseUrl;
	/**
	 * Static, so the missing-URL error is logged once per class load rather than once per task.
	 */
	private static boolean warnedMissingUrl = false;
	
	private RenderClient() {
		String setting = System.getProperty("renderserver.url");
		if (setting == null) {
			AccessChecker access = AccessChecker.getInstance();
			if (access != null) {
				setting = access.getConfig().getDefaultBaseUrl();
			}
		}
		if (setting != null) {
			baseUrl = setting;
		}
		// With single threads, all submitted renders and exports run one after another.
		executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory());
		deferredExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory());
		EventBus.register(this);
	}
	
	public boolean isEnabled() {
		return baseUrl != null;
	}
	
	private ScheduledExecutorService executor;
	ScheduledExecutorService deferredExecutor;
	
	@Override
	public void destroy() {
		executor.shutdownNow();
		deferredExecutor.shutdownNow();
	}
	
	static void warnMissingRenderUrl() {
		if (!warnedMissingUrl) {
			Log2.error("Render CJM: missing renderserver.url");
			warnedMissingUrl = true;
		}
	}
	
	/**
	 * Form-encodes with URLEncoder, then turns spaces into %20 and keeps ! ' ( ) ~ literal, e.g.
	 * "a b(c)" becomes "a%20b(c)". If UTF-8 were unsupported, the input would be returned
	 * unencoded.
	 */
	public static String urlEncode(String url) {
		String encodedUrl = null;
		try {
			encodedUrl = URLEncoder.encode(url, "UTF-8");
			encodedUrl = encodedUrl.replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
		}
		catch (UnsupportedEncodingException e) {
			encodedUrl = url;
		}
		return encodedUrl;
	}
	
	/**
	 * Static fields initialise in textual order, so this constructor runs after warnedMissingUrl
	 * is set; baseUrl has no initializer, so nothing overwrites the value the constructor stores.
	 */
	public static RenderClient instance = new RenderClient();
	
	public Future<?> submitMapRender(int userId, int tenantId, int projectId, int mapId, Integer scale) {
		return executor.submit(new MapRenderTask(userId, tenantId, projectId, mapId, scale));
	}
	
	public Future<?> submitPageRender(short renderType, String typeName, int userId, int tenantId, int projectId, int diagramId, int pageCount) {
		return executor.submit(new PageRenderTask(renderType, typeName, userId, tenantId, projectId, diagramId, pageCount));
	}
	
	public Future<?> submitWebsiteRender(int userId, int tenantId, int projectId, int diagramId) {
		// Website renders always use type 9 and a single page.
		return executor.submit(new PageRenderTask((short) 9, "Website", userId, tenantId, projectId, diagramId, 1));
	}
	
	/**
	 * Holds the latest scheduled export per project id; each scheduleExport call replaces the
	 * project's entry.
	 */
	ObjectMap<Integer, ScheduledFuture<?>> scheduledExports = new ObjectMap<Integer, ScheduledFuture<?>>();
	
	public boolean hasScheduledExport(int projId) {
		return scheduledExports.containsKey(projId);
	}
	
	/**
	 * Debounces exports per project. A pending export with more than one second left is cancelled
	 * without interruption, while one that is about to run or already running is left alone. The
	 * new export runs at once when the diagram was modified, otherwise after the configured
	 * thumbnail delay, which is 60 seconds when there is no AccessChecker.
	 */
	public Future<?> scheduleExport(int userId, int tenantId, int projectId, int diagramId, boolean diagramModified, JsonObject thumbParams) {
		ScheduledFuture<?> future = scheduledExports.get(projectId);
		if (future != null && future.getDelay(TimeUnit.SECONDS) > 1) {
			future.cancel(false);
		}
		int thumbDelay = 60;
		if (AccessChecker.getInstance() != null) {
			thumbDelay = AccessChecker.getInstance().getConfig().getThumbnailDelay();
		}
		future = executor.schedule(new ThumbnailExportTask(this, userId, tenantId, projectId, diagramId, diagramModified, thumbParams), 
				diagramModified ? 0 : thumbDelay, TimeUnit.SECONDS);
		scheduledExports.put(projectId, future);
		return future;
	}
	
	
	// synchronous
	public static boolean captureHtmlScreenshot(File file, ByteArrayOutputStream os) {
		if (baseUrl != null) {
			try {
				// get HTML of diagram
				StringBuffer html = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				try {
					// readLine drops line terminators, so the HTML is sent as one line.
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						html.append(line);
					}
				}
				finally {
					reader.close();
				}
				
				JsonObject params = new JsonObject();
				params.addProperty("html", html.toString());
				params.addProperty("output", "screenshot");
				
				JsonObject viewport = new JsonObject();
				viewport.addProperty("width", 1);
				viewport.addProperty("height", 1);
				params.add("viewport", viewport);
				
				JsonObject screenshot = new JsonObject();
				screenshot.addProperty("maxSize", 1200);
				params.add("screenshot", screenshot);
				
				// Content-Length comes from the encoded byte count, because UTF-8 can use several
				// bytes per character.
				byte[] jsonData = params.toString().getBytes("UTF-8");
				HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "api/render").openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Content-Length", String.valueOf(jsonData.length));
				conn.setRequestProperty("charset", "utf-8");
				OutputStream connOs = conn.getOutputStream();
				connOs.write(jsonData);
				connOs.flush();
				connOs.close();
				int status = conn.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					InputStream connIs = conn.getInputStream();
					FileCopier.copy(connIs, os);
					return true;
				}
			}
			catch (Exception ce) {
				Log2.logException(ce);
			}
		}
		return false;
	}
	
	/**
	 * Sends the diagram XML to the export endpoint and unpacks the returned zip into thumbnail
	 * files. Returns true on 200, and also on 400 and 413 so those inputs count as done. Returns
	 * false when rendering is off, for other statuses and on any exception; lastTry adds the retry
	 * flag.
	 */
	public static boolean exportThumbnails(TWProject theProject, String diagramXml, File thumbnailsDir, int formId, 
			JsonObject extraParams, boolean includeDraft, boolean lastTry) {
		if (baseUrl != null) {
			try {
				JsonObject params = new JsonObject();
				params.addProperty("dynamicPage", 1);
				params.addProperty("format", "thumbnail");
				// When includeDraft is false, pdfModifiedOnly is sent as true.
				params.addProperty("pdfModifiedOnly", !includeDraft);
				// One specific organization domain also requests all pages.
				if ("templates.org-a.example".equals(InstanceConfig.getCurrentOrganization().getDomain())) {
					params.addProperty("allPages", true);
				}
				params.addProperty("xml", diagramXml);
				params.addProperty("resolvedHostForGetRestParentPath", "https://" + 
						InstanceConfig.getCurrentOrganization().getDomain() + "/");
				if (extraParams != null) {
					params.add("e6oZ390eDU", extraParams);
				}
				if (lastTry) {
					params.addProperty("retry", true);
				}
				if (AccessChecker.getInstance() != null && AccessChecker.getInstance().getConfig().isExportCdnEnabled()) {
					params.addProperty("cdn", "https://" + InstanceConfig.getCurrentOrganization().getDomain() + 
							"/diagrams/export3.html");						
				}
				
				byte[] jsonData = params.toString().getBytes("UTF-8");
				HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "diagrams/export").openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Content-Length", String.valueOf(jsonData.length));
				conn.setRequestProperty("charset", "utf-8");
				OutputStream connOs = conn.getOutputStream();
				connOs.write(jsonData);
				connOs.flush();
				connOs.close();
				
				int status = conn.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					// Net bytes added to disk: each overwritten file's old length is subtracted
					// before its new length is added, e.g. replacing a 10 KB file with a 12 KB one
					// adds 2 KB.
					long diskSize = 0;
					InputStream connIs = conn.getInputStream();
					// ZipFile reads from a file, so the response is spooled to a temp file first;
					// finally deletes it even when processing fails.
					File zipFile = File.createTempFile("thumbnail", ".zip");
					try {
						FileCopier.copyToFile(connIs, zipFile);
						// process images
						ZipFile zf = new ZipFile(zipFile);
						try {
						for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
							ZipEntry e = entries.nextElement();
							if (!e.isDirectory()) {
								String n = e.getName();
								if (n.startsWith("thumbnails/")) {
									n = n.substring("thumbnails/".length());
									// Entries under thumbnails/ keep their name behind a formId
									// prefix, e.g. thumbnails/a.png for form 7 becomes 7-a.png in
									// thumbnailsDir.
									File thumbFile = new File(thumbnailsDir, formId + "-" + n);
									if (!isInsideDir(thumbnailsDir, thumbFile)) {
										Log2.error("Skipping thumbnail entry outside target folder: " + e.getName());
										continue;
									}
									InputStream entryIs = zf.getInputStream(e);
									if (thumbFile.exists()) {
										diskSize -= thumbFile.length();
									}
									FileCopier.copyToFile(entryIs, thumbFile);
									diskSize += thumbFile.length();
									entryIs.close();
								}
								else if (n.startsWith("images/")) {
									n = n.substring("images/".length());
									// The page number is the part of the name before the first
									// dot, e.g. images/3.png gives page 3. A name with no dot or a
									// non-numeric prefix throws, and the export then returns
									// false.
									int pageNumber = Integer.parseInt(n.substring(0, n.indexOf('.')));
									File thumbFile = WebDiagramFiles.getThumbnailFile(theProject, formId, pageNumber);
									if (thumbFile.exists()) {
										diskSize -= thumbFile.length();
									}
									ByteArrayOutputStream os = new ByteArrayOutputStream();
									FileCopier.copy(zf.getInputStream(e), os);
									
									ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(os.toByteArray()));
									
									// Find the correct reader
									Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
									// When no reader recognises the bytes, no file is written for
									// this page, and the old length is added back below for a net
									// change of zero.
									if (readers.hasNext()) {
										ImageReader reader = readers.next();
										reader.setInput(iis);
										// Width and height of the first image in the stream size
										// both the SVG and its embedded image.
										int width = reader.getWidth(0);
										int height = reader.getHeight(0);
									
	                                    OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(thumbFile), "UTF-8");
										try {
											String base64 = Base64Codec.encode(os.toByteArray());
											StringBuilder svgSb = new StringBuilder();
											svgSb.append("<svg width=\"").append(width).append("\" height=\"").append(height).append("\"")
												.append(" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">")
												.append("<image x=\"0\" y=\"0\" width=\"").append(width).append("\" height=\"").append(height).append("\"")
												.append(" xlink:href=\"data:image/png;base64,").append(base64).append("\" />").append("</svg>");
											writer.write(svgSb.toString());
										}
										finally {
											writer.close();
										}
				
										// raw PNG thumbnails for selected domains
										if ("partner.org-b.example".equals(InstanceConfig.getCurrentOrganization().getDomain()) ||
												InstanceConfig.getCurrentOrganization().getDomain().matches(".+\\.org-a\\.example")) {
											File thumbPngFile = new File(thumbFile.getAbsolutePath() + ".png");
											FileCopier.writeBytes(thumbPngFile, os.toByteArray());
										}
									}
									iis.close();
									
									diskSize += thumbFile.length();
								}
							}
						}
						}
						finally {
							zf.close();
						}
					}
					finally {
						zipFile.delete();
					}
					
					// Usage is recorded in kilobytes against the project when one is given,
					// otherwise against the organization.
					if (InstanceConfig.isCloudOrEmbedded()) {
						long diskSizeKb = SizeUnits.toKilobytes(diskSize);
						if (theProject != null) {
							InstanceConfig.getInstance().getEmbeddedServer().accumulateTrunkDiskUsageByProjectId(InstanceConfig.getCurrentOrganizationId(), 
									theProject.getProjectId(), diskSizeKb, 'p', false);
						}
						else {
							InstanceConfig.getInstance().getEmbeddedServer().accumulateOrganizationDiskUsage(diskSizeKb, false);
						}
					}
					return true;
				}
				else {
					Log2.error("Render server status code: " + status);
					// treat specific code as success
					// bad request (400) - badly formatted / corrupt file
					// payload too large (413) - too much data submitted
					if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == 413) {
						return true;
					}
				}
			}
			catch (Exception ce) {
				Log2.logException(ce);
			}
		}
		return false;
	}
	
	/**
	 * Canonical paths resolve links and dot segments; the added separator stops a sibling such as
	 * /data/thumbs2 from matching the prefix /data/thumbs.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	// wraps the raster image in an SVG that embeds it as a base64 data URI
	public static void writeSvgImage(InputStream is, OutputStream os, boolean closeOs) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			FileCopier.copy(is, bos);
		}
		finally {
			is.close();
			bos.close();
		}

		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bos.toByteArray()));
		
		// Find the correct reader
		Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
		if (readers.hasNext()) {
			ImageReader reader = readers.next();
			reader.setInput(iis);
			int width;
			int height;
			// The dimensions of the first image in the input set the SVG size.
			width = reader.getWidth(0);
			height = reader.getHeight(0);

			OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
			try {
				String base64 = Base64Codec.encode(bos.toByteArray());
				StringBuilder svgSb = new StringBuilder();
				svgSb.append("<svg width=\"").append(width).append("\" height=\"").append(height).append("\"")
					.append(" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">")
					.append("<image x=\"0\" y=\"0\" width=\"").append(width).append("\" height=\"").append(height).append("\"")
					.append(" xlink:href=\"data:image/png;base64,").append(base64).append("\" />").append("</svg>");
				writer.write(svgSb.toString());
			}
			finally {
				if (closeOs) {
					writer.close();
				}
				else {
					writer.flush();
				}
			}
		}
	}

}
