/*
 * Holds one JSON value (an object, an array, or a plain value such as a string, number, boolean or
 * null) together with its JSON text. Factories build it from raw JSON text, from a Java value
 * first turned into JSON text, or from an existing object or array, and the getters report which
 * kind it holds.
 */
package kr.co.sysavan.ssserviceapi;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONVar {
	public enum ObjType {JsonObject,JsonArray,Value}
	
	final private static String TAG = "sssapi";

	private String mJsonString;
	private Object mObj;
	
	/**
	 * When the text cannot be parsed, mObj is null while mJsonString still keeps the given text.
	 */
	private JSONVar(String jsonString) {
		mJsonString = jsonString;
		mObj = convertToObject(jsonString);	
	}

	private JSONVar(JSONObject jobj) {
		mJsonString = jobj.toString();
		mObj = jobj;
	}

	private JSONVar(JSONArray jarr) {
		mJsonString = jarr.toString();
		mObj = jarr;
	}

	public static JSONVar parse(String jsonString) {
		return new JSONVar(jsonString);
	}

	/**
	 * The string is quoted and escaped first, so it is stored as a JSON string literal rather than
	 * parsed as JSON.
	 */
	public static JSONVar valueOf(String jsonString) {
		return new JSONVar(JSONObject.quote(jsonString));
	}

	public static JSONVar valueOf(Number number) {
		JSONVar result = null;

		// numberToString throws for NaN or infinite values, and then null is returned instead of a
		// JSONVar.
		try {
			result = new JSONVar(JSONObject.numberToString(number));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static JSONVar valueOf(boolean value) {
		return new JSONVar(value?"true":"false");
	}

	public static JSONVar valueOf(JSONObject jobj) {
		return new JSONVar(jobj);
	}

	public static JSONVar valueOf(JSONArray jarr) {
		return new JSONVar(jarr);
	}

	private static Object convertToObject(String jsonString) {
		Object value = null;

		// A bare value is wrapped as the value of key k so that JSONObject can parse it, then read
		// back; for example 42 becomes { "k" : 42} and yields Integer 42.
		try {
			String tmpjson = String.format("{ \"k\" : %s}", jsonString);

			JSONObject tmpjobj = new JSONObject(tmpjson);
			value = tmpjobj.get("k");
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}

		return value;
	}

	public ObjType getObjType() {
		return (mObj instanceof JSONObject)?ObjType.JsonObject:(mObj instanceof JSONArray)?ObjType.JsonArray:ObjType.Value;
	}

	public boolean isArray() {
		return mObj instanceof JSONArray;
	}

	public boolean isObject() {
		return mObj instanceof JSONObject;
	}

	public JSONObject getJSONObject() {
		return (JSONObject)mObj;
	}

	public JSONArray getJSONArray() {
		return (JSONArray)mObj;
	}

	public Object getValueObject() {
		return mObj;
	}

	public String getJsonString() {
		return mJsonString;
	}

	@Override
	public String toString() {
		return getJsonString();
	}
}
