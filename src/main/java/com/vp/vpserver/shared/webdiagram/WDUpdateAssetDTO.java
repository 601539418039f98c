package com.vp.vpserver.shared.webdiagram;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The changes to an asset: only the values given are applied. The parent is a value that may be
 * set to null, so setting it at all (from JSON or a form field) marks it as given.
 */
public class WDUpdateAssetDTO extends WDAssetDTO {

	private boolean hasParentId;

	/**
	 * Whether the parent was given, null included. Not a property of the request itself.
	 */
	@JsonIgnore
	public boolean isHasParentId() {
		return hasParentId;
	}

	@Override
	public void setParentId(String parentId) {
		super.setParentId(parentId);
		hasParentId = true;
	}
}
