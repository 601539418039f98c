package com.vp.selritia.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * The wire format of the SelriTia (mobile) protocol: JSON in UTF-8.
 * <ul>
 * <li>A request is <code>{"requestType": "FollowTopic", "requestData": {...}}</code>: the name of
 * its {@link TWKSelritiaRequestType} and its data, whose class the kind decides
 * ({@link TWKSelritiaRequestData} for kinds that carry nothing more).</li>
 * <li>A result is <code>{"resultData": {...}}</code>; the reader names the class of data it
 * expects (a failed request's data has only the error message, which any class of data reads).</li>
 * </ul>
 * Fields are written by name; null fields are left out and read back as null.
 */
public final class TWKSelritiaSerializer {

	private static final String REQUEST_TYPE = "requestType";
	private static final String REQUEST_DATA = "requestData";
	private static final String RESULT_DATA = "resultData";

	private static final Gson GSON = new Gson();

	/** The class of the data of each kind of request that carries more than the common data. */
	private static final Map<TWKSelritiaRequestType, Class<? extends TWKSelritiaRequestData>> DATA_TYPES = new EnumMap<>(
			TWKSelritiaRequestType.class);

	static {
		DATA_TYPES.put(TWKSelritiaRequestType.Init, TWKSelritiaInitRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.FollowTopic, TWKSelriTiaFollowTopicRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.FollowDiagram, TWKSelriTiaFollowDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.GetProjectMembers, TWKSelriTiaGetProjectMembersRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.GetDiagramShareCode, TWKSelritiaGetDiagramShareCodeRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.UpdateDeviceToken, TWKSelriTiaUpdateDeviceTokenRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.ListUsers, TWKSelriTiaGetProjectMembersRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.ListProjectViewers, TWKSelriTiaGetProjectMembersRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.ListDiagramShares, TWKSelriTiaDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.DisableDiagramShareLink, TWKSelriTiaDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.InviteUsers, TWKSelriTiaShareDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.UnshareDiagram, TWKSelriTiaShareDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.UpdateShareLayerOption, TWKSelriTiaShareLayerOptionRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.CheckFeature, TWKSelriTiaCheckFeatureRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.FetchNotifications, TWKSelriTiaFetchNotificationsRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.OpenNotification, TWKSelriTiaNotificationRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.ShowNotificationDetail, TWKSelriTiaNotificationRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.MarkNotificationRead, TWKSelriTiaNotificationRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.PostTopic, TWKSelriTiaPostTopicRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.PostReply, TWKSelriTiaTopicRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.OpenTopic, TWKSelriTiaTopicRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.UploadFile, TWKSelriTiaTopicRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.ShowTopics, TWKSelriTiaOpenDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.Search, TWKSelriTiaSearchRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.OpenDiagram, TWKSelriTiaOpenDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.OpenOldRevisionDiagram, TWKSelriTiaOpenDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.OpenDiagramDetail, TWKSelriTiaOpenDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.SelectDiagramElement, TWKSelriTiaOpenDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.OpenDiagramElementDetail, TWKSelriTiaOpenDiagramRequestData.class);
		DATA_TYPES.put(TWKSelritiaRequestType.RegenerateDiagram, TWKSelriTiaOpenDiagramRequestData.class);
	}

	private TWKSelritiaSerializer() {
	}

	private static Class<? extends TWKSelritiaRequestData> dataType(TWKSelritiaRequestType type) {
		Class<? extends TWKSelritiaRequestData> dataType = DATA_TYPES.get(type);
		return dataType == null ? TWKSelritiaRequestData.class : dataType;
	}

	/**
	 * Writes a request as a client sends it.
	 * 
	 * @throws IllegalArgumentException when the request has no kind, or data of a class its kind
	 * doesn't take
	 */
	public static String serializeRequest(TWKSelritiaRequest request) {
		TWKSelritiaRequestType type = request.getRequestType();
		if (type == null) {
			throw new IllegalArgumentException("SelriTia request without a request type");
		}
		TWKSelritiaRequestData data = request.getRequestData();
		if (data != null && data.getClass() != dataType(type)) {
			throw new IllegalArgumentException(type + " request with data of " + data.getClass().getName());
		}
		JsonObject json = new JsonObject();
		json.addProperty(REQUEST_TYPE, type.name());
		if (data != null) {
			json.add(REQUEST_DATA, GSON.toJsonTree(data, data.getClass()));
		}
		return GSON.toJson(json);
	}

	/**
	 * Reads a request that a client sent. The request always has data: a request sent without
	 * any gets empty data of the class of its kind.
	 * 
	 * @throws IOException when the text is not a request of a known kind
	 */
	public static TWKSelritiaRequest deserializeRequest(String text) throws IOException {
		if (text == null) {
			throw new IOException("No SelriTia request");
		}
		try {
			JsonObject json = JsonParser.parseString(text).getAsJsonObject();
			JsonElement typeName = json.get(REQUEST_TYPE);
			if (typeName == null || typeName.isJsonNull()) {
				throw new IOException("SelriTia request without a request type");
			}
			TWKSelritiaRequestType type = TWKSelritiaRequestType.valueOf(typeName.getAsString());
			JsonElement data = json.get(REQUEST_DATA);
			if (data == null || data.isJsonNull()) {
				data = new JsonObject();
			}
			TWKSelritiaRequest request = new TWKSelritiaRequest();
			request.setRequestType(type);
			request.setRequestData(GSON.fromJson(data, dataType(type)));
			return request;
		} catch (JsonParseException | IllegalStateException | IllegalArgumentException | UnsupportedOperationException e) {
			throw new IOException("Malformed SelriTia request: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes a result to the stream, which is flushed and stays open.
	 */
	public static void serializeTo(TWKSelritiaResult result, OutputStream out) throws IOException {
		JsonObject json = new JsonObject();
		TWKSelritiaResultData data = result.getResultData();
		if (data != null) {
			json.add(RESULT_DATA, GSON.toJsonTree(data, data.getClass()));
		}
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		GSON.toJson(json, writer);
		writer.flush();
	}

	/**
	 * Reads a result as a client gets it; the stream stays open.
	 * 
	 * @param dataType the class of data the request's kind answers with
	 * @throws IOException when the stream holds no result
	 */
	public static TWKSelritiaResult deserializeResult(InputStream in, Class<? extends TWKSelritiaResultData> dataType)
			throws IOException {
		try {
			JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject();
			TWKSelritiaResult result = new TWKSelritiaResult();
			JsonElement data = json.get(RESULT_DATA);
			if (data != null && !data.isJsonNull()) {
				result.setResultData(GSON.fromJson(data, dataType));
			}
			return result;
		} catch (JsonParseException | IllegalStateException e) {
			throw new IOException("Malformed SelriTia result: " + e.getMessage(), e);
		}
	}
}
