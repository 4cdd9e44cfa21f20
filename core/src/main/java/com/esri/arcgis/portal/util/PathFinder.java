package com.esri.arcgis.portal.util;

import java.io.File;

/*
 * Finds the folders of an installation. Its root is the system property install.dir,
 * or the working folder when that is not set.
 */
public class PathFinder
{
  public static String getFrameworkDir()
  {
    return System.getProperty("install.dir", System.getProperty("user.dir"));
  }
  
  public static String getEtcDir(boolean create)
  {
    return subDir("etc", create);
  }
  
  public static String getPidsDir(boolean create)
  {
    return subDir("pids", create);
  }
  
  private static String subDir(String name, boolean create)
  {
    File dir = new File(getFrameworkDir(), name);
    if (create) {
      dir.mkdirs();
    }
    return dir.getPath();
  }
}
