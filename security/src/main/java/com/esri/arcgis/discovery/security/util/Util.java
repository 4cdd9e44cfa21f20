package com.esri.arcgis.discovery.security.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class Util
{
	/*
	 * The value of the request parameter whose name matches, ignoring case; null when there is none.
	 */
	public static String getParamIgnoreCase(String name, HttpServletRequest request)
	{
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();)
		{
			String param = names.nextElement();
			if (param.equalsIgnoreCase(name))
				return request.getParameter(param);
		}
		return null;
	}
}
