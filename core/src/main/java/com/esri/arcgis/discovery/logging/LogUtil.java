/*
 * Debug-logging helpers that fall back to standard output, or to printing the stack trace, when no
 * Logger is given.
 */
package com.esri.arcgis.discovery.logging;

public class LogUtil 
{
    public static void logDebug( Logger logger, String message)
    {
        if (logger != null)
        {
            logger.debug(message);
            return;
        }
        System.out.println(message);
    }

    public static void logThrowable( Logger logger, Throwable throwable)
    {
        if (logger != null)
        {
            logger.debug(throwable);
            return;
        }
        throwable.printStackTrace();
    }
}
