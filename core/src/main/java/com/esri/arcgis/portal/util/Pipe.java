package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * A thread that copies what a process writes to another stream until the process closes it.
 */
public class Pipe
  extends Thread
{
  private final InputStream in;
  private final OutputStream out;
  
  public Pipe(InputStream in, OutputStream out)
  {
    this.in = in;
    this.out = out;
  }
  
  @Override
  public void run()
  {
    byte[] buffer = new byte[8192];
    try
    {
      for (int n; (n = this.in.read(buffer)) != -1;)
      {
        this.out.write(buffer, 0, n);
        this.out.flush();
      }
      this.in.close();
    }
    catch (IOException e) {}
  }
}
