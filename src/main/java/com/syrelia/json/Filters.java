package com.syrelia.json;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class Filters {
	/**
	 * The string is static and reset at the start of each call to getFilters, and
	 * values are not JSON-escaped.
	 */
	private static String jsonstring = "";

	public static String getFilters(HashMap filters) {
		jsonstring = "";
		for (Map.Entry entry : ((Set<Map.Entry>) filters.entrySet())) {
			// This compares references, which works only while jsonstring is still the original ""
			// literal.
			if (jsonstring != "")
				jsonstring += ",";
			jsonstring += "\"" + entry.getKey() + "\":\"" + entry.getValue()
					+ "\"";
		}

		return getJsonstring();
	}

	public static String getJsonstring() {
		return jsonstring;
	}

}
