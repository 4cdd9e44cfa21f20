/*
 * Singleton LockManager that hands each request to FSLockManagerWindows or FSLockManagerLinux,
 * chosen by an OS check cached when the class loads. The static readLock, writeLock and try
 * variants call the platform methods without an extra flag, while the interface methods for global
 * shared and exclusive locks pass true. initialize does nothing, so the manager needs no
 * connection setup before use. writeLockInfo records host, process ID and the stack traces of all
 * threads beside a lock file, for diagnosing lock conflicts.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.lock.LockManager;
import com.esri.arcgis.discovery.lock.LockManagerConnectionInfo;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ThreadUtil;

import java.io.File;

public class FSLockManager implements LockManager {

  /**
   * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class initialization
   * guarantees a single instance across threads.
   */
  private static class InstanceHolder {

    private static final FSLockManager INSTANCE = new FSLockManager();

  }

  public static FSLockManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  @Override
  public void setLogger(Logger logger) {
    // The logger is passed only to the platform class matching the current OS.
    if (isWindows) {
      FSLockManagerWindows.initLogger(logger);
    } else {
      FSLockManagerLinux.initLogger(logger);
    }
  }

  /**
   * Blocking request that passes timeOut through to the platform class; the try variants below
   * take no timeout and return whatever the platform class returns.
   */
  public static FSLock readLock(String filePath, long timeOut) throws Exception {
    if (isWindows) {
      return FSLockManagerWindows.readLock(filePath, timeOut);
    }
    return FSLockManagerLinux.readLock(filePath, timeOut);
  }

  public static FSLock writeLock(String filePath, long timeOut) throws Exception {
    if (isWindows) {
      return FSLockManagerWindows.writeLock(filePath, timeOut);
    }
    return FSLockManagerLinux.writeLock(filePath, timeOut);
  }

  public static FSLock tryReadLock(String filePath) {
    if (isWindows) {
      return FSLockManagerWindows.tryReadLock(filePath);
    }
    return FSLockManagerLinux.tryReadLock(filePath);
  }

  public static FSLock tryWriteLock(String filePath) {
    if (isWindows) {
      return FSLockManagerWindows.tryWriteLock(filePath);
    }
    return FSLockManagerLinux.tryWriteLock(filePath);
  }

  @Override
  public void initialize(LockManagerConnectionInfo connectionInfo) throws Exception {
  }

  @Override
  public FSLock globalExclusiveLock(String filePath, long timeOut) throws Exception {
    // The trailing true is the only difference from the static writeLock; its effect is decided
    // inside the platform classes.
    if (isWindows) {
      return FSLockManagerWindows.writeLock(filePath, timeOut, true);
    }
    return FSLockManagerLinux.writeLock(filePath, timeOut, true);
  }

  @Override
  public FSLock globalSharedLock(String filePath, long timeOut) throws Exception {
    if (isWindows) {
      return FSLockManagerWindows.readLock(filePath, timeOut, true);
    }
    return FSLockManagerLinux.readLock(filePath, timeOut, true);
  }

  @Override
  public FSLock tryGlobalExclusiveLock(String filePath) {
    if (isWindows) {
      return FSLockManagerWindows.tryWriteLock(filePath, true);
    }
    return FSLockManagerLinux.tryWriteLock(filePath, true);
  }

  @Override
  public FSLock tryGlobalSharedLock(String filePath) {
    if (isWindows) {
      return FSLockManagerWindows.tryReadLock(filePath, true);
    }
    return FSLockManagerLinux.tryReadLock(filePath, true);
  }

  @Override
  public void logLockConflictInfo(String fsDBLock, String fsDBDir) {
    if (isWindows) {
      FSLockManagerWindows.logLockConflictInfo(fsDBLock, fsDBDir);
    } else {
      FSLockManagerLinux.logLockConflictInfo(fsDBLock, fsDBDir);
    }
  }

  protected static void writeLockInfo(File lockFile) throws Exception {
    // Each value is prefixed by its label: host first, then process ID, then stack traces, written
    // to the lock file's path with the third label appended.
    String str = "";
    str += lockInfoLabels[0] + IPUtil.getFQLocalHost() + "\n";
    str += lockInfoLabels[3] + ProcessUtil.getProcessID() + "\n";
    str += lockInfoLabels[1] + ThreadUtil.getStackTraceForAllThreads();
    FileUtil.writeStringToFile(lockFile + lockInfoLabels[2], str, true);
  }

  public static final String INFO_EXT = "";

  public static final String FGDB_RLOCK_EXT = "";

  /**
   * Computed once at class load; every dispatch method branches on this value.
   */
  private static final boolean isWindows = OSUtil.isWindows();

  private static final String[] lockInfoLabels = {"", "", "", ""};

}
