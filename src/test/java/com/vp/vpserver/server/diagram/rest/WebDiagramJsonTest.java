package com.vp.vpserver.server.diagram.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vp.vpserver.server.rest.JacksonMapperProvider;
import com.vp.vpserver.shared.webdiagram.WDAssetDTO;
import com.vp.vpserver.shared.webdiagram.WDUpdateAssetDTO;

/** JSON of the asset DTOs as the web diagram application's mapper writes and reads them. */
class WebDiagramJsonTest {

	static ObjectMapper mapper() {
		JacksonMapperProvider provider = (JacksonMapperProvider) new WebDiagramApplication().getSingletons().stream()
				.filter(JacksonMapperProvider.class::isInstance).findFirst().orElseThrow();
		return provider.getContext(WDAssetDTO.class);
	}

	@Test
	void assetListedToTheBrowser() throws Exception {
		// Filled as WDAssetResource.toDto fills it for listAssets.
		WDAssetDTO dto = new WDAssetDTO();
		dto.setId("a1");
		dto.setName("Logo");
		dto.setType("image");
		dto.setSize(2048L);
		dto.setLastModified(1700000000000L);
		dto.setCreateAt(1600000000000L);
		dto.setContentType("image/png");
		dto.setIsPublic(true);
		dto.setSource("upload");
		dto.setSourceId("s1");
		dto.setParentId("f1");

		JsonNode json = mapper().readTree(mapper().writeValueAsString(dto));
		assertEquals("a1", json.get("id").asText());
		assertEquals("Logo", json.get("name").asText());
		assertEquals("image", json.get("type").asText());
		assertEquals(2048L, json.get("size").asLong());
		assertEquals(1700000000000L, json.get("lastModified").asLong());
		assertEquals(1600000000000L, json.get("createAt").asLong());
		assertEquals("image/png", json.get("contentType").asText());
		assertTrue(json.get("isPublic").asBoolean(), "named isPublic, not public: " + json);
		assertFalse(json.has("public"));
		assertEquals("upload", json.get("source").asText());
		assertEquals("s1", json.get("sourceId").asText());
		assertEquals("f1", json.get("parentId").asText());
	}

	@Test
	void updateBodyIgnoresUnknownPropertiesAndMarksAGivenParent() throws Exception {
		WDUpdateAssetDTO moved = mapper().readValue(
				"{\"name\":\"Logo\",\"isPublic\":false,\"parentId\":null,\"thumbnailUrl\":\"x\"}", WDUpdateAssetDTO.class);
		assertEquals("Logo", moved.getName());
		assertEquals(Boolean.FALSE, moved.getIsPublic());
		assertTrue(moved.isHasParentId(), "parentId null given: moved to the top level");

		WDUpdateAssetDTO renamed = mapper().readValue("{\"name\":\"Logo 2\"}", WDUpdateAssetDTO.class);
		assertEquals("Logo 2", renamed.getName());
		assertFalse(renamed.isHasParentId(), "a rename leaves the asset in its folder");
	}
}
