/*
 * Static helpers that start child processes, stream their output, record this JVM's id as a file
 * in a pids folder and later stop the processes named by such files. The pids folder is looked up
 * once when the class loads, and the pid-file writer and deleter build their paths from it.
 * generateShellProcessBuilder builds the command list that the execProcess variants start, and
 * those variants and waitForProcessExec each hand the process's input stream to a Pipe thread. The
 * kill helpers build a platform-specific command, run it and return its exit code. runCommand and
 * runIntCommand capture a command's output as text or as an int.
 */
package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

public class ProcessUtil
{
  // String constants are stored XOR-encoded and decoded when the class loads.
  private static final String[] TEXTS = {
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode("")
  };
  
  /**
   * Set by the static block below; writePidFile and deletePidFile build file paths from it, while
   * both killProcessesFromPidFiles variants ask PathFinder for the directory again.
   */
  private static String pidsDir = null;
  
  /**
   * Runs once at class load; any failure is rethrown wrapped, so class initialisation fails and
   * every later use of ProcessUtil fails too.
   */
  static
  {
    try
    {
      pidsDir = PathFinder.getPidsDir(true);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * XORs each character with the key for its position and interns the result, so equal decoded
   * texts share one instance.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char)(chars[i] ^ keyAt(i));
    }
    return new String(chars).intern();
  }
  
  /**
   * Key cycle of length five, e.g. index 7 gives 7 % 5 = 2, so 23, while indexes 4 and 9 fall
   * through to 60.
   */
  private static int keyAt(int index)
  {
    switch (index % 5)
    {
    case 0: 
      return 32;
    case 1: 
      return 53;
    case 2: 
      return 23;
    case 3: 
      return 55;
    }
    return 60;
  }
  
  /**
   * Returns the leading piece of the runtime MXBean name, or null when that name is null; the
   * pid-file methods use this value as the file name stem.
   */
  public static String getProcessID()
  {
    String pid = ManagementFactory.getRuntimeMXBean().getName();
    try
    {
      if (pid != null) {
        pid = pid.split("", 0)[0];
      }
    }
    catch (NumberFormatException e) {}
    return pid;
  }
  
  /**
   * createNewFile leaves an existing file untouched, so repeated calls keep one file; null or
   * empty content writes nothing. Returns the id used in the file name.
   */
  public static String writePidFile(String content)
    throws Exception
  {
    String pid = getProcessID();
    File pidFile = new File(pidsDir + File.separator + pid + TEXTS[29]);
    pidFile.createNewFile();
    if ((content != null) && 
      (!content.equals(""))) {
      FileUtil.writeStringToFile(pidFile.getCanonicalPath(), content, true);
    }
    return pid;
  }
  
  /**
   * Returns true when no such file exists, so an already removed file counts as success; otherwise
   * returns the result of File.delete.
   */
  public static boolean deletePidFile()
  {
    String pid = getProcessID();
    File pidFile = new File(pidsDir + File.separator + pid + TEXTS[10]);
    boolean deleted = true;
    if (pidFile.exists()) {
      deleted = pidFile.delete();
    }
    return deleted;
  }
  
  /**
   * Same as the four-argument form with makeDaemon true, so the output thread never keeps the JVM
   * alive.
   */
  public static Pipe execProcess(String homeDirPath, String progName, String[] args)
    throws Exception
  {
    return execProcess(homeDirPath, progName, args, true);
  }
  
  /**
   * Only the Pipe thread is returned, not the Process; makeDaemon decides whether that thread
   * holds the JVM open until the child's output ends.
   */
  public static Pipe execProcess(String homeDirPath, String progName, String[] args, boolean makeDaemon, OutputStream ostream)
    throws Exception
  {
    Process p = generateShellProcessBuilder(homeDirPath, progName, args).start();
    
    Pipe workerThread = new Pipe(p.getInputStream(), ostream);
    workerThread.setDaemon(makeDaemon);
    workerThread.start();
    return workerThread;
  }
  
  public static Pipe execProcess(String homeDirPath, String progName, String[] args, boolean makeDaemon)
    throws Exception
  {
    Process p = generateShellProcessBuilder(homeDirPath, progName, args).start();
    
    Pipe workerThread = new Pipe(p.getInputStream(), System.out);
    workerThread.setDaemon(makeDaemon);
    workerThread.start();
    return workerThread;
  }
  
  /**
   * Builds without starting a process rooted at homeDirPath with stderr merged into stdout. On
   * Windows the program is wrapped as two fixed entries, an empty argument, progName, the args and
   * a trailing empty argument; elsewhere it is progName followed by args. Null args add nothing,
   * e.g. on Unix progName "x" with args {"a"} gives [x, a].
   */
  public static ProcessBuilder generateShellProcessBuilder(String homeDirPath, String progName, String[] args)
  {
    ProcessBuilder pb = new ProcessBuilder(new String[0]);
    pb.directory(new File(homeDirPath));
    pb.redirectErrorStream(true);
    List<String> cmds = new ArrayList();
    try
    {
      if (OSUtil.isWindows())
      {
        cmds.add(TEXTS[28]);
        cmds.add(TEXTS[27]);
        cmds.add("");
        cmds.add(progName);
      }
      else
      {
        cmds.add(progName);
      }
    }
    catch (NumberFormatException e)
    {
      throw e;
    }
    if (args != null)
    {
      for (String arg : args)
      {
        cmds.add(arg);
      }
    }
    try
    {
      if (OSUtil.isWindows()) {
        cmds.add("");
      }
    }
    catch (NumberFormatException e)
    {
      throw e;
    }
    pb.command(cmds);
    return pb;
  }
  
  /**
   * Blocks until the process exits and discards its exit code; the output copier is not joined, so
   * copying may still be in progress when this returns.
   */
  public static void waitForProcessExec(ProcessBuilder pb)
    throws IOException, InterruptedException
  {
    Process p = pb.start();
    new Pipe(p.getInputStream(), System.out).start();
    
    p.waitFor();
  }
  
  /**
   * The returned Process is finished, so callers can read exitValue; as above, the Pipe may still
   * be writing to ostream.
   */
  public static Process waitForProcessExec(ProcessBuilder pb, OutputStream ostream)
    throws IOException, InterruptedException
  {
    Process p = pb.start();
    new Pipe(p.getInputStream(), ostream).start();
    
    p.waitFor();
    return p;
  }
  
  /**
   * A file whose name contains any of three markers holds its pid as content; otherwise a name
   * ending in the suffix carries the pid with the suffix removed. Each collected file is deleted
   * before the batch kill. Afterwards the TEXTS[11] name, extended on Windows, is killed with the
   * owner taken from a system property.
   */
  public static void killProcessesFromPidFiles()
    throws Exception
  {
    String pidsDirPath = PathFinder.getPidsDir(false);
    
    File pidsDir = new File(pidsDirPath);
    File[] pidFiles = pidsDir.listFiles();
    
    List<String> pids = new ArrayList();
    for (File pidFile : pidFiles)
    {
      String pid = null;
      try
      {
        if ((pidFile.getName().contains(TEXTS[12])) || (pidFile.getName().contains(TEXTS[13])) || 
          (pidFile.getName().contains(TEXTS[14]))) {
          pid = FileUtil.readFileAsString(pidFile.getAbsolutePath());
        } else if (
        
          (StringUtil.normalize(pidFile.getName(), StringUtil.LOWER).endsWith(TEXTS[18]))) {
          pid = pidFile.getName().replace(TEXTS[15], "");
        }
        // Files matching neither rule are kept and contribute no pid.
        if (pid != null)
        {
          pids.add(pid);
          pidFile.delete();
        }
      }
      catch (Exception e)
      {
        throw e;
      }
    }
    killPids(pids);
    // Null when the property is unset; on non-Windows kill then adds no owner part.
    String wrapperPid = System.getProperty(TEXTS[16]);
    

    String termCmd = TEXTS[11];
    if (OSUtil.isWindows()) {
      termCmd = termCmd + TEXTS[17];
    }
    kill(termCmd, wrapperPid);
  }
  
  /**
   * Returns 0 without running anything for an empty list or when the Windows kill executable is
   * missing, otherwise the command's exit code. Windows gets one argument per pid; elsewhere the
   * pids are appended to a prefix with spaces into one argument, e.g. [12, x, 34] gives prefix + "
   * 12 34".
   */
  private static int killPids(List<String> pids)
    throws Exception
  {
    try
    {
      if (pids.size() <= 0) {
        return 0;
      }
    }
    catch (NumberFormatException e)
    {
      throw e;
    }
    ProcessBuilder pb = new ProcessBuilder();
    pb.redirectErrorStream(true);
    List<String> cmds = new ArrayList();
    
    String pidsStr = "";
    if (OSUtil.isWindows())
    {
      String killCommand = PathFinder.getFrameworkDir() + File.separator + TEXTS[4] + File.separator + TEXTS[2];
      try
      {
        if (!new File(killCommand).exists()) {
          return 0;
        }
      }
      catch (NumberFormatException e)
      {
        throw e;
      }
      cmds.add(killCommand);
      cmds.add(TEXTS[6]);
      cmds.add(TEXTS[5]);
      cmds.add(TEXTS[7]);
    }
    else
    {
      cmds.add(TEXTS[3]);
      cmds.add(TEXTS[8]);
      
      pidsStr = TEXTS[9];
    }
    for (String pid : pids)
    {
      try
      {
        // only numeric pids are passed on
        Integer.valueOf(pid);
        if (OSUtil.isWindows()) {
          cmds.add(pid);
        } else {
          pidsStr = pidsStr + " " + pid;
        }
      }
      catch (NumberFormatException nfe) {}
    }
    try
    {
      // The joined string goes last, as a single argument after the two fixed entries.
      if (!OSUtil.isWindows()) {
        cmds.add(pidsStr);
      }
    }
    catch (NumberFormatException e)
    {
      throw e;
    }
    pb.command(cmds);
    Process p = pb.start();
    return p.waitFor();
  }
  
  /**
   * On Windows returns 0 if the framework's kill executable is missing, otherwise passes three
   * fixed flags and the name. Elsewhere the base command, plus TEXTS[37] and owner when owner is
   * non-null, is joined with a space to the name into one final argument. Returns the exit code.
   */
  public static int kill(String name, String owner)
    throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder();
    pb.redirectErrorStream(true);
    

    List<String> cmds = new ArrayList();
    if (OSUtil.isWindows())
    {
      String killCommandPath = PathFinder.getFrameworkDir() + File.separator + TEXTS[38] + File.separator + TEXTS[35];
      try
      {
        if (!new File(killCommandPath).exists()) {
          return 0;
        }
      }
      catch (Exception e)
      {
        throw e;
      }
      cmds.add(killCommandPath);
      cmds.add(TEXTS[32]);
      cmds.add(TEXTS[36]);
      cmds.add(TEXTS[39]);
      cmds.add(name);
    }
    else
    {
      cmds.add(TEXTS[33]);
      cmds.add(TEXTS[40]);
      

      String killCommand = TEXTS[34];
      if (owner != null) {
        killCommand = killCommand + TEXTS[37] + owner;
      }
      cmds.add(killCommand + " " + name);
    }
    pb.command(cmds);
    Process p = pb.start();
    return p.waitFor();
  }
  
  /**
   * Windows passes the pid as its own argument after three fixed ones; elsewhere the pid is
   * embedded after a prefix in one string argument. Returns the exit code, or 0 when the Windows
   * executable is missing.
   */
  public static int kill(int pid, String owner)
    throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder();
    pb.redirectErrorStream(true);
    
    List<String> cmds = new ArrayList();
    if (OSUtil.isWindows())
    {
      String killCommand = PathFinder.getFrameworkDir() + File.separator + TEXTS[22] + File.separator + TEXTS[20];
      try
      {
        if (!new File(killCommand).exists()) {
          return 0;
        }
      }
      catch (Exception e)
      {
        throw e;
      }
      cmds.add(killCommand);
      cmds.add(TEXTS[23]);
      cmds.add(TEXTS[21]);
      cmds.add(TEXTS[24]);
      

      cmds.add(String.valueOf(pid));
    }
    else
    {
      cmds.add(TEXTS[26]);
      cmds.add(TEXTS[25]);
      cmds.add(TEXTS[19] + String.valueOf(pid) + "");
    }
    pb.command(cmds);
    Process p = pb.start();
    return p.waitFor();
  }
  
  /**
   * Kills processes whose pid-file content matches installDir ignoring case and whose name ends
   * with the suffix. The pid comes from the name with the suffix removed, e.g. "4321" plus the
   * suffix gives 4321. A name that fails to parse throws out of the loop, leaving later files
   * unprocessed; a missing pids directory just returns.
   */
  public static void killProcessesFromPidFiles(String installDir)
    throws Exception
  {
    try
    {
      if (!new File(PathFinder.getPidsDir(false)).exists()) {
        return;
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    for (File pidFile : new File(PathFinder.getPidsDir(false)).listFiles())
    {
      String pid = FileUtil.readFileAsString(pidFile.getAbsolutePath());
      try
      {
        if ((StringUtil.normalize(pid, StringUtil.UPPER).equalsIgnoreCase(StringUtil.normalize(installDir, StringUtil.UPPER))) && 
          (StringUtil.normalize(pidFile.getName(), StringUtil.LOWER).endsWith(TEXTS[30])))
        {
          int iPid = Integer.parseInt(pidFile.getName().replace(TEXTS[31], ""));
          
          kill(iPid, null);
          // A delete error is only printed, so the loop moves on to the next file once the kill
          // has run.
          try
          {
            pidFile.delete();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      catch (Exception e)
      {
        throw e;
      }
    }
  }
  
  /**
   * Parses only the first output line; any failure, such as a start error, no output (null line)
   * or non-numeric text, returns defaultVal. Output "8\n9" gives 8.
   */
  public static int runIntCommand(String[] cmd, int defaultVal)
  {
    try
    {
      Process p = Runtime.getRuntime().exec(cmd);
      InputStream pin = p.getInputStream();
      InputStreamReader inReader = new InputStreamReader(pin);
      BufferedReader bfReader = new BufferedReader(inReader);
      String line = bfReader.readLine();
      p.waitFor();
      bfReader.close();
      return Integer.parseInt(line);
    }
    catch (Exception e) {}
    return defaultVal;
  }
  
  /**
   * Runtime.exec(String) splits cmd on whitespace. Both streams are drained on their own threads
   * so neither pipe fills and stalls the child, and the readers are joined before their lists are
   * read. Returns stdout lines then stderr lines in List.toString form, e.g. "[a, b]", or "" on no
   * output or any failure.
   */
  public static String runCommand(String cmd)
  {
    try
    {
      Process p = Runtime.getRuntime().exec(cmd);
      

      LineReaderThread errReader = new LineReaderThread(p.getErrorStream(), TEXTS[1]);
      LineReaderThread inReader = new LineReaderThread(p.getInputStream(), TEXTS[0]);
      errReader.start();
      inReader.start();
      
      p.waitFor();
      errReader.join();
      inReader.join();
      

      List<String> lines = inReader.getLines();
      try
      {
        lines.addAll(errReader.getLines());
      }
      catch (Exception e)
      {
        throw e;
      }
      if (lines.size() > 0) {
        return lines.toString();
      }
      return "";
    }
    catch (Exception e) {}
    return "";
  }
  
  /**
   * Collects every line of one stream; the list is not synchronized, so read it only after join.
   */
  private static class LineReaderThread
    extends Thread
  {
    InputStream stream;
    String streamName;
    private List<String> lines = new ArrayList();
    
    LineReaderThread(InputStream _stream, String _streamName)
    {
      this.stream = _stream;
      this.streamName = _streamName;
    }
    
    public List<String> getLines()
    {
      return this.lines;
    }
    
    /**
     * Ends at end of stream or at the first IOException, keeping lines already read; the reader is
     * closed either way and close errors are ignored.
     */
    @Override
    public void run()
    {
      BufferedReader reader = null;
      try
      {
        reader = new BufferedReader(new InputStreamReader(this.stream));
        for (String line = null; (line = reader.readLine()) != null;)
        {
          this.lines.add(line);
        }
        return;
      }
      catch (IOException x)
      {
        return;
      }
      finally
      {
        try
        {
          if (reader != null) {
            reader.close();
          }
        }
        catch (IOException e) {}
      }
    }
  }
}
