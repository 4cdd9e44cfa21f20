package com.esri.arcgis.discovery.json;

/** Implemented by objects that can describe themselves as a JSONObject. */
public interface JSONSerializable {

  /** @return The JSON form of this object. */
  JSONObject toJSON();
}
