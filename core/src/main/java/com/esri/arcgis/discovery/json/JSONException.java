package com.esri.arcgis.discovery.json;

/** Thrown for malformed JSON text and for failed lookups or conversions. */
public class JSONException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public JSONException(String message) {
    super(message);
  }

  public JSONException(Throwable cause) {
    super(cause);
  }
}
