/*
 * Represents one held file-system lock: the stream and NIO FileLock that back it, the locked file
 * path, and a reference count that addRef and release share. Both public constructors start the
 * count at one, and addRef and release first forward to every associated lock before adjusting
 * this lock's own count. Only when release brings the count to zero does it delete the marker
 * file, release the FileLock, close the stream and, depending on OS and lock kind, remove the lock
 * file. toJSON and fromJSON carry only path and count, so a restored lock has no stream, FileLock
 * or marker path.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.Lock;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FSLock extends com.esri.arcgis.discovery.lock.Lock {

  private InputStream inputStream = null;

  private OutputStream outputStream = null;

  private FileLock fileLock = null;

  private String filePath = null;

  private AtomicInteger refCount = new AtomicInteger(0);

  private String markerFilePath = null;

  private List<FSLock> associatedLocks = new ArrayList<FSLock>();

  private boolean isWrite = false;

  public FSLock(InputStream inStream, FileLock fLock, String filePath, boolean isWrite) {
    fileLock = fLock;
    this.filePath = filePath;
    this.inputStream = inStream;
    // A read lock takes its marker suffix from index 2, while the output-stream constructor uses
    // index 1; the count starts at one for the caller that now holds the lock.
    markerFilePath = filePath + lockFileSuffixes[2];
    this.isWrite = isWrite;
    refCount.addAndGet(1);
  }

  public FSLock(OutputStream outStream, FileLock fLock, String filePath, boolean isWrite) {
    fileLock = fLock;
    this.filePath = filePath;
    outputStream = outStream;
    markerFilePath = filePath + lockFileSuffixes[1];
    this.isWrite = isWrite;
    refCount.addAndGet(1);
  }

  @Override
  public void addAssociatedLock(Lock lock) {
    // The cast means only FSLock instances can be associated; any other Lock implementation fails
    // here with ClassCastException.
    associatedLocks.add((FSLock)lock);
  }

  /**
   * Used only by fromJSON: stream, FileLock and marker path stay null and isWrite stays false, so
   * when its count reaches zero, release only removes the file on Windows.
   */
  private FSLock(String lockFilePath, int refCount) {
    filePath = lockFilePath;
    this.refCount = new AtomicInteger(refCount);
  }

  /**
   * @return the lockFilePath
   */
  public String getLockFilePath() {
    return filePath;
  }

  /**
   * Add one to reference count
   *
   * @return the reference count
   */
  @Override
  public int addRef() {
    for (Lock lock : associatedLocks) {
      if (lock != null) {
        lock.addRef();
      }
    }
    return refCount.addAndGet(1);
  }

  /**
   * Subtract one from reference count. If the reference count reaches zero, release the lock.
   *
   * @return the reference count
   */
  @Override
  public int release() {
    // Associated locks are released on every call, even when this lock's own count stays above
    // zero.
    for (Lock lock : associatedLocks) {
      if (lock != null) {
        lock.release();
      }
    }
    try {
      // Example: a count of 2 drops to 1 and returns 1 with nothing freed; a count of 1 drops to 0
      // and falls through to the cleanup below.
      if (refCount.addAndGet(-1) > 0) {
        return refCount.intValue();
      }
      if ((markerFilePath != null) && (new File(markerFilePath).exists())) {
        new File(markerFilePath).delete();
      }
      // On non-Windows a write lock's file is deleted before its FileLock is released.
      if (isWrite) {
        if ((!isWindows) && (filePath != null)) {
          new File(filePath).delete();
        }
      }
      if (fileLock != null) {
        // Release failures are swallowed so the streams below still get closed.
        try {
          fileLock.release();
        } catch (IOException ioe) {
        } catch (NullPointerException npe) {
        }
        fileLock = null;
      }
      if (inputStream != null) {
        inputStream.close();
        inputStream = null;
      }
      if (outputStream != null) {
        outputStream.close();
        outputStream = null;
      }
      // On Windows the file is removed only after the streams close; a file whose lowercased name
      // ends with the first suffix is scheduled for deletion at JVM exit instead.
      if ((filePath != null) && (isWindows)) {
        File file = new File(filePath);
        if (StringUtil.normalize(file.getName(), StringUtil.LOWER).endsWith(lockFileSuffixes[0]))
          file.deleteOnExit();
        else
          file.delete();
      }
      return refCount.intValue();
    } catch (IOException ioe) {
      // A failure closing a stream surfaces as an unchecked exception, after the FileLock has
      // already been released.
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put(TYPE, FSLock.class.getName());
    json.put(pathKey, filePath);
    json.put(countKey, refCount.intValue());
    return json;
  }

  public static FSLock fromJSON(JSONObject json) {
    return new FSLock(json.getString(pathKey), json.getInt(countKey));
  }

  private static String pathKey = "";

  private static String countKey = "";

  private static final boolean isWindows = OSUtil.isWindows();

  private static final String[] lockFileSuffixes = {"", "", ""};

}
