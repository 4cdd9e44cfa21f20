package com.esri.arcgis.discovery.lock;

import com.esri.arcgis.discovery.logging.Logger;

/*
 * Hands out locks on named resources, shared or exclusive, waiting or not.
 */
public interface LockManager {
	void setLogger(Logger logger);

	void initialize(LockManagerConnectionInfo connectionInfo) throws Exception;

	Lock globalExclusiveLock(String filePath, long timeOut) throws Exception;

	Lock globalSharedLock(String filePath, long timeOut) throws Exception;

	Lock tryGlobalExclusiveLock(String filePath);

	Lock tryGlobalSharedLock(String filePath);

	void logLockConflictInfo(String fsDBLock, String fsDBDir);
}
