/*
 * Builds the embedded pricing page URL as a fixed base address followed by query parameters kept
 * in insertion order. The constructor seeds licensetype=subscription and upgrade=true. The apply
 * methods add edition, license, source and suggestion parameters on top, and a later value for the
 * same name overwrites an earlier one. applyLicenseParams may make a blocking HTTP call to a
 * subscription service to decide the online-recurring flag. toUrl only reads the current map, so
 * it belongs after the apply calls.
 */
package app.project;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.admin.rest.AdCloudResource;

import app.command.ProductLicense;
import app.command.UserManager;
import app.user.LicenseHolder;
import core.log.Log2;
import common.version.VersionConstants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.orm.PersistentException;

public class PricingUrlBuilder {
	/**
	 * In a LinkedHashMap a re-put name keeps its first position but takes the new value, so
	 * licensetype stays first even after applyEditionParams replaces it.
	 */
	private Map<String, String> params;

	public PricingUrlBuilder() {
		params = new LinkedHashMap<String, String>();
		putParam("licensetype", "subscription");
		putFlag("upgrade", true);
	}

	public String toUrl() {
		StringBuffer buf = new StringBuffer();
		buf.append("https://online.vendor.example/pricing/?embedded=true");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Names and values are appended as stored; a fresh builder gives the base URL plus
			// &licensetype=subscription&upgrade=true.
			buf.append("&").append(entry.getKey()).append("=").append(entry.getValue());
		}
		return buf.toString();
	}

	public PricingUrlBuilder putParam(String name, String value) {
		params.put(name, value);
		// Returns this so calls can be chained.
		return this;
	}

	public PricingUrlBuilder putFlag(String name, boolean value) {
		return putParam(name, String.valueOf(value));
	}

	/**
	 * Apply online license relevant parameters
	 * 
	 * @param license
	 *            the license
	 * @param required
	 *            the optional required edition
	 * @param evaluable
	 *            flag whether site is evaluable
	 */
	public void applyLicenseParams(ProductLicense license, String required, boolean evaluable) {
		if (license != null) {
			// An active evaluation sends online-licensetype=evaluation and reports the evaluation
			// edition's code as eval-edition.
			if (license.isEvaluationActive()) {
				putParam("online-licensetype", "evaluation").putParam("eval-edition",
						ProductLicense.getEditionCode(license.getEvaluationEdition()));
			} else {
				putParam("online-licensetype", "subscription");
			}
			String edition = ProductLicense.getEditionCode(license.getEdition());
			putParam("online-edition", edition);
			if (license.isExpired()) {
				putParam("online-expired", "true");
			}
			// Recurring
			if (!license.isEvaluationActive() && !"ex".equals(edition)) {
				// A single-element array used as a mutable holder; it stays false if the lookup
				// fails, and online-recurring=false is still written.
				boolean[] result = { false };

				try {
					AdCloudResource ac = new AdCloudResource();
					// Token for the subscription service, sent as a Bearer header; the lookup is
					// keyed by the license email.
					String csToken = ac.getCsAuthorizationTokenImpl();

					URI uri = new URIBuilder("https://cs.vendor.example/rest/client/subscription/recurring")
							.addParameter("email", license.getEmail()).build();
					HttpGet get = new HttpGet(uri);
					get.addHeader("Authorization", "Bearer " + csToken);
					CloseableHttpClient httpClient = HttpClientBuilder.create().build();
					CloseableHttpResponse response = null;
					try {
						response = httpClient.execute(get);
						// Read
						InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), "utf-8");
						try {
							JsonParser parser = new JsonParser();
							JsonArray jsonArray = parser.parse(reader).getAsJsonArray();
							for (JsonElement jsonSub : jsonArray) {
								String product = jsonSub.getAsJsonObject().get("product").getAsString();
								// Any subscription whose product name starts with the fixed prefix
								// marks the license as recurring.
								if (product.startsWith("Vendor Suite Online ")) {
									// Recurring online
									result[0] = true;
								}
							}
						} finally {
							reader.close();
						}
					} finally {
						if (response != null) {
							response.close();
						}
						// Response and client are closed in nested finally blocks, so a parse
						// failure still closes them.
						httpClient.close();
					}
				} catch (PersistentException e) {
					Log2.error(e);
				} catch (URISyntaxException e) {
					Log2.error(e);
				} catch (IOException e) {
					Log2.error(e);
				}
				putFlag("online-recurring", result[0]);
			}
		}
		if (required != null) {
			putParam("online-required", required);
		}
		// Evaluable only when an evaluation is active globally and the caller allows it; a license
		// whose active evaluation is edition 5, or whose evaluation end date is earlier than now,
		// clears it.
		boolean evaluableFinal = UserManager.isEvaluationActive() && evaluable;
		// Not evaluable when the active evaluation is combo (5) or the
		// evaluation has ended
		if (evaluableFinal && license != null && (license.isEvaluationActive() && license.getEvaluationEdition() == 5
				|| license.getEvaluationEndDate() != null && license.getEvaluationEndDate() < System.currentTimeMillis()))
			evaluableFinal = false;
		putFlag("online-evaluable", evaluableFinal);
	}

	/**
	 * Apply edition related parameters.
	 * 
	 * @param edition
	 *            the edition
	 * @param licenseType
	 *            the license type
	 * @param thisVersion
	 *            the current version
	 * @param required
	 *            optional required edition
	 */
	public void applyEditionParams(int edition, int licenseType, String thisVersion, String required) {
		putParam("edition", EditionNames.toEditionName(edition));
		// License type codes: 2 academic, 3 single-seat, 4 floating, 5 subscription; any other
		// value, such as 0 or 1, becomes evaluation.
		switch (licenseType) {
		case 2:
			putParam("licensetype", "academic");
			break;
		case 3:
			putParam("licensetype", "single-seat");
			break;
		case 4:
			putParam("licensetype", "floating");
			break;
		case 5:
			putParam("licensetype", "subscription");
			break;
		default:
			putParam("licensetype", "evaluation");
		}
		// required-version is always this build's VERSION, while version is the value the caller
		// passed in.
		putParam("version", thisVersion).putParam("required-version", VersionConstants.VERSION).putFlag(
				"evaluable", UserManager.isEvaluationActive());
		if (required != null) {
			putParam("required", required);
		}
	}

	public void applySource(int edition, ProductLicense license) {
		// Both arguments are ignored, and the source is a constant.
		putParam("source", "vpository");
	}

	/**
	 * Apply suggested edition parameters.
	 * 
	 * @param suggested
	 *            the suggested edition
	 */
	public void applySuggested(String suggested) {
		if (suggested != null) {
			putParam("online-suggested", suggested);
		}
	}

	/**
	 * Apply all parameters of the product.
	 * 
	 * @param product
	 *            the product overview
	 * @param required
	 *            the optional required edition
	 * @param onlineRequired
	 *            the optional required online edition
	 */
	public void applyProductParams(LicenseHolder product, String required, String onlineRequired) {
		// Edition parameters are skipped when the edition is 0 or less, which leaves the
		// constructor's licensetype in place; license parameters always run with evaluable true,
		// and product must not be null.
		if (product.getEdition() > 0) {
			applyEditionParams(product.getEdition(), product.getLicenseType(), product.getVersion(), required);
		}
		applyLicenseParams(product.getProductLicense(), onlineRequired, true);
	}

}
