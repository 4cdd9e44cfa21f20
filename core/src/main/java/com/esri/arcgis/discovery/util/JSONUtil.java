package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utility class for JSON processing.
 * 
 */
public final class JSONUtil
{
	private JSONUtil() {
	}

	/** Reverses the position-keyed XOR applied to the embedded strings. */
	private static String decode(final String encoded)
	{
		char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 22;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 22;
					break;
				case 3:
					key = 101;
					break;
				default:
					key = 114;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	public static Map<String, String> toMap(final JSONObject jsonObject)
	{
		Map<String, String> result = new HashMap<String, String>();
		if (jsonObject == null) {
			return result;
		}
		@SuppressWarnings("unchecked")
		Iterator<String> iter = jsonObject.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = jsonObject.getString(key);

			result.put(key, value);
		}
		return result;
	}

	public static JSONArray toStringJsonArray(final Collection<? extends String> coll)
	{
		if (coll == null) {
			return new JSONArray();
		}
		JSONArray result = new JSONArray();
		for (String next : coll) {
			result.put(next);
		}
		return result;
	}

	public static Collection<String> fromStringJsonArray(final JSONArray jsonArray)
	{
		if (jsonArray == null) {
			return Collections.emptyList();
		}
		int length = jsonArray.length();
		Collection<String> coll = new LinkedList<String>();
		for (int i = 0; i < length; i++) {
			coll.add(jsonArray.getString(i));
		}
		return coll;
	}

	public static List<String> getListFromJsonArray(final JSONArray jsonArray)
	{
		if (jsonArray == null) {
			return Collections.emptyList();
		}
		int length = jsonArray.length();
		List<String> list = new LinkedList<String>();
		for (int i = 0; i < length; i++) {
			list.add(jsonArray.getString(i));
		}
		return list;
	}

	/**
	 * Format an array into a string.
	 * 
	 * @param jsonArray the array to format
	 * @param delimeter the separator placed between the elements
	 * @return the joined elements, or an empty string for a null or empty array
	 */
	public static String formatArray(JSONArray jsonArray, final String delimeter)
	{
		String arrayString = "";

		if (jsonArray != null && jsonArray.length() > 0) {
			for (int count = 0; count < jsonArray.length(); count++) {
				arrayString += jsonArray.get(count) + delimeter;
			}
			if (arrayString.length() > 0 && arrayString.endsWith(delimeter)) {
				arrayString = arrayString.substring(0, arrayString.length() - delimeter.length());
			}
		}
		return arrayString;
	}

	/**
	 * convert an array of strings into a JsonArray.
	 * 
	 * @param strArray
	 * @return JsonArray object of the String array. null if strArray is null
	 */
	public static JSONArray convertStringArrayToJsonArray(final String[] strArray)
	{
		if (strArray == null) {
			return null;
		}
		JSONArray jsoArray = new JSONArray();
		// null and blank strings are skipped, the rest is trimmed
		for (String str : strArray) {
			if (str != null && str.trim().length() > 0) {
				jsoArray.put(str.trim());
			}
		}

		return jsoArray;
	}

	public static JSONArray toJsonArray(final Collection<?> coll)
	{
		JSONArray result = new JSONArray();
		if (coll == null) {
			return result;
		}

		for (Object next : coll) {
			result.put(next);
		}
		return result;
	}

	public static boolean getBooleanProperty(final JSONObject jsonObj, final String propertyName)
	{
		if (jsonObj.has(propertyName)) {
			return jsonObj.getBoolean(propertyName);
		}
		else
			return false;
	}

	/**
	 * Get the integer property from json object
	 * 
	 * @param jsonObj The json object
	 * @param propertyName The property name to search in the json
	 * @return integer if the property present else -1
	 */
	public static int getIntProperty(final JSONObject jsonObj, final String propertyName)
	{
		if (jsonObj.has(propertyName)) {
			return jsonObj.getInt(propertyName);
		}
		else
			return -1;

	}

	public static String getStringProperty(final JSONObject jsonObj, final String propertyName)
	{
		if (jsonObj.has(propertyName)) {
			return jsonObj.getString(propertyName);
		}
		else
			return "";
	}

	/**
	 * Method to merge two Json Objects in an ordered way. Keys of the second object override those
	 * of the first. If both jsons are null or empty, null is returned
	 * 
	 * @param json1 The json object 1
	 * @param json2 the json object 2
	 * @return merged jsonobject
	 */
	public static JSONObject mergeJsonOrdered(final JSONObject json1, final JSONObject json2)
	{
		if ((json1 == null || json1.length() == 0) && (json2 == null || json2.length() == 0)) {
			return null;
		}

		Map<String, Object> map = toOrderedMap(json1);
		map.putAll(toOrderedMap(json2));
		return new JSONObject(map);
	}

	/**
	 * Method to convert JSONObject to an ordered map.
	 * 
	 * @param jsonObject
	 * @return the key/value pairs in iteration order of the object
	 */
	public static Map<String, Object> toOrderedMap(final JSONObject jsonObject)
	{
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (jsonObject == null) {
			return result;
		}
		@SuppressWarnings("unchecked")
		Iterator<String> iter = jsonObject.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			Object value = jsonObject.get(key);

			result.put(key, value);
		}
		return result;
	}
	
	private static final String pathSeparator;

	static {
		pathSeparator = decode("");
	}

	/** Used to get nested properties by following a path of keys split on the path separator **/
	public static Object getUsingJsonPath(final JSONObject object, final String jsonPath)
	{
		if (object == null || jsonPath == null) {
			return null;
		}
		String[] jsonPathList = jsonPath.split(pathSeparator);
		Object lastObj = object;
		for (String required : jsonPathList) {
			if (!(lastObj instanceof JSONObject)) {
				return null;
			}
			JSONObject temp = (JSONObject) lastObj;
			if (!temp.has(required)) {
				return null;
			}
			lastObj = temp.get(required);
		}
		return lastObj;
	}
}
