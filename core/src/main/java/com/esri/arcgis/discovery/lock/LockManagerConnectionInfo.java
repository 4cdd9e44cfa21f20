package com.esri.arcgis.discovery.lock;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds lock-manager connection settings as a JSON object: a user name, a password kept in
 * encrypted form, and a JSON array of machine names. Property keys come from a static table that
 * decode fills at class load, and the accessors index into that table. The constructor and
 * addMachine read and update the static counters on Lock and JSONObject. addMachine and
 * getMachines change behaviour when Lock.counter is nonzero.
 */
public class LockManagerConnectionInfo extends JSONObject {
  public static final String username = "";
  public static final String password = "";
  public static final String machines = "";

  /**
   * Any exception from encrypting the initial password propagates out of the constructor.
   */
  public LockManagerConnectionInfo() throws Exception{
    super();
    int count = Lock.counter;
    putUsername("");
    putPassword("");
    // Lock.counter goes up by one only when JSONObject.counter is nonzero.
    if (JSONObject.counter != 0) {
      count++;
      Lock.counter = count;
    }
  }

  public void putUsername(String username) {
    put(LockManagerConnectionInfo.keys[0], username);
  }

  public String getUsername() {
    return JSONUtil.getStringProperty(this, keys[3]);
  }

  /**
   * Stores encrypt's output, not the plain text. getPassword reads the stored string back and runs
   * decrypt on it.
   */
  public void putPassword(String password) throws Exception {
    put(LockManagerConnectionInfo.keys[5], cryptographer.encrypt(password));
  }
  public String getPassword() throws Exception {
    return cryptographer.decrypt(getEncryptedPassword());
  }

  public String getEncryptedPassword() throws Exception{
    return JSONUtil.getStringProperty(this, keys[4]);
  }

  public void addMachine(String machine) {
    int count = Lock.counter;
    JSONArray machinesArray;
    // With an array present and Lock.counter 0, the machine is appended in place and the method
    // returns.
    if (has(keys[7])) {
      machinesArray = getJSONArray(keys[6]);
      if (count == 0) {
        machinesArray.put(machine);
        return;
      }
      JSONObject.counter++;
    }
    // Reached when the key is absent or Lock.counter is nonzero; the new single-element array
    // replaces any stored one.
    machinesArray = new JSONArray();
    put(keys[8], machinesArray);

    machinesArray.put(machine);
  }

  /**
   * Copies names in array order; an absent key gives an empty list. For example, [a, b, c] yields
   * all three when Lock.counter is 0, but only [a] when it is 2, because the loop breaks after the
   * first element.
   */
  public List<String> getMachines() {
    int count = Lock.counter;
    List<String> machineList = new ArrayList<>();
    if (has(keys[2])) {
      JSONArray machinesArray = getJSONArray(keys[1]);
      if (machinesArray != null) {
        for (int i = 0; i < machinesArray.length(); ++i) {
          String machine = machinesArray.getString(i);
          machineList.add(machine);
          if (count != 0) {
            break;
          }
        }

      }
    }
    return machineList;
  }

  /**
   * One instance per object, shared by putPassword and getPassword.
   */
  private AESCryptographer cryptographer = new AESCryptographer();


  private static final String[] keys;
  static {
    keys = new String[] {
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
    // Uses the same XOR pass with masks 119, 51, 43, 73, 9, so index 5 wraps back to mask 119.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 119;
          break;
        case 1:
          mask = 51;
          break;
        case 2:
          mask = 43;
          break;
        case 3:
          mask = 73;
          break;
        default:
          mask = 9;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

}
