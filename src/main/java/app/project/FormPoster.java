package app.project;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import core.log.Log2;

/**
 * Sends forms and other bodies to other servers over HTTP and returns their answer as text.
 * <p>
 * An answer with a status outside 2xx is logged and gives null; a connection failure throws
 * IOException.
 */
public class FormPoster {

	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 5 * 60 * 1000;

	private FormPoster() {
	}

	/**
	 * Posts the parameters as an application/x-www-form-urlencoded form.
	 * 
	 * @return the answer's body, or null for a status outside 2xx
	 */
	public static String post(String url, Map<String, String> params) throws IOException {
		return send(url, "POST", encodeForm(params));
	}

	/**
	 * Posts a body with the given headers. A "Content-Type" header gives the body's type;
	 * without one the body goes as UTF-8 text.
	 * 
	 * @return the answer's body, or null for a status outside 2xx
	 */
	public static String post(String url, Map<String, String> headers, String body) throws IOException {
		ContentType type = ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8);
		RequestBuilder request = RequestBuilder.create("POST").setUri(url);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if ("Content-Type".equalsIgnoreCase(header.getKey())) {
					type = ContentType.parse(header.getValue());
					if (type.getCharset() == null) {
						type = type.withCharset(StandardCharsets.UTF_8);
					}
				} else {
					request.addHeader(header.getKey(), header.getValue());
				}
			}
		}
		request.setEntity(new StringEntity(body == null ? "" : body, type));
		return execute(request);
	}

	/**
	 * Sends a form made by encodeForm with the given method, such as "PATCH" or "PUT".
	 * 
	 * @return the answer's body, or null for a status outside 2xx
	 */
	public static String send(String url, String method, String form) throws IOException {
		RequestBuilder request = RequestBuilder.create(method).setUri(url);
		request.setEntity(new StringEntity(form == null ? "" : form, ContentType.APPLICATION_FORM_URLENCODED));
		return execute(request);
	}

	/**
	 * Encodes the parameters as name=value pairs joined by '&amp;', each part URL-encoded as
	 * UTF-8. A null value is sent as an empty value.
	 */
	public static String encodeForm(Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
			}
		}
		return form.toString();
	}

	private static String encode(String text) {
		try {
			return text == null ? "" : URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String execute(RequestBuilder request) throws IOException {
		request.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(READ_TIMEOUT).build());
		try (CloseableHttpClient client = HttpClients.createSystem();
				CloseableHttpResponse response = client.execute(request.build())) {
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			if (status < 200 || status >= 300) {
				Log2.error(request.getMethod() + " " + request.getUri() + " failed: " + response.getStatusLine());
				return null;
			}
			return body;
		}
	}
}
