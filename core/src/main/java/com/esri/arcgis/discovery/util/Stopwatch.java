/*
 * Times the span between a start call and a stop call with either the millisecond wall clock or
 * the nanosecond counter. It also keeps a list of labelled spans for printing or averaging. Every
 * reader just subtracts the two stored stamps, so start and stop must use the same clock and
 * results are in that clock's unit. Nothing is synchronised, so an instance belongs to one thread.
 */
package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Stopwatch {
   private long startTime = 0L;
   private long stopTime = 0L;
   /**
    * Grows with each storeElapsedTime call until reset clears it.
    */
   private ArrayList<Entry> entries = new ArrayList<>();

   public void startMillis() {
      this.startTime = 0L;
      this.startTime = System.currentTimeMillis();
   }

   public void stopMillis() {
      this.stopTime = System.currentTimeMillis();
   }

   public void startNano() {
      this.stopTime = 0L;
      this.startTime = System.nanoTime();
   }

   public void stopNano() {
      this.stopTime = System.nanoTime();
   }

   public void reset() {
      this.startTime = 0L;
      this.stopTime = 0L;
      this.entries.clear();
   }

   public long elapsedTime() {
      return this.stopTime - this.startTime;
   }

   public String prettyElapsedTime() {
      long et = this.stopTime - this.startTime;
      // Treats the difference as milliseconds for the minutes figure, which truncates, e.g. 150000
      // gives 2.
      return et + strings[0] + TimeUnit.MILLISECONDS.toMinutes(et) + strings[1];
   }

   public void printElapsedTime(String msg) {
      System.out.println(msg + " " + (this.stopTime - this.startTime) + "");
   }

   /**
    * Records the current stop minus start, so call it after the matching stop.
    */
   public void storeElapsedTime(String msg) {
      Entry e = new Entry();
      e.msg = msg;
      e.elapsedTime = this.stopTime - this.startTime;
      this.entries.add(e);
   }

   public void printStoredValues() {
      System.out.println();

      for(Entry e : this.entries) {
         System.out.println(e.msg + " " + e.elapsedTime + "");
      }

   }

   /**
    * An empty list returns 0.0; otherwise the mean, e.g. entries 10, 20 and 40 give 70 / 3 ≈
    * 23.33.
    */
   public double avgOfStoredValues() {
      if (this.entries.size() == 0) {
         return 0.0D;
      } else {
         long total = 0L;
         long count = this.entries.size();

         for(Entry e : this.entries) {
            total += e.elapsedTime;
         }

         return (double)total / count;
      }
   }

   private static final String[] strings;

   static {
      // Built at class load, before prettyElapsedTime indexes strings.
      String[] s = new String[2];
      s[0] = decode("");
      s[1] = decode("");
      strings = s;
   }

   // XOR-decodes an embedded string with a repeating five-value key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
            case 0:
               key = 2;
               break;
            case 1:
               key = 91;
               break;
            case 2:
               key = 91;
               break;
            case 3:
               key = 105;
               break;
            default:
               key = 84;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars).intern();
   }

   /**
    * Non-static inner holder for one label and its stored span.
    */
   private class Entry {
      protected String msg;
      protected long elapsedTime;
   }
}
