package com.esri.arcgis.discovery.logging.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LogCodeImpl {
	
	protected int value = 0;			//the code number
	protected String key = null;		//the key used for reading resource bundle
	protected Object[] params = null;	//parameters required by the log message
	protected String message = null;	//the formatted message

	
	public LogCodeImpl(int value, String key){
		this.value = value;
		this.key = key;		
	}
	
	public void params(Object... args){
		this.params = args;
	}
	
	/**
	 * Get the code value.
	 * @return
	 */
	public int value(){
		return this.value;
	}
	
	/**
	 * Build the log message from the bundle pattern for the key and the params.
	 * @return
	 */
	public String message(ResourceBundle r){
		try {
			this.message = MessageFormat.format(r.getString(key), params);
		} catch(Exception e) {
			//missing key or wrong format: fall back to the key followed by the params
			StringBuilder sb = new StringBuilder(key);
			sb.append(" ");
			if (params != null) {
				for (Object o : params) {
					if (o instanceof String) {
						sb.append((String) o);
					} else if (o instanceof Number || o instanceof Boolean || o instanceof Character){
						sb.append(o);
					}			
				}
			}
			return sb.toString();
		}		
		return message;
	}

}
