package com.vp.vpserver.server.diagram.rest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Posts a file as a multipart form and keeps the answer, so its body can then be written to a
 * file. One instance serves one request.
 */
public class HttpToFile {

	private HttpResponse response;

	/**
	 * Posts the form fields (names[i] = values[i]) and the file under fileField with the given file
	 * name, and returns the response. Its body is read in full before the connection is closed, so
	 * writeToFile may be called later.
	 */
	public HttpResponse goPost(String url, String[] names, String[] values, String fileField, File file, String fileName) throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (int i = 0; i < names.length; i++) {
			builder.addTextBody(names[i], values[i], ContentType.TEXT_PLAIN.withCharset("UTF-8"));
		}
		builder.addBinaryBody(fileField, file, ContentType.DEFAULT_BINARY, fileName);
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());

		CloseableHttpClient client = HttpClients.createDefault();
		try {
			CloseableHttpResponse httpResponse = client.execute(post);
			try {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					httpResponse.setEntity(new BufferedHttpEntity(entity));
				}
			} finally {
				httpResponse.close();
			}
			response = httpResponse;
			return httpResponse;
		} finally {
			client.close();
		}
	}

	/**
	 * Writes the body of the last response over the target file. A response without a body leaves
	 * an empty file.
	 */
	public void writeToFile(File target) throws IOException {
		if (response == null) {
			throw new IllegalStateException("No response yet");
		}
		OutputStream out = new FileOutputStream(target);
		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.writeTo(out);
			}
		} finally {
			out.close();
		}
	}
}
