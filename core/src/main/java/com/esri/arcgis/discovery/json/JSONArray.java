package com.esri.arcgis.discovery.json;

import java.util.ArrayList;
import java.util.List;

/** An ordered sequence of values. */
public class JSONArray {

  public static boolean countingEnabled = false;

  private final List<Object> list = new ArrayList<>();

  public JSONArray() {
  }

  /** Append a value; returns this. */
  public JSONArray put(Object value) {
    list.add(value);
    return this;
  }

  public int length() {
    return list.size();
  }

  /** @throws JSONException If the index is out of range or holds no value. */
  public Object get(int index) throws JSONException {
    Object value = opt(index);
    if (value == null) {
      throw new JSONException("JSONArray[" + index + "] not found.");
    }
    return value;
  }

  public String getString(int index) throws JSONException {
    return get(index).toString();
  }

  public JSONObject getJSONObject(int index) throws JSONException {
    Object value = get(index);
    if (value instanceof JSONObject) {
      return (JSONObject) value;
    }
    throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
  }

  public int optInt(int index, int defaultValue) {
    Number number = JSONObject.toNumber(opt(index));
    return number == null ? defaultValue : number.intValue();
  }

  public String optString(int index) {
    Object value = opt(index);
    return value == null ? "" : value.toString();
  }

  private Object opt(int index) {
    return index < 0 || index >= list.size() ? null : list.get(index);
  }

  @Override
  public String toString() {
    return toString(-1, 0);
  }

  /** Render this array; a negative indentFactor gives the compact form. */
  String toString(int indentFactor, int indent) {
    if (list.isEmpty()) {
      return "[]";
    }
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < list.size(); i++) {
      sb.append(i > 0 ? "," : "");
      JSONObject.newline(sb, indentFactor, indent + indentFactor)
          .append(JSONObject.format(list.get(i), indentFactor, indent + indentFactor));
    }
    JSONObject.newline(sb, indentFactor, indent);
    return sb.append(']').toString();
  }
}
