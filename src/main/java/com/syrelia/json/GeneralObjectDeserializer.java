/*
 * Converts JSON of unknown shape into plain Java values through a Gson instance whose only custom
 * adapter is this deserializer, registered for Object. Null becomes null, strings become String,
 * numbers become Number, booleans become Boolean, arrays become Object[] and objects become
 * HashMap keyed by member name. Both fromJson overloads request Object.class, so Gson hands each
 * parsed tree to deserialize. That method calls itself directly on nested elements instead of
 * going back through the context.
 */
package com.syrelia.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Deserializes an unknown JSON into a Java object.
 */
public class GeneralObjectDeserializer implements JsonDeserializer<Object> {

	/**
	 * Registering for Object.class is what routes fromJson(..., Object.class) into deserialize.
	 */
	public static final Gson generalGson = new GsonBuilder()
		.registerTypeAdapter(Object.class, new GeneralObjectDeserializer())
		.create();

	public static Object fromJson(Reader json) {
		return generalGson.fromJson(json, Object.class);
	}

	public static Object fromJson(String json) {
		return generalGson.fromJson(json, Object.class);
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		if (json.isJsonNull()) {
			return null;
		} else if (json.isJsonPrimitive()) {
			JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
			if (jsonPrimitive.isString()) {
				return jsonPrimitive.getAsString();
			} else if (jsonPrimitive.isNumber()) {
				// The number is returned as Gson holds it, without choosing int, long or double.
				return jsonPrimitive.getAsNumber();
			} else if (jsonPrimitive.isBoolean()) {
				return jsonPrimitive.getAsBoolean();
			}
			return null;
		} else if (json.isJsonArray()) {
			JsonArray jsonArray = json.getAsJsonArray();
			Object[] array = new Object[jsonArray.size()];
			int index = 0;
			for (JsonElement element : jsonArray) {
				// The type argument is never read, so null is passed when recursing.
				Object object = deserialize(element, null, context);
				array[index++] = object;
			}
			return array;
		} else if (json.isJsonObject()) {
			JsonObject jsonObject = json.getAsJsonObject();
			Map<Object, Object> map = new HashMap<Object, Object>();
			for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
				Object value = deserialize(entry.getValue(), null, context);
				map.put(entry.getKey(), value);
			}
			return map;
		}
		// Reached only when an element is none of null, primitive, array or object.
		throw new JsonParseException("Unknown JSON type for JsonElement " + json.toString());
	}
}
