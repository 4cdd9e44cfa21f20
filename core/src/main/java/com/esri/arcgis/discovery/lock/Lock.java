/*
 * Abstract base for locks that can be turned into JSON, linked to another lock, and moved through
 * the int-returning addRef and release calls. fromJSON reads a type name under the TYPE key and
 * passes construction to FSLock or DistributedLock when it equals that class's fully qualified
 * name.
 */
package com.esri.arcgis.discovery.lock;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.distributed.DistributedLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;

public abstract class Lock {

  protected static String TYPE = decode("");

  public abstract JSONObject toJSON();

  public abstract void addAssociatedLock(Lock lock);

  public abstract int addRef();

  public abstract int release();

  /**
   * Returns null when the stored type matches neither class name; getString is called once per
   * comparison.
   */
  public static Lock fromJSON(JSONObject json) {
    Lock lock = null;
    if (json.getString(TYPE).equals(FSLock.class.getName())) {
      lock = FSLock.fromJSON(json);
    } else if (json.getString(TYPE).equals(DistributedLock.class.getName())) {
      lock = DistributedLock.fromJSON(json);
    }
    return lock;

  }

  /**
   * Public, mutable and shared: LockManagerConnectionInfo reads and updates it.
   */
  public static int counter = 0;

  /**
   * Reverses the XOR obfuscation applied to the string constants.
   */
  private static String decode(String encoded) {
    // XORs each char with a mask picked by index modulo 5 (101, 80, 20, 20, 96) and interns the
    // result. For example, index 7 gives 7 % 5 = 2, so mask 20.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 101;
          break;
        case 1:
          mask = 80;
          break;
        case 2:
          mask = 20;
          break;
        case 3:
          mask = 20;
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
