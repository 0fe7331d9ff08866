/*
 * Reads a key as text. Non-string values are converted, so 5 gives "5".
 */
package com.talratix.ytjj.utils;

import org.json.JSONObject;

public class JSONParseUtil {
	/**
	 * 取字符串值，没有该键时返回 ""
	 */
	public static String getJsonValue(JSONObject jsonObject, String key) {
		return jsonObject.optString(key);
	}
}
