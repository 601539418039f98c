/*
 * Builds the JSON form description served by three GET endpoints: by form uuid, by collector id,
 * or as a bare template, all of which funnel into createForm. For a collector, createForm first
 * asks the content repository's form/open service for the form uuid and submission counters, and
 * relays that service's status and first error line to the client if it fails. It then loads the
 * newest revision of the diagram whose gallery id equals the form uuid, along with its project and
 * content, and derives an edition name from the user of the earliest revision. The request and
 * response used come from the injected fields of WDResource.
 */
package com.vp.vpserver.server.diagram.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.WebDiagramRevision;
import com.vp.vpserver.server.model.WebDiagramRevisionCriteria;
import com.vp.vpserver.shared.webdiagram.WDFormDTO;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.hibernate.criterion.Projections;

import app.project.InstanceConfig;
import app.command.EditionLicense;
import app.command.LicenseCodec;
import app.command.LicenseDetails;

import core.log.Log2;

@Path("/form")
public class WDFormResource extends WDResource {

	@GET
	@Path("/collector/{collectorId}")
	@Produces(MediaType.APPLICATION_JSON)
	public WDFormDTO openFormByCollector(@PathParam("collectorId") String collectorId) {
		// Only the collector endpoint checks the workspace lock; the uuid and template endpoints
		// proceed regardless.
		if (InstanceConfig.isLocked()) {
			throw new ForbiddenException("Workspace is locked (AK007)");
		}
		return createForm(null, collectorId);
	}

	@GET
	@Path("/template")
	@Produces(MediaType.APPLICATION_JSON)
	public WDFormDTO openFormByTemplate() {
		// With both arguments null, createForm skips every lookup and returns only the URLs, zero
		// counters, a per-IP maximum of -1 and the edition "Free".
		return createForm(null, null);
	}

	@GET
	@Path("/{formUuid}")
	@Produces(MediaType.APPLICATION_JSON)
	public WDFormDTO openForm(@PathParam("formUuid") String formUuid) {
		return createForm(formUuid, null);
	}

	private WDFormDTO createForm(String formUuid, String collectorId) {
		String contentRepositoryUrl = WDProjectResource.getContentRepositoryUrl(request);
		WDFormDTO result = new WDFormDTO();
		result.setOrgId(InstanceConfig.getCurrentOrganizationId());
		try {
			String collectorUrl;
			if (collectorId == null) {
				collectorUrl = formUuid;
				result.setSubmitCount(0);
				result.setSubmitCountByIp(0);
				result.setMaxResponseCountByIp(-1);
			} else {
				// URLEncoder turns spaces into "+", so they are swapped for %20 to suit a path
				// segment, and colons in an IPv6 client address become %3A; for example, collector
				// "my form" from ::1 ends in "/my%20form/%3A%3A1".
				collectorUrl = contentRepositoryUrl + "form/open" + "/" + InstanceConfig.getCurrentOrganizationId()
						+ "/" + URLEncoder.encode(collectorId, "UTF-8").replace("+", "%20") + "/" + request.getRemoteAddr().replaceAll(":", "%3A");
				HttpURLConnection connection = (HttpURLConnection) new URL(collectorUrl).openConnection();
				connection.connect();
				String responseMessage = null;
				// On a non-200 reply, the upstream status and at most the first line of its error
				// body are copied to this response, which is then closed; returning null leaves
				// nothing more to write.
				if (connection.getResponseCode() != HttpServletResponse.SC_OK) {
					InputStream errorStream = connection.getErrorStream();
					if (errorStream != null) {
						BufferedReader in = new BufferedReader(new InputStreamReader(errorStream));
						try {
							responseMessage = in.readLine();
						} finally {
							in.close();
						}
					}
					response.setStatus(connection.getResponseCode());
					connection.disconnect();
					ServletOutputStream out = response.getOutputStream();
					if (responseMessage != null) {
						out.write(responseMessage.getBytes("UTF-8"));
					}
					out.close();
					return null;
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				JsonElement element;
				try {
					element = new JsonParser().parse(in);
				} finally {
					in.close();
					connection.disconnect();
				}
				JsonObject json = element.getAsJsonObject();
				// From here collectorUrl holds the form uuid, not a URL; a missing key makes get()
				// return null, and the resulting exception surfaces as a 500 through the catch
				// below.
				collectorUrl = json.get("formUuid").getAsString(); // extract form's uuid
				result.setSubmitCount(json.get("submitCount").getAsInt());
				result.setSubmitCountByIp(json.get("submitCountByIp").getAsInt());
				result.setMaxResponseCountByIp(json.get("maxResponseCountByIp").getAsInt());
			}

			result.setFormUuid(collectorUrl);
			result.setSubmitUrl(contentRepositoryUrl + "form/submit");
			result.setAttachmentUrl(contentRepositoryUrl + "attachment");

			// Null here only arises from the template endpoint, which gets no diagram lookup.
			if (collectorUrl != null) {
				// load the form from its latest revision
				WebDiagramRevisionCriteria criteria = new WebDiagramRevisionCriteria();
				criteria.createDiagramCriteria().galleryId.eq(collectorUrl);
				// Descending revision order limited to one row selects the newest revision, whose
				// content is what the form shows.
				criteria.revision.order(false);
				criteria.setMaxResults(1);
				WebDiagramRevision diagramRevision = criteria.uniqueWebDiagramRevision();

				if (diagramRevision == null) {
					throw new NotFoundException("Web Diagram #" + collectorUrl + " not found.");
				}

				result.setName(diagramRevision.getDiagram().getName());
				int projectId = diagramRevision.getDiagram().getProjectId();
				result.setProjectId(projectId);
				TWProject project = null;
				// A project id of 0 skips project loading and passes a null project to
				// loadDiagramContent; any other id must resolve or the request ends as a 404.
				if (projectId != 0) {
					project = TWProjectDAO.loadByProjectId(projectId);
					if (project == null) {
						throw new NotFoundException("Project #" + projectId + " not found.");
					}
				}
				result.setContent(WDProjectResource.loadDiagramContent(project, diagramRevision.getDiagram().getDiagramId(),
						diagramRevision.getRevision()));

				// estimate the edition from the user of the first revision
				criteria = new WebDiagramRevisionCriteria();
				criteria.createDiagramCriteria().galleryId.eq(collectorUrl);
				// Ascending order selects the first revision, and the projection returns only its
				// updateByUserInfoId, so v is null when there is no row, and the edition then
				// stays unset.
				criteria.revision.order(true);
				criteria.setMaxResults(1);
				criteria.setProjection(Projections.property("updateByUserInfoId"));
				Object v = criteria.uniqueResult();
				if (v instanceof Number) {
					VPUserCriteria uc = new VPUserCriteria();
					uc.createInfoCriteria().userInfoId.eq(((Number) v).intValue());
					VPUser u = uc.uniqueVPUser();
					if (u != null) {
						String edition = null;
						String licenseKey = u.getLicense();
						if (licenseKey != null) {
							LicenseDetails details = new LicenseCodec().decodeDetails(u.getInfo().getEmail(), licenseKey);
							// A valid account license with an edition value of 12 or more gives
							// "Basic"; otherwise the forms license is decoded, and if that yields
							// nothing the edition stays null.
							if (details.isValid() && details.getEdition() >= 12) {
								edition = "Basic";
							}
						}
						if (edition == null) {
							EditionLicense withoutMe = EditionLicense.decode(u.getInfo().getEmail(), u.getFormsLicense());
							if (withoutMe != null) {
								edition = withoutMe.getEditionName();
							}
						}
						result.setEdition(edition);
					}
				}
			} else {
				result.setEdition("Free");
			}
		} catch (NotFoundException e) {
			throw e;
		} catch (Exception e) {
			Log2.logException(e);
			throw new InternalServerErrorException(e);
		}
		return result;
	}
}
