/*
 * Posts a file or a byte array to a conversion service as a multipart request and returns the
 * response body as bytes. Each entry point ends in postMultipart, which sends the content as the
 * "file" part with a "token" text field and an Origin header built from the current organization's
 * domain. A status below 300 returns the body; any other status is logged and gives null. Protocol
 * and I/O errors propagate to the caller.
 */
package app.publish;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import app.project.InstanceConfig;
import app.project.JwtTokens;
import app.config.AccessChecker;

import lib.io.FileCopier;
import core.log.Log2;

public class MultipartConverter {

	public static byte[] convertFile(String postUrl, File inputFile, String fileName) throws ClientProtocolException, IOException {
		return postMultipart(postUrl, inputFile, fileName);
	}
	
	public byte[] convertBytes(byte[] inputData, String fileName) throws ClientProtocolException, IOException {
		// The target is the configured converter base URL with "/pdf" appended.
		return postBytes(AccessChecker.getInstance().getConfig().getPdfConverterUrl() + "/pdf", inputData, fileName);
	}

  protected byte[] postBytes(String postUrl, byte[] inputFile, String fileName) throws ClientProtocolException, IOException {
    return postMultipart(postUrl, inputFile, fileName);
  }

  protected byte[] postFile(String postUrl, File inputFile, String fileName) throws ClientProtocolException, IOException {
    return postMultipart(postUrl, inputFile, fileName);
  }
  
  private static byte[] postMultipart(String postUrl, Object inputFile, String fileName) throws ClientProtocolException, IOException {  
    HttpPost request = new HttpPost(postUrl);
    ContentBody contentBody = null;
    if(inputFile instanceof File) {
      // Both body kinds are sent as application/octet-stream under the given file name.
      contentBody = new FileBody((File)inputFile, ContentType.DEFAULT_BINARY, fileName);     
    } else if(inputFile instanceof byte[]) {
      contentBody = new ByteArrayBody((byte[])inputFile, ContentType.DEFAULT_BINARY, fileName);
    }
    
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    builder.addPart("file", contentBody);
    // The token comes from JwtTokens.createComboToken with the arguments "VPServer" and 5.
    builder.addTextBody("token", JwtTokens.createComboToken("VPServer", 5));
    HttpEntity entity = builder.build();
    request.setEntity(entity);
    request.addHeader("Origin", "https://" + InstanceConfig.getCurrentOrganization().getDomain());
    
    // A fresh client is built for each call and closed in the finally block, both after returning
    // a body and when execute throws.
    CloseableHttpClient client = HttpClientBuilder.create().build();
    try {    
      HttpResponse res = client.execute(request);
      int code = res.getStatusLine().getStatusCode();
      // E.g. 200 or 204 is read as success, while 404 or 500 is logged and leads to the null
      // return.
      if (code < 300) {
        InputStream is = res.getEntity().getContent();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole response body is buffered in memory before it is returned.
        FileCopier.copy(is, os);
        return os.toByteArray();
      } else {
        Log2.error("Convert pdf status: " + code);
      }
    } finally {
      client.close();
    }
    return null;
  }
  


}
