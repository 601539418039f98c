package com.vp.vpserver.shared.webdiagram;

/**
 * A request to create an asset, either with its content or with a URL to download the content from.
 */
public class WDCreateAssetDTO extends WDAssetDTO {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
