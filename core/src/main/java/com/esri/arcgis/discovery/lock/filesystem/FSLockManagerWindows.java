package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.logging.Logger;

/*
 * File locks on Windows. The NIO file locks that FSLockManagerLinux takes work there too, and
 * FSLock's release does what differs on Windows, so each call goes through FSLockManagerLinux.
 */
public class FSLockManagerWindows {

	public static void initLogger(Logger newLogger) {
		FSLockManagerLinux.initLogger(newLogger);
	}

	public static FSLock readLock(String resourceName, long waitTimeMillis) throws Exception {
		return FSLockManagerLinux.readLock(resourceName, waitTimeMillis);
	}

	public static FSLock readLock(String resourceName, long waitTimeMillis, boolean bWriteLockInfo) throws Exception {
		return FSLockManagerLinux.readLock(resourceName, waitTimeMillis, bWriteLockInfo);
	}

	public static FSLock writeLock(String resourceName, long waitTimeMillis) throws Exception {
		return FSLockManagerLinux.writeLock(resourceName, waitTimeMillis);
	}

	public static FSLock writeLock(String resourceName, long waitTimeMillis, boolean bWriteLockInfo) throws Exception {
		return FSLockManagerLinux.writeLock(resourceName, waitTimeMillis, bWriteLockInfo);
	}

	public static FSLock tryReadLock(String resourceName) {
		return FSLockManagerLinux.tryReadLock(resourceName);
	}

	public static FSLock tryReadLock(String resourceName, boolean bWriteLockInfo) {
		return FSLockManagerLinux.tryReadLock(resourceName, bWriteLockInfo);
	}

	public static FSLock tryWriteLock(String resourceName) {
		return FSLockManagerLinux.tryWriteLock(resourceName);
	}

	public static FSLock tryWriteLock(String resourceName, boolean bWriteLockInfo) {
		return FSLockManagerLinux.tryWriteLock(resourceName, bWriteLockInfo);
	}

	public static void logLockConflictInfo(String failedLockPath, String lockPath) {
		FSLockManagerLinux.logLockConflictInfo(failedLockPath, lockPath);
	}
}
