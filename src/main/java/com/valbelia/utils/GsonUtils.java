/*
 * Gson helpers that turn JSON text or arrays into typed objects and lists, plus getters that read
 * one key of a JsonObject and fall back to a default. getJsonElement is the common gate: the typed
 * getters call it first and use the default when it returns null. The array parsers turn each
 * element back into text and parse it again on its own.
 */
package com.valbelia.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GsonUtils {
	
	/**
	 * Returns the single Gson held by the MyGson holder class, which is created when that class is
	 * first initialised; Gson instances can be shared across threads.
	 */
	public static Gson gson(){
		return MyGson.GSON;
	}
	
	
	//解析json数据，return T
	public static   <T> T  parseJson(String  json,Class<T> t) {
		// Builds a new Gson on each call instead of reusing the shared one.
		Gson  gson  =  new  Gson();
		return gson.fromJson(json, t);
				
	}

	@SuppressWarnings("unchecked")
    @Deprecated
	public static <T> List<T>  parseJsonArray(String  json){
		Gson gson = new Gson();
		Type type = new TypeToken<List<T>>(){}.getType();
		return gson.fromJson(json, type);
		
	}
	
	
	//解析json数据，return   list
	public  static  <T>  List<T>  parseJsonArray(String jsonData,Class<T> t){
		// getAsJsonArray throws IllegalStateException when the top-level value is not an array;
		// each element is then converted with parseJson.
		JsonArray  jsonArray  =  new JsonParser().parse(jsonData).getAsJsonArray();
		List<T> list = new ArrayList<T>();
		for (int i = 0, size = jsonArray.size(); i < size; i++) {
			JsonElement  element  =	 jsonArray.get(i);
			String json = element.toString();
			T parseJson = parseJson(json, t);
			list.add(parseJson);
		}
		return  list;
	}
	
	
	//解析  json   array 数据
	public static   <T>  List<T>  parseJsonArray(JsonArray  jsonArray,Class<T> t){
		// An empty array gives an empty list; each element is turned back into JSON text and
		// parsed on its own.
		List<T> list = new ArrayList<T>();
		for (int i = 0, size = jsonArray.size(); i < size; i++) {
			JsonElement  element  =	 jsonArray.get(i);
			String json = element.toString();
			T parsejson = parseJson(json, t);
			list.add(parsejson);
		}
		return  list;
	}
	
	//读取jsonArray 里面的数据
	public static   <T>  List<T> readJsonArray(JSONArray  jsonArray, Class<T> cls){
		Gson gson = new Gson();
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < jsonArray.length(); i++) {
			// Elements must be JSON objects: for any other element optJSONObject returns null, and
			// the toString call then throws.
			JSONObject object = jsonArray.optJSONObject(i);
			list.add(gson.fromJson(object.toString(), cls));
		}
		return  list;
	}
	
	
	//读取jsonArray 里面的数据
	public static   <T>  List<T> readJsonArray(String json, Class<T> cls) throws JSONException {
		Gson gson = new Gson();
		// Throws JSONException when json is not a valid JSON array.
		JSONArray jsonData = new JSONArray(json);
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < jsonData.length(); i++) {
			JSONObject object = jsonData.optJSONObject(i);
			list.add(gson.fromJson(object.toString(), cls));
		}
		return  list;
	}
	
	
	
	//静态内部类单例模式
	private static final class MyGson {
		private static final Gson GSON = new Gson();
	}
	
	public static JsonObject getAsJsonObject(JsonObject jsonObj,String key){
		JsonElement element = getJsonElement(jsonObj, key);
		// getAsJsonObject throws IllegalStateException when the value at key is not a JSON object.
		if(element!=null && !element.isJsonNull()){
			JsonObject asJsonObject = element.getAsJsonObject();
			if(asJsonObject!=null && !asJsonObject.isJsonNull()){
				return asJsonObject;
			}
		}
		return null;
	}
	
	public static JsonArray getAsJsonArray(JsonObject jsonObj,String key){
		JsonElement element = getJsonElement(jsonObj, key);
		if(element!=null && !element.isJsonNull()){
			JsonArray asJsonArray = element.getAsJsonArray();
			// An empty array is treated like a missing key, so callers get null for both.
			if(asJsonArray!=null && !asJsonArray.isJsonNull() && asJsonArray.size()!=0){
				return asJsonArray;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns null when jsonObj is null, when the key is missing or when its value is JSON null;
	 * otherwise it returns the element.
	 */
	public static JsonElement getJsonElement(JsonObject jsonObj, String key){
		if(jsonObj!=null&&jsonObj.has(key)){
			JsonElement element = jsonObj.get(key);
			if(element!=null && !element.isJsonNull() && !element.equals("")){
				return element;
			}
		}
		return null;
	}

	public static String getString(JsonObject jsonObj, String key) {
		return getString(jsonObj, key, "");
	}
	
	/**
	 * A present value is trimmed, so "  ab " gives "ab" and "   " gives ""; an empty value returns
	 * "" rather than defaultStr, and only a missing or null key returns defaultStr.
	 */
	public static String getString(JsonObject jsonObj, String key, String defaultStr){
		JsonElement element = getJsonElement(jsonObj, key);
		if(element!=null&&!element.isJsonNull()){
			String asString = element.getAsString();
			if(!TextUtils.isEmpty(asString)){
				return asString.trim();
			} else {
				return "";
			}
		} else {
			return defaultStr;
		}
	}
	
	public static String getStringNoTrim(JsonObject jsonObj, String key) {
		return getStringNoTrim(jsonObj, key, "");
	}
	
	/**
	 * Same rules as getString, but the text is returned without trimming.
	 */
	public static String getStringNoTrim(JsonObject jsonObj, String key, String defaultStr){
		JsonElement element = getJsonElement(jsonObj, key);
		if(element!=null&&!element.isJsonNull()){
			String asString = element.getAsString();
			if(!TextUtils.isEmpty(asString)){
				return asString;
			} else {
				return "";
			}
		} else {
			return defaultStr;
		}
	}
	
	public static Boolean getBoolean(JsonObject jsonObj, String key){
		return getBoolean(jsonObj, key, false);
	}
	
	public static Boolean getBoolean(JsonObject jsonObj, String key,Boolean defaultValue){
		JsonElement element = getJsonElement(jsonObj, key);
		if(element!=null&&!element.isJsonNull()){
			return element.getAsBoolean();
		} else {
			return defaultValue;
		}
	}
	
	public static Integer getInt(JsonObject jsonObj, String key){
		// The default is null, so unboxing the result of a missing key to int throws
		// NullPointerException.
		return getInt(jsonObj, key, null);
	}
	
	public static Integer getInt(JsonObject jsonObj, String key, Integer defaultValue){
		JsonElement element = getJsonElement(jsonObj, key);
		// An empty string value returns defaultValue; a value that cannot be read as an int, such
		// as "abc", has its exception swallowed and returns 0 rather than the default.
		if(element!=null&&!TextUtils.isEmpty(element.getAsString())&&element!=null&&!element.isJsonNull()){
			int jsonNossession = 0;
			try {
				jsonNossession = element.getAsInt();
			} catch (Exception e) {
			}
			return jsonNossession;
		} else {
			return defaultValue;
		}
	}
	
	public static List<String> getStringList(JsonObject jsonObject, String key){
		List<String> list = new ArrayList<>();
		// getAsJsonArray gives null for a missing or empty array, and the result is then an empty
		// list; each element is read with getAsString.
		JsonArray asJsonArray = GsonUtils.getAsJsonArray(jsonObject, key);
		if(asJsonArray!=null && asJsonArray.size()>0){
			for(int i = 0; i < asJsonArray.size(); i++){
				JsonElement jsonElement = asJsonArray.get(i);
				String asString = jsonElement.getAsString();
				list.add(asString);
			}
		}
		
		return list;
	}
	
}
