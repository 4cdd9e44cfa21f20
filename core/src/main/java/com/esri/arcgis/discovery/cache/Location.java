/*
 * Holds an immutable rectangle made of a long left and top offset and a short width and height.
 * The constructor checks these values once, and getters expose them. toJson writes the four values
 * under keys taken from the static locationMessages table. A static initializer fills that table
 * when the class is initialized, before any instance exists.
 */
package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;

public class Location implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected final long left; 
	protected final long top;
	protected final short width;
	protected final short height;
	
	/**
	 * Rejects a negative left or top, a width below 1 and a negative height, so a zero height
	 * passes but a zero width does not: (0, 0, 1, 0) is accepted while (0, 0, 0, 1) throws
	 * IllegalArgumentException.
	 */
	public Location(long left, long top, short width, short height) {
		if (left < 0)
			throw new IllegalArgumentException(locationMessages[2]);
		if (top < 0)
			throw new IllegalArgumentException(locationMessages[0]);
		if (width < 1)
			throw new IllegalArgumentException(locationMessages[1]);
		if (height < 0)
			throw new IllegalArgumentException(locationMessages[3]);
		
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public long getLeft() {
		return this.left; 
	}

	public short getWidth() {
		return this.width;
	}

	public long getTop() {
		return this.top;
	}

	public short getHeight() {
		return this.height;
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		obj.put(locationMessages[4], left);
		obj.put(locationMessages[6], top);
		obj.put(locationMessages[5], width);
		obj.put(locationMessages[7], height);
		return obj;
	}

	private static final String[] locationMessages;
	
	static {
		// Embedded strings are decoded by XOR with a repeating five-value mask.
		String[] encoded = { "", "", "", "", "", "", "", "" };
		String[] messages = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] value = encoded[n].toCharArray();
			for (int i = 0; i < value.length; i++) {
				int mask;
				switch (i % 5) {
					case 0:
						mask = 119;
						break;
					case 1:
						mask = 91;
						break;
					case 2:
						mask = 64;
						break;
					case 3:
						mask = 58;
						break;
					default:
						mask = 4;
						break;
				}
				value[i] = (char) (value[i] ^ mask);
			}
			messages[n] = new String(value).intern();
		}
		locationMessages = messages;
	}

}
