/*
 * Builds a JSON object through chained put calls, then writes it as the body of a servlet
 * response. The String and JsonObject puts can skip null values when undefOnNull is set; the other
 * puts always add the property. response() serializes with Gson, can log the JSON under a prefix,
 * and returns an empty 200 Response after closing the stream.
 */
package com.vp.vpserver.server.diagram.rest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import lib.logging.Log2;

class WDAssetResource$ResponseJson
{
  public final JsonObject result = new JsonObject();

  public WDAssetResource$ResponseJson put(String field, String value)
  {
    return put(field, value, false);
  }

  public WDAssetResource$ResponseJson put(String field, String value, boolean undefOnNull)
  {
    // With undefOnNull, a null value leaves the field absent; without it, Gson stores a JSON null.
    if (undefOnNull && value == null)
      return this;
    result.addProperty(field, value);
    return this;
  }

  public WDAssetResource$ResponseJson put(String field, JsonObject value)
  {
    return put(field, value, false);
  }

  public WDAssetResource$ResponseJson put(String field, JsonObject value, boolean undefOnNull)
  {
    if (undefOnNull && value == null)
      return this;
    result.add(field, value);
    return this;
  }

  public WDAssetResource$ResponseJson put(String field, Number value)
  {
    // The Number, Boolean and Character puts have no undefOnNull option, so a null value here
    // always becomes a JSON null.
    result.addProperty(field, value);
    return this;
  }

  public WDAssetResource$ResponseJson put(String field, Boolean value)
  {
    result.addProperty(field, value);
    return this;
  }

  public WDAssetResource$ResponseJson put(String field, Character value)
  {
    result.addProperty(field, value);
    return this;
  }

  public Response response(HttpServletResponse resp) throws IOException
  {
    return response(resp, null);
  }

  public Response response(HttpServletResponse resp, String logPrefix) throws IOException
  {
    resp.setContentType("application/json");
    final ServletOutputStream os = resp.getOutputStream();
    try
    {
      if (logPrefix != null)
      {
        // The result is serialized separately for the log, so with a prefix it is converted to
        // JSON twice.
        Log2.debug(logPrefix + new Gson().toJson(result));
      }
      // The bytes are encoded as UTF-8 explicitly; the content type set above names no charset.
      os.write(new Gson().toJson(result).getBytes("UTF-8"));
      os.flush();
    }
    finally
    {
      os.close();
    }
    // The body is already written and the stream closed, so this Response carries no entity.
    return Response.ok().build();
  }
}
