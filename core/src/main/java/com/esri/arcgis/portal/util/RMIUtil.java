/*
 * Checks whether an RMI registry answers on a local port and keeps port settings in an
 * rmi.properties file under a given folder. The check asks IPUtil whether the port is free and
 * only then calls Naming.list on a URL built from a decoded prefix and the port. Writing a port
 * reads the existing file first so other keys survive, then rewrites the whole file.
 */
package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.IPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.Naming;
import java.util.Properties;

public class RMIUtil
{
  /**
   * Decoded once at class load and used as the start of the URL passed to Naming.list.
   */
  private static final String registryPrefix = decode("");
  
  // The prefix is stored XOR-encoded and decoded when the class loads.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char)(chars[i] ^ keyAt(i));
    }
    return new String(chars).intern();
  }
  
  /**
   * Five-step key cycle, e.g. index 6 gives 6 % 5 = 1, so 70.
   */
  private static int keyAt(int index)
  {
    switch (index % 5)
    {
    case 0: 
      return 82;
    case 1: 
      return 70;
    case 2: 
      return 45;
    case 3: 
      return 107;
    }
    return 32;
  }
  
  /**
   * A free port means false with no lookup; a taken port counts only if Naming.list succeeds, and
   * any exception gives false.
   */
  public static synchronized boolean isRMIRegistryRunning(int port)
  {
    try
    {
      if (!IPUtil.isPortAvailable(port))
      {
        Naming.list(registryPrefix + port + "");
        return true;
      }
      return false;
    }
    catch (Exception ex) {}
    return false;
  }
  
  // The RMI settings kept in the etc folder; empty when there are none yet.
  public static Properties readRMIProperties(String etcDir)
    throws IOException
  {
    Properties props = new Properties();
    File file = new File(etcDir, "rmi.properties");
    if (file.exists())
    {
      try (FileInputStream in = new FileInputStream(file))
      {
        props.load(in);
      }
    }
    return props;
  }
  
  /**
   * Port 1099 is stored as the text "1099"; a missing file is treated as empty before the key is
   * set.
   */
  public static void writePortToRMIProperties(String key, int port, String etcDir)
    throws IOException
  {
    Properties props = readRMIProperties(etcDir);
    props.setProperty(key, String.valueOf(port));
    try (FileOutputStream out = new FileOutputStream(new File(etcDir, "rmi.properties")))
    {
      props.store(out, null);
    }
  }
}
