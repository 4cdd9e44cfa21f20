/*
 * Bundles a Location, two flags and a list of byte values describing one tile map; the constructor
 * validates them and toJsonString serializes them. The JSON carries the adjusted flag, the
 * location's own toJson object and the data as a JSON array, under keys from tileMessages. The
 * valid flag is not written.
 */
package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.JSONUtil;

import java.io.Serializable;
import java.util.List;

public class TileMap implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected final boolean valid; 
	protected final boolean adjusted; 
	protected final Location location; 
	protected final List<Byte> data;

	/**
	 * Requires a non-null location and a non-empty data list, throwing IllegalArgumentException
	 * otherwise. The list reference is stored as given, so later changes through the caller's list
	 * or getData show up here.
	 */
	public TileMap(boolean valid, boolean adjusted, Location location, List<Byte> data) {
		if (location == null) 
			throw new IllegalArgumentException(tileMessages[1]);
		if (data == null || data.isEmpty())
			throw new IllegalArgumentException(tileMessages[0]);
		
		this.valid = valid;
		this.adjusted = adjusted;
		this.location = location;
		this.data = data;
	}

	public boolean isValid() {
		return this.valid;
	}

	public boolean isAdjusted() {
		return this.adjusted;
	}

	public Location getLocation() {
		return this.location;
	}

	public List<Byte> getData() {
		return this.data;
	}

	public String toJsonString() {
		JSONObject jo = new JSONObject();
		jo.put(tileMessages[2], this.adjusted);
		jo.put(tileMessages[3], this.location.toJson());
		jo.put(tileMessages[4], JSONUtil.toJsonArray(this.data));
		return jo.toString();
	}

	private static final String[] tileMessages;
	
	static {
		// Embedded strings are decoded by XOR with a repeating five-value mask.
		String[] encoded = { "", "", "", "", "" };
		String[] messages = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] value = encoded[n].toCharArray();
			for (int i = 0; i < value.length; i++) {
				int mask;
				switch (i % 5) {
					case 0:
						mask = 112;
						break;
					case 1:
						mask = 89;
						break;
					case 2:
						mask = 54;
						break;
					case 3:
						mask = 35;
						break;
					default:
						mask = 125;
						break;
				}
				value[i] = (char) (value[i] ^ mask);
			}
			messages[n] = new String(value).intern();
		}
		tileMessages = messages;
	}

}
