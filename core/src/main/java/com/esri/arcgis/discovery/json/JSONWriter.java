package com.esri.arcgis.discovery.json;

import java.io.IOException;
import java.io.Writer;

public class JSONWriter {

  /**
   * The writer that will receive the output.
   */
  protected Writer writer;

  /**
   * Need a comma?
   */
  private boolean needComma = false;

  /**
   * The object/array mode.
   */
  protected char mode = 'i';

  /**
   * The mode stack, 20 levels deep
   */
  private char[] modeStack = new char[MAX_DEPTH];

  /**
   * The current nesting depth.
   */
  private int depth = 0;

  /**
   * Create a new JSONWriter.
   *
   * @param writer The writer object to receive the output.
   */
  public JSONWriter(Writer writer) {
    this.writer = writer;
  }

  /**
   * Append a value.
   *
   * @param string A string value.
   * @return this
   * @throws JSONException If the value is out of sequence.
   */
  private JSONWriter writeValue(String string) throws JSONException {
    if (string == null) {
      throw new JSONException(JSONWriter.strings[3]);
    }
    if (mode == 'o' || mode == 'a') {
      try {
        if (needComma) {
          if (mode == 'a') {
            writer.write(',');
          }
        }
        writer.write(string);
      } catch (IOException e) {
        throw new JSONException(e);
      }
      if (mode == 'o') {
        mode = 'k';
      }
      needComma = true;
      return this;
    } else {
      throw new JSONException(JSONWriter.strings[2]);
    }
  }

  /**
   * Begin appending a new array. All values until the balancing <code>endArray</code> will be
   * appended to this array. The <code>endArray</code> method must be called to mark the array's
   * end.
   *
   * @return this
   * @throws JSONException If the nesting is too deep, or if object is started in the wrong place.
   */
  public JSONWriter array() throws JSONException {
    if (mode != 'i' && mode != 'o'
        && mode != 'a') {
      throw new JSONException(JSONWriter.strings[1]);
    }
    pushMode('a');
    writeValue("");
    needComma = false;
    return this;
  }

  /**
   * End something.
   *
   * @param mode Mode
   * @param endChar Ending character
   * @return this
   * @throws JSONException If unbalanced.
   */
  private JSONWriter endContainer(char mode, char endChar) throws JSONException {
    if (this.mode == mode) {
      popMode(mode);
      try {
        writer.write(endChar);
      } catch (IOException e) {
        throw new JSONException(e);
      }
      needComma = true;
      return this;
    } else {
      throw new JSONException(

                (mode == 'o' ? JSONWriter.strings[4] : JSONWriter.strings[5]));
    }
  }

  /**
   * End an array. This method most be called to balance calls to <code>array</code>.
   *
   * @return this
   * @throws JSONException If incorrectly nested.
   */
  public JSONWriter endArray() throws JSONException {
    return endContainer('a', ']');
  }

  /**
   * End an object. This method most be called to balance calls to <code>object</code>.
   *
   * @return this
   * @throws JSONException If incorrectly nested.
   */
  public JSONWriter endObject() throws JSONException {
    return endContainer('k', '}');
  }

  /**
   * Append a key. The key will be associated with the next value. In an object, every value must be
   * preceded by a key.
   *
   * @param string A key string.
   * @return this
   * @throws JSONException If the key is out of place. For example, keys do not belong in arrays or
   *                       if the key is null.
   */
  public JSONWriter key(String string) throws JSONException {
    boolean countingEnabled = JSONArray.countingEnabled;
    if (string == null) {
      throw new JSONException(JSONWriter.strings[7]);
    }
    if (mode == 'k') {
      try {
        if (needComma) {
          writer.write(',');
        }
        writer.write(JSONObject.quote(string));
        writer.write(':');
        needComma = false;
        mode = 'o';
      } catch (IOException e) {
        throw new JSONException(e);
      }
      if (countingEnabled) {
        JSONObject.counter++;
      }
      return this;
    } else {
      throw new JSONException(JSONWriter.strings[8]);
    }
  }

  /**
   * Begin appending a new object. All keys and values until the balancing <code>endObject</code>
   * will be appended to this object. The <code>endObject</code> method must be called to mark the
   * object's end.
   *
   * @return this
   * @throws JSONException If the nesting is too deep, or if object is started in the wrong place.
   */
  public JSONWriter object() throws JSONException {
    if (mode == 'i') {
      mode = 'o';
    }
    if (mode != 'o' && mode != 'a') {
      throw new JSONException(JSONWriter.strings[0]);
    }
    writeValue("");
    pushMode('k');
    needComma = false;
    return this;
  }

  /**
   * Pop an array or object scope.
   *
   * @param mode Mode
   * @throws JSONException If nesting is wrong.
   */
  private void popMode(char mode) throws JSONException {
    if (depth <= 0 || modeStack[depth - 1] != mode) {
      throw new JSONException(JSONWriter.strings[6]);
    }
    depth--;
    this.mode = depth == 0 ? 'd' : modeStack[depth - 1];
  }

  /**
   * Push an array or object scope.
   *
   * @param c The scope to push.
   * @throws JSONException If nesting is too deep.
   */
  private void pushMode(char c) throws JSONException {
    if (depth >= JSONWriter.MAX_DEPTH) {
      throw new JSONException(JSONWriter.strings[9]);
    }
    modeStack[depth] = c;
    mode = c;
    depth++;
  }

  /**
   * Append either the value <code>true</code> or the value <code>false</code>.
   *
   * @param booleanValue A boolean.
   * @return this
   * @throws JSONException If the value is out of sequence.
   */
  public JSONWriter value(boolean booleanValue) throws JSONException {
    return writeValue(booleanValue ? JSONWriter.strings[11] : JSONWriter.strings[10]);
  }

  /**
   * Append a double value.
   *
   * @param doubleValue A double.
   * @return this
   * @throws JSONException If the value cannot be written.
   */
  public JSONWriter value(double doubleValue) throws JSONException {
    return value(new Double(doubleValue));
  }

  /**
   * Append a long value.
   *
   * @param longValue A long.
   * @return this
   * @throws JSONException If the value is out of sequence.
   */
  public JSONWriter value(long longValue) throws JSONException {
    return writeValue(Long.toString(longValue));
  }

  /**
   * Append an object value.
   *
   * @param object The object to append.
   * @return this
   * @throws JSONException If the value cannot be written.
   */
  public JSONWriter value(Object object) throws JSONException {
    return writeValue(JSONObject.valueToString(object));
  }

  /**
   * The maximum nesting depth.
   */
  private static final int MAX_DEPTH = 20;

  private static final String[] strings;

  static {
    strings = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };
  }

  /**
   * Reverses the XOR obfuscation applied to the string constants.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 67;
          break;
        case 1:
          mask = 87;
          break;
        case 2:
          mask = 74;
          break;
        case 3:
          mask = 22;
          break;
        default:
          mask = 96;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
