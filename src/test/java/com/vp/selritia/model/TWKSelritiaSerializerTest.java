/*
 * Round-trips Selritia request and result objects through TWKSelritiaSerializer and checks that
 * every field set on them reads back equal. The request path serializes to bytes and reads them
 * back without being told the data class. The result path writes to a stream through serializeTo
 * and passes the data class to deserializeResult explicitly.
 */
package com.vp.selritia.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class TWKSelritiaSerializerTest {

	@Test
	void requestReadsBackUnchanged() throws Exception {
		TWKSelriTiaFollowTopicRequestData data = new TWKSelriTiaFollowTopicRequestData();
		data.setClientRefreshHash("MTI6YWJj");
		data.setTimeZoneId("Europe/Paris");
		data.setTopicId(42);
		data.setUserInfoId(7);
		data.setFollow(true);
		TWKSelritiaRequest request = new TWKSelritiaRequest();
		request.setRequestType(TWKSelritiaRequestType.FollowTopic);
		request.setRequestData(data);

		TWKSelritiaRequest read = TWKSelritiaSerializer.deserializeRequest(TWKSelritiaSerializer.serializeRequest(request));

		assertEquals(TWKSelritiaRequestType.FollowTopic, read.getRequestType());
		// No class is passed when reading the request, so the serialized form must carry enough to
		// rebuild the concrete data type.
		assertTrue(read.getRequestData() instanceof TWKSelriTiaFollowTopicRequestData);
		TWKSelriTiaFollowTopicRequestData readData = (TWKSelriTiaFollowTopicRequestData) read.getRequestData();
		assertEquals("MTI6YWJj", readData.getClientRefreshHash());
		assertEquals("Europe/Paris", readData.getTimeZoneId());
		assertEquals(42, readData.getTopicId());
		// getUserInfoId returns an Integer, so the expected value is boxed for the comparison.
		assertEquals(Integer.valueOf(7), readData.getUserInfoId());
		assertTrue(readData.isFollow());
	}

	@Test
	void resultReadsBackUnchanged() throws Exception {
		TWKSelriTiaGetProjectMembersResultData data = new TWKSelriTiaGetProjectMembersResultData();
		data.setClientRefreshHash("MTI6YWJj");
		data.setMemberIds(new int[] { 3, 1, 2 });
		TWKSelritiaResult result = new TWKSelritiaResult();
		result.setResultData(data);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TWKSelritiaSerializer.serializeTo(result, out);
		TWKSelritiaResult read = TWKSelritiaSerializer.deserializeResult(new ByteArrayInputStream(out.toByteArray()),
				TWKSelriTiaGetProjectMembersResultData.class);

		TWKSelriTiaGetProjectMembersResultData readData = (TWKSelriTiaGetProjectMembersResultData) read.getResultData();
		// The error message is never set, and it reads back as null.
		assertNull(readData.getErrorMessage());
		assertEquals("MTI6YWJj", readData.getClientRefreshHash());
		// The order 3, 1, 2 is kept, so the ids are neither sorted nor deduplicated on the way
		// through.
		assertArrayEquals(new int[] { 3, 1, 2 }, readData.getMemberIds());
	}
}
