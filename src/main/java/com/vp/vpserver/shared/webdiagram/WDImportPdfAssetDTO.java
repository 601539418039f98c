package com.vp.vpserver.shared.webdiagram;

/**
 * An asset to import by downloading it from a URL (or reading a data: URL): its name, type and
 * content type.
 */
public class WDImportPdfAssetDTO {

	private String name;
	private String type;
	private String contentType;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
