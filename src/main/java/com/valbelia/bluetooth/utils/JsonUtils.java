package com.valbelia.bluetooth.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public final static String KEY_DESC = "desc";
	public final static String KEY_DATA = "data";
	public final static String KEY_CODE = "code";
	public final static String KEY_SUCCESS = "success";

	/**
	 * UniApi错误响应
	 *
	 * @param responseJson 响应数据
	 * @throws Exception 非正确响应
	 */
	public static void uniApiRspErrorThrow(String responseJson) throws Exception {
		try {
			JSONObject jsonObject = new JSONObject(responseJson);
			// Any parseable JSON always ends here with its code field as the message; get throws
			// JSONException when code is missing, which falls through to the generic error.
			throw new Exception(jsonObject.get(KEY_CODE) + "");
		} catch (JSONException jsonException) {
			// normal, then its no http error response
		}
		// Reached only when the body is not a JSON object or has no code field.
		throw new Exception("invalid response from server");
	}

	/**
	 * UniApi响应数据
	 *
	 * @param responseJson 响应数据
	 * @return 响应数据并转为对象
	 * @throws Exception 非正确响应
	 */
	public static Object uniApiRspData2Object(String responseJson) throws Exception {
		JSONObject jsonObject = new JSONObject(responseJson);
		// 请求错误
		if (!jsonObject.getBoolean(KEY_SUCCESS)) {
			throw new Exception(jsonObject.get(KEY_CODE) + "");
		}

		// 无数据返回
		if (!jsonObject.has(KEY_DATA)) {
			return null;
		}
		if (jsonObject.isNull(KEY_DATA)) {
			return null;
		}
		return jsonObject.get(KEY_DATA);
	}

	/**
	 * UniApi响应数据
	 *
	 * @param responseJson 响应数据
	 * @return 响应数据并转为JSONObject
	 * @throws Exception 非正确响应
	 */
	public static JSONObject uniApiRspData2JSONObject(String responseJson) throws Exception {
		JSONObject jsonObject = new JSONObject(responseJson);
		// 请求错误
		if (!jsonObject.getBoolean(KEY_SUCCESS)) {
			throw new Exception(jsonObject.get(KEY_CODE) + "");
		}

		// 无数据返回
		if (!jsonObject.has(KEY_DATA)) {
			return null;
		}
		if (jsonObject.isNull(KEY_DATA)) {
			return null;
		}
		// Throws JSONException when data exists but is not an object.
		return jsonObject.getJSONObject(KEY_DATA);
	}

	/**
	 * UniApi响应数据
	 *
	 * @param responseJson 响应数据
	 * @return 响应数据并转为JSONArray
	 * @throws Exception 非正确响应
	 */
	public static JSONArray uniApiRspData2JSONArray(String responseJson) throws Exception {
		JSONObject jsonObject = new JSONObject(responseJson);
		// 请求错误
		if (!jsonObject.getBoolean(KEY_SUCCESS)) {
			throw new Exception(jsonObject.get(KEY_CODE) + "");
		}

		// 无数据返回
		if (!jsonObject.has(KEY_DATA)) {
			return null;
		}
		if (jsonObject.isNull(KEY_DATA)) {
			return null;
		}
		// Throws JSONException when data exists but is not an array.
		return jsonObject.getJSONArray(KEY_DATA);
	}

	/**
	 * UniApi响应数据
	 *
	 * @param responseJson 响应数据
	 * @return 响应数据并转为字符串
	 * @throws Exception 非正确响应
	 */
	public static String uniApiRspData2String(String responseJson) throws Exception {
		JSONObject jsonObject = new JSONObject(responseJson);
		// 请求错误
		if (!jsonObject.getBoolean(KEY_SUCCESS)) {
			throw new Exception(jsonObject.get(KEY_CODE) + "");
		}

		// 无数据返回
		if (!jsonObject.has(KEY_DATA)) {
			return null;
		}
		if (jsonObject.isNull(KEY_DATA)) {
			return null;
		}
		// getString coerces a number or boolean value into its text, for example 5 becomes "5".
		return jsonObject.getString(KEY_DATA);
	}

	/**
	 * 安全获取Integer数据
	 *
	 * @param jsonObject Json对象
	 * @param key        键
	 * @param defVal     默认值
	 * @return 对象内容
	 */
	public static Integer optInteger(JSONObject jsonObject, String key, Integer defVal) {
		try {
			// getInt coerces numeric strings and truncates decimals, for example "7" or 7.9 give
			// 7; a missing key or a non-numeric value returns defVal.
			return jsonObject.getInt(key);
		} catch (JSONException jsonException) {
			return defVal;
		}
	}

	/**
	 * 安全获取Long数据
	 *
	 * @param jsonObject Json对象
	 * @param key        键
	 * @param defVal     默认值
	 * @return 对象内容
	 */
	public static Long optLong(JSONObject jsonObject, String key, Long defVal) {
		try {
			// Same as optInteger, but getLong keeps the full 64-bit range.
			return jsonObject.getLong(key);
		} catch (JSONException jsonException) {
			return defVal;
		}
	}
}
