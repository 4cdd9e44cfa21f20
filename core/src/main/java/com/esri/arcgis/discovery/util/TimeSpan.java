/*
 * Represents an inclusive millisecond interval from start to end, with duration constants,
 * containment and overlap tests, and ways to cut the interval into equal parts or fixed-minute
 * pieces. The constructors and setters write the two fields, and every query reads them directly.
 * A static block fills the messages array, which supplies the JSON keys and the exception texts.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONObject;

public class TimeSpan {
    private static final long hourMillis = 60 * 60 * 1000L;

    public static final long ONE_HOUR = hourMillis;
    public static final long ONE_DAY = hourMillis * 24L;
    public static final long ONE_WEEK = ONE_DAY * 7L;
    public static final long ONE_MONTH = ONE_DAY * 30L;
    public static final long ONE_YEAR = ONE_DAY * 365L;

    public static final String DATE_FORMAT = "";

    private long start;
    private long end;

    /**
     * A null start becomes 0 and a null end becomes Long.MAX_VALUE, so passing null leaves that
     * side open. Reversed bounds are swapped, so (10, 5) gives start 5 and end 10.
     */
    public TimeSpan(Long startTime, Long endTime) {
        if (startTime != null) {
            start = startTime ;
        } else {
            start = 0L;
        }
        if (endTime != null) {
            end = endTime;
        } else {
            end = Long.MAX_VALUE;
        }
        if (start > end) {
            long temp = start;
            start = end;
            end = temp;
        }
    }

    public static JSONObject toJSONObject(TimeSpan input) {
        JSONObject output = new JSONObject();
        output.put(messages[2], input.startTime());
        output.put(messages[3], input.endTime());
        return output;
    }

    public TimeSpan() {
        start = 0L;
        end = Long.MAX_VALUE;
    }

    /**
     * Both bounds are inclusive, so a time equal to start or end counts as included.
     */
    public boolean includes(long time) {
        return (start <= time && time <= end);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TimeSpan) {
            TimeSpan other = (TimeSpan) o;
            return (this.startTime() == other.startTime() && this.endTime() == other.endTime());
        }
        return false;
    }

    /**
     * Hashes the same two fields that equals compares, so equal spans give equal hashes.
     */
    @Override
    public int hashCode() {
        return 31 * Long.hashCode(start) + Long.hashCode(end);
    }

    /**
     * The end is read from the clock once and the start is derived from it, so the span is exactly
     * one hour long.
     */
    public static TimeSpan oneHourAgo() {
        TimeSpan t = new TimeSpan();
        t.end = System.currentTimeMillis();
        t.start = t.end - ONE_HOUR;
        return t;
    }

    public long endTime() {
        return end;
    }

    public long startTime() {
        return start;
    }

    /**
     * Integer division sets each part's length, and the last part runs to end so it takes the
     * remainder. For example, 0..10 split into 3 gives [0,3], [3,6] and [6,10], with neighbours
     * sharing a boundary. The call throws if size is smaller than parts, and zero parts causes a
     * division error.
     */
    public TimeSpan[] split(int parts) throws Exception {
        long partitionSize = ((long) Math.floor(size() / parts));
        if (partitionSize == 0) {
            throw new Exception(messages[1]);
        }
        TimeSpan[] partitions = new TimeSpan[parts];
        for (int i = 0; i < parts; i++) {
            partitions[i] = new TimeSpan(start + partitionSize * i, i == parts - 1 ? end : start + partitionSize * (i + 1));
        }
        return partitions;
    }

    public TimeSpan[] splitByMinutes(int minutes) throws Exception {
        long partitionSize = 60000L * minutes;
        if (partitionSize == 0) {
            throw new Exception(messages[0]);
        }
        // Rounding up means the last piece can run past end. For example, a 150000 ms span with 1
        // minute gives 3 pieces, the last being [120000,180000].
        int partitionQuantity = (int) Math.ceil((double) size() / partitionSize);
        TimeSpan[] partitions = new TimeSpan[partitionQuantity];
        for (int i = 0; i < partitionQuantity; i++) {
            partitions[i] = new TimeSpan(start + partitionSize * i, start + partitionSize * (i + 1));
        }
        return partitions;
    }

    public long size() {
        return end - start;
    }

    /**
     * The setters skip the constructor's swap, so start can end up after end.
     */
    public void setStartTime(long newStartTime) {
        this.start = newStartTime;
    }

    public void setEndTime(long newEndTime) {
        this.end = newEndTime;
    }

    /**
     * Spans that only touch at one endpoint count as overlapping.
     */
    public boolean overlaps(TimeSpan s2) {
        return (start <= s2.end && s2.start <= end);
    }

    static {
        String[] result = {
                "",
                "",
                "",
                "",
        };
        // Decode each result[k] into assorted[k]
        String[] assorted = new String[result.length];
        for (int k = 0; k<assorted.length; k++){
            char[] unicode = result[k].toCharArray();
            for (int i = 0, len = unicode.length; i< len; i++){
                switch(i%5){
                    case 0: unicode[i] ^= 70; break;
                    case 1: unicode[i] ^= 16; break;
                    case 2: unicode[i] ^= 120; break;
                    case 3: unicode[i] ^= 44; break;
                    default: unicode[i] ^= 58;
                }
            }
            assorted[k] = new String(unicode).intern();
        }

        messages = assorted;
    }
    private static final String[] messages;

}
