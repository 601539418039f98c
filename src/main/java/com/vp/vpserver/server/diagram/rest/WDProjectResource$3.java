package com.vp.vpserver.server.diagram.rest;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.SerializedName;

class WDProjectResource$3 implements ExclusionStrategy {
	final WDProjectResource diagramOnlineResource;

	WDProjectResource$3(WDProjectResource diagramOnlineResource) {
		this.diagramOnlineResource = diagramOnlineResource;
	}

	public boolean shouldSkipField(FieldAttributes f) {
		SerializedName serializedName = f.getAnnotation(SerializedName.class);
		if (serializedName != null) {
			return "id".equals(serializedName.value()) || "host".equals(serializedName.value()) ? false : true;
		}
		return true;
	}

	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
