package com.esri.arcgis.portal.util;

import java.rmi.Naming;

public class RMIUtil
{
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
}
