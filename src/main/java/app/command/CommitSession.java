package app.command;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vp.vpserver.server.model.TWProcessActionResult;

import java.lang.reflect.Method;
import java.util.Map;

import core.log.Log2;
import core.model.ProcessActionResultData;

/**
 * Stores what a commit reports.
 */
public class CommitSession
{
	/**
	 * Copies the properties of a reported process action result onto its record: every property
	 * of the data (as its JSON form names it) that the record has a setter of the same name and a
	 * simple type for. The record's id and revision are left to the caller.
	 */
	public static void copyResult(ProcessActionResultData data, TWProcessActionResult target)
	{
		JsonObject json = new Gson().toJsonTree(data).getAsJsonObject();
		for (Map.Entry<String, JsonElement> entry : json.entrySet())
		{
			String name = entry.getKey();
			if ("id".equalsIgnoreCase(name) || "revision".equalsIgnoreCase(name) || !entry.getValue().isJsonPrimitive())
			{
				continue;
			}
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (Method method : target.getClass().getMethods())
			{
				if (method.getName().equals(setter) && method.getParameterTypes().length == 1)
				{
					Object value = convert(entry.getValue(), method.getParameterTypes()[0]);
					if (value != null)
					{
						try
						{
							method.invoke(target, value);
						}
						catch (ReflectiveOperationException e)
						{
							Log2.debug(e);
						}
						break;
					}
				}
			}
		}
	}

	private static Object convert(JsonElement value, Class<?> type)
	{
		try
		{
			if (type == String.class)
			{
				return value.getAsString();
			}
			if (type == int.class || type == Integer.class)
			{
				return value.getAsInt();
			}
			if (type == long.class || type == Long.class)
			{
				return value.getAsLong();
			}
			if (type == short.class || type == Short.class)
			{
				return value.getAsShort();
			}
			if (type == boolean.class || type == Boolean.class)
			{
				return value.getAsBoolean();
			}
			if (type == double.class || type == Double.class)
			{
				return value.getAsDouble();
			}
			if (type == java.sql.Timestamp.class && value.getAsJsonPrimitive().isNumber())
			{
				return new java.sql.Timestamp(value.getAsLong());
			}
		}
		catch (RuntimeException e)
		{
			// a value of another kind than the setter takes is not copied
		}
		return null;
	}
}
