package app.handler;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.request.RequestContext;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.log.Log2;

/**
 * A handler of a request that takes one value and answers with one, both as JSON (UTF-8): the
 * value is the request body, the answer the response body. The request names its session in the
 * sessionId parameter of its address; without a valid session the answer is 401 and the handler
 * is not asked.
 * 
 * @param <I> the type of the value taken; Void for none (the body is not read)
 * @param <O> the type of the answer
 */
public abstract class TaskHandler<I, O> extends BaseHandler {

	private static final Gson GSON = new Gson();

	private final Class<I> inputType;

	protected TaskHandler(Class<I> inputType) {
		this.inputType = inputType;
	}

	@Override
	public void handle(RequestContext context, HttpServletRequest request, HttpServletResponse response) {
		try {
			// the body is read first: reading a parameter would take a form-encoded body as fields
			I input = null;
			if (inputType != Void.class) {
				try (Reader reader = new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8)) {
					input = GSON.fromJson(reader, inputType);
				} catch (JsonParseException e) {
					Log2.debug(e);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}
			DiagramLookup lookup = DiagramLookup.getInstance();
			LicenseHolder session = lookup.findSession(lookup.readParameter(request, "sessionId"));
			if (session == null || !lookup.isSessionValid(session)) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			O output = handle(session, input);
			response.setContentType("application/json;charset=UTF-8");
			writeResponse(response, new ByteArrayInputStream(GSON.toJson(output).getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			Log2.debug(e);
		}
	}

	/**
	 * @param session the valid session of the request
	 * @param input the value the request took; null for none (or an empty body)
	 * @return the answer; null is written as JSON null
	 */
	protected abstract O handle(LicenseHolder session, I input);
}
