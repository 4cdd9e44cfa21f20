package com.esri.arcgis.discovery.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.ConnectException;
import java.util.concurrent.ExecutionException;

/**
 * Exception utility
 *
 */
public class ExceptionUtil
{
	final private static String marker;
	
	static
	{
		marker = "";
	}
	
	/**
	 * Get the exception stack trace as a string.
	 * @param t
	 * @return
	 */
	public static String getExceptionString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		
		return sw.toString();
	}
	
	/**
	 * Strips an exception's localized message, see {@link #stripExceptionString(String)}.
	 * @param t the exception
	 * @return the stripped message
	 */
	public static String stripExceptionString(Throwable t)
	{
		String localizedMessage = t.getLocalizedMessage();
		
		return stripExceptionString(localizedMessage);
	}

	/**
	 * Returns the trimmed text after the last marker in the message, or the whole message if there is no marker.
	 * @param msg Exception message
	 * @return the stripped message
	 */
	public static String stripExceptionString(String msg)
	{
		if(msg == null)
			return null;
				
		int pos = msg.lastIndexOf(marker);
		
		String cleanmsg = null;
		
		if(pos != -1)
		{
			cleanmsg = msg.substring(pos+5).trim();
		}
		
		return cleanmsg!=null ? cleanmsg : msg;
	}
	
	/**
	 * Checks if an exception is or contains an interrupted exception
	 * @param e
	 * @return true if the exception or one if its causes is an {@link InterruptedException}
	 */
	public static boolean isInterruptedException(Exception e)
	{
		Throwable exception = e;

		while (exception != null)
		{
			if (exception instanceof InterruptedException)
			{
				return true;
			}

			exception = exception.getCause();
		}
		
		return false;
	}
	
	/**
	 * Convenience method to get the interrupted exception
	 * @param e
	 * @return the interrupted exception or null if none present
	 */
	public static InterruptedException getInterruptedException(Exception e)
	{
		Throwable exception = e;

		while (exception != null)
		{
			if (exception instanceof InterruptedException)
			{
				return (InterruptedException)exception;
			}

			exception = exception.getCause();
		}
		
		return null;
	}
	
	public static Throwable getActualCause(Exception e)
	{
		if(e instanceof ExecutionException)
			return e.getCause();
		else
			return e;
	}
	
	public static boolean isConnectException(Exception e)
	{
		Throwable exception = e;

		while (exception != null)
		{
			if (exception instanceof ConnectException)
			{
				return true;
			}

			exception = exception.getCause();
		}
		
		return false;
	}
	
	public static ConnectException getConnectException(Exception e)
	{
		Throwable exception = e;

		while (exception != null)
		{
			if (exception instanceof ConnectException)
			{
				return (ConnectException)exception;
			}

			exception = exception.getCause();
		}
		
		return null;
	}
	
	public static boolean contains(Throwable t, Class<?> throwableClass)
	{
		Throwable exception = t;
		
		while(exception != null)
		{
			if(throwableClass.isInstance(exception))
			{
				return true;
			}
			
			exception = exception.getCause();
		}
		
		return false;
	}
	
	public static Throwable getContained(Throwable t, Class<?> throwableClass)
	{
		Throwable exception = t;
		
		while(exception != null)
		{
			if(throwableClass.isInstance(exception))
			{
				return exception;
			}
			
			exception = exception.getCause();
		}
		
		return null;
	}
	
	public static boolean containsMessage(Throwable t, String msg)
	{
		final String normMessage = StringUtil.normalize(msg, StringUtil.LOWER);
		
		Throwable exception = t;
		
		while(exception != null)
		{
			String exmessage = exception.getMessage();
			
			if(exmessage != null)
			{
				exmessage = StringUtil.normalize(exmessage,StringUtil.LOWER);
				
				if(exmessage.contains(normMessage))
					return true;
			}
			
			exception = exception.getCause();
		}
		
		return false;
	}
}
