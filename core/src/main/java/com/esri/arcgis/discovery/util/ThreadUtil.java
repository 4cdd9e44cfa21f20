package com.esri.arcgis.discovery.util;

import java.util.Map;
import java.util.concurrent.ThreadFactory;

public class ThreadUtil {
	
	/**
	 * This routine returns the call stack for the current thread.
	 * It adds new lines at the beginning and end and tabs at the
	 * beginning of each of the calls in the stack.
	 * @return a string representing the stack of the current thread
	 */
	public static String getStackTrace() {
	    StringBuilder retStr = new StringBuilder("\n");
	    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
	    for (StackTraceElement el : stackTrace) {
	      retStr.append("\t").append(el.toString()).append("\n");
	    }
	    return retStr.toString();
	}

    public static String getStackTrace(String prefix) {
        if (prefix == null) prefix = "";
        StringBuilder retStr = new StringBuilder("\n");
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement el : stackTrace) {
            String str = el.toString();
            if (str.startsWith(prefix))
                retStr.append("\t").append(str).append("\n");
        }
        return retStr.toString();
    }

    /**
     * Returns the stack traces of all live threads, each headed by the thread id and name.
     * @return String containing all the current stack traces
     */
    public static String getStackTraceForAllThreads() {
        StringBuffer strBuffer = new StringBuffer("");
        for (Map.Entry<Thread, StackTraceElement[]> entry: Thread.getAllStackTraces().entrySet()) {
            StringBuffer stackStrBuffer = new StringBuffer();
            Thread thread = entry.getKey();
            stackStrBuffer.append(thread.getId() + separator + thread.getName() + "\n");
            for (StackTraceElement element: entry.getValue()) {
                stackStrBuffer.append("\t" + element.toString() + "\n");
            }
            strBuffer.append(stackStrBuffer);
        }
        return strBuffer.toString();
    }

    /**
     * Initiates a new instance of the ThreadFactory instance
     * @return the new ThreadFactory instance
     */
    public static ThreadFactory getDaemonThreadFactory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        };
    }

    private static final String separator;

	/**
	 * This method decodes strings.
	 */
	static {
		String[] result = {
			""
		};
		// Decode each result[k] into assorted[k]
		String[] assorted = new String[result.length];
		for(int k = 0; k<assorted.length; k++){
			char[] unicode = result[k].toCharArray();
			for(int i = 0, len = unicode.length; i< len; i++){
				switch(i%5){
				case 0: unicode[i] ^= 97; break;
				case 1: unicode[i] ^= 27; break;
				case 2: unicode[i] ^= 55; break;
				case 3: unicode[i] ^= 48; break;
				default: unicode[i] ^= 1;
				}
			}
			assorted[k] = new String(unicode).intern();
		}
		// The separator used between a thread id and the thread name.
		separator = assorted[0];
	}
}
