/*
 * Lets many threads parse and format dates with one fixed pattern without sharing a
 * SimpleDateFormat. Each thread gets its own formatter from a ThreadLocal on its first call, and
 * all four methods go through that formatter.
 */
package com.esri.arcgis.discovery.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConcurrentDateFormat {

    /**
     * SimpleDateFormat keeps mutable state while parsing and formatting, so each thread gets its
     * own instance. The field is per object, so two instances give a thread two formatters.
     */
    private ThreadLocal<DateFormat> perThreadFormat = new ThreadLocal<DateFormat>() {

        /** Date pattern used by every thread's formatter */
        private static final String pattern;

        static {
            // XOR-decode the pattern with a five-step rotating key
            char[] chars = "".toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 5) {
                    case 0:
                        mask = 119;
                        break;
                    case 1:
                        mask = 89;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            pattern = new String(chars).intern();
        }

        @Override
        protected DateFormat initialValue() {
            // Runs once per thread, on that thread's first get().
            return new SimpleDateFormat(pattern);
        }
    };

    public Date parseToDate(String dateString) throws ParseException {
        return perThreadFormat.get().parse(dateString);
    }

    public long parseToMillis(String dateString) throws ParseException {
        // A ParseException from parseToDate passes through unchanged.
        return parseToDate(dateString).getTime();
    }

    public String format(Date date) {
        return perThreadFormat.get().format(date);
    }

    public String format(long millis) {
        // DateFormat.format(Object) takes the boxed Long as milliseconds since the epoch.
        return perThreadFormat.get().format(millis);
    }

}
