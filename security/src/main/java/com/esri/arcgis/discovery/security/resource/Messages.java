/*
 * Looks up localized text in a resource bundle loaded once at class load, and fills numbered
 * placeholders in that text with MessageFormat.
 */
package com.esri.arcgis.discovery.security.resource;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String bundleName = decode("");
	private static final ResourceBundle bundle;

	private Messages()
	{}

	static
	{
		// If getBundle cannot find the bundle it throws, class initialization fails, and every
		// later use of Messages fails too.
		bundle = ResourceBundle.getBundle(decode(""));
	}

	// texts are kept encoded and decoded once when the class is loaded
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// Each character is XORed with one of five masks chosen by its position modulo 5, so
			// running the loop again restores the input.
			switch (i % 5)
			{
				case 0:
					mask = 4;
					break;
				case 1:
					mask = 98;
					break;
				case 2:
					mask = 31;
					break;
				case 3:
					mask = 30;
					break;
				default:
					mask = 11;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public static String getString(String key)
	{
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key yields the key between exclamation marks instead of an exception; for
			// example, key a.b gives !a.b!.
			return '!' + key + '!';
		}
	}
	
	public static String getMessage(String key, String[] parameters) throws MissingResourceException
	{
		String messageFormat = getString(key);
		return MessageFormat.format(messageFormat, (Object[])parameters);
	}
	
	public static String getMessage(String key, String parameter) throws MissingResourceException
	{
		return getMessage(key, new String[] { parameter });
	}
}
