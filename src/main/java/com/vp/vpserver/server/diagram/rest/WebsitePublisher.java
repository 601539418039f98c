/*
 * Publishes a site page by turning a JSON payload with optional html and css string fields into a
 * full HTML document. The document is written as UTF-8 to website/siteId/pagePath.html under the
 * current organization's repository folder. publishPage resolves that path and creates the parent
 * folders, then writePage renders the page and overwrites any existing file.
 */
package com.vp.vpserver.server.diagram.rest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import app.project.InstanceConfig;

public class WebsitePublisher {
	
	private String getPageFile(String siteId, String pagePath) {
		File siteFolder = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(),
				"website/" +  siteId + "/" + pagePath + ".html");
		siteFolder.getParentFile().mkdirs();
		return siteFolder.getAbsolutePath();
	}
	
	public void publishPage(String siteId, String pagePath, String dataPayload) throws IOException {
		writePage(getPageFile(siteId, pagePath), dataPayload);
	}
	
	private void writePage(String path, String dataPayload) throws IOException {
	     String content = generateHtml(dataPayload);
	     Writer fileWriter = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
	     try {
	    	 fileWriter.write(content);
	     } finally {
	    	 fileWriter.close();
	     }
	}
	
	public String generateHtml(String dataPayload) throws IOException {
		JsonParser parser = new JsonParser();
		
		// A payload whose top level is not a JSON object throws from getAsJsonObject. A missing
		// html or css field leaves the matching part empty.
		JsonObject dataObject = parser.parse(dataPayload).getAsJsonObject();
		String html = "";
		String css = "";
		if (dataObject != null) {
			if (dataObject.has("html")) {
				html = dataObject.get("html").getAsString();
			}
			if (dataObject.has("css")) {
				css = dataObject.get("css").getAsString();
			}
		}
		
		// The css fills the first %s and the html the second. Because they are passed as
		// arguments, a % sign inside either is copied as text and not read as a format code.
		return String.format(
				"<!DOCTYPE html>\n" + 
				"<html>\n" + 
				"<head>\n" + 
				"\t<meta charset='utf-8'>\n" + 
				"\t<meta http-equiv='X-UA-Compatible' content='IE=edge'>\n" + 
				"\t<title>Page Title</title>\n" + 
				"\t<meta name='viewport' content='width=device-width, initial-scale=1'>\n" + 
				"<link rel=\"stylesheet\" href=\"https://cdn-latest.example/site/css/tailwind.css\">\n" + 
				"\t<style>%s</style><body>\n" + 
				"%s</body>\n" + 
				"</html>", css, html);
	}
	
	

}
