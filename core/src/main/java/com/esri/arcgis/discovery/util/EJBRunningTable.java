/*
 * Tracks the running instances of one service as plain files in a per-service folder under the
 * runtime directory. Each registered instance is a file named by its service ID that holds its
 * context ID, and getContextIDs gathers those contents back. Recycling renames instance files with
 * a suffix, then moves one at a time into a recycling subfolder whose creation acts as a claim
 * until finishInstanceRecycling deletes it. Unregistering and recycling steps hold a global
 * exclusive file lock, and the static started flag is shared by every table in the JVM.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

/**
 * EJBRunningTable keeps a file based table of the running instances of a
 * single service.
 * 
 */
public class EJBRunningTable {

	/**
	 * Always ends with a separator, because instance, lock and recycling names are appended to it
	 * directly.
	 */
	protected String tablePath = null;
	protected String recyclingPath = null;
	protected String fqsn = null;
	/**
	 * Callers wait up to one minute for the table lock.
	 */
	private static final long LOCK_TIMEOUT_MS = 60000L;
	private String runtimeDirectory = null;
	private static boolean servicesStarted = false;

	public EJBRunningTable(String folderName, String serviceName,
			String serviceTypeName, String runtimeDir) throws Exception {

		fqsn = ServiceNameBuilder.buildFQServiceName(folderName,
				serviceName, serviceTypeName);

		runtimeDirectory = runtimeDir;
		// For folder "maps", service "World" and type "MapServer", this yields runtimeDir, then
		// pathFragments[5], then maps, then WorldMapServer, each followed by a separator; an empty
		// or null folder name skips the middle level.
		tablePath = runtimeDir + File.separator + pathFragments[5]
				+ File.separator;
		if (!isEmptyName(folderName)) {
			tablePath = tablePath + folderName + File.separator;
		}
		tablePath = tablePath + serviceName + "" + serviceTypeName
				+ File.separator;
		recyclingPath = tablePath + pathFragments[6] + File.separator;
	}

	/**
	 * The HashSet merges duplicate contents, so two instances with the same context ID give one
	 * entry; a missing folder makes listFiles return null and yields an empty array.
	 */
	public String[] getContextIDs() throws Exception {
		HashSet contextIDs = new HashSet();
		try {
			File dir = new File(tablePath);

			File[] fileList = dir.listFiles();
			if (fileList != null && fileList.length > 0) {
				for (File f : fileList) {
					// Entries starting with pathFragments[4] are skipped, so they are not read as
					// context IDs.
					if (!f.getName().startsWith(pathFragments[4])) {
						String contextID = FileUtil.readFileAsString(f
								.getAbsolutePath());
						contextIDs.add(contextID);
					}
				}
			}
		} catch (Exception ioe) {
			throw ioe;
		}
		return (String[]) contextIDs.toArray(new String[0]);
	}

	/**
	 * Counts every entry in the folder, including subfolders and renamed or suffixed files, and
	 * returns 0 when the folder does not exist.
	 */
	public int getNumAttempts() {
		int ret = 0;
		File dir = new File(tablePath);
		File[] fileList = dir.listFiles();
		if (fileList != null) {
			ret = fileList.length;
		}
		return ret;
	}

	/**
	 * Resets the shared started flag only when the delete does not throw; any exception leaves the
	 * flag unchanged and is ignored.
	 */
	public static void clean(String runtimeDir) {
		try {
			FileUtil.deleteDir(runtimeDir + File.separator
					+ pathFragments[7]);
			setServicesStarted(false);
		} catch (Exception se) {
		}
	}

	public void createTable() throws Exception {
		File d = new File(tablePath);
		try {
			if (!d.exists()) {
				d.mkdirs();
			}
		} catch (Exception ioe) {
			throw ioe;
		}
	}

	public void deleteTable() {
		FileUtil.deleteDir(tablePath);
	}

	/**
	 * Creates the instance file on first registration, then writes the context ID into it; any
	 * failure is swallowed, so the caller gets no signal.
	 */
	public void registerInstance(String contextID, String serviceID) {
		FSLock lock = null;
		try {
			File file = new File(tablePath + serviceID);

			try {
				if (!file.exists())
					file.createNewFile();
			} catch (Exception ioe) {
				throw ioe;
			}
			FileUtil.writeStringToFile(file.getAbsolutePath(),
					contextID, true);

		} catch (Exception e) {
		} finally {
			try {
				if (lock != null)
					lock.release();
			} catch (Exception se) {
				throw se;
			}
		}
	}

	/**
	 * Removes both the plain instance file and its pathFragments[0] variant under the lock, and
	 * ignores failures.
	 */
	public void unregisterInstance(String serviceID) {
		FSLock lock = null;
		try {
			lock = acquireLock(LOCK_TIMEOUT_MS);

			File log = new File(tablePath + serviceID);
			try {
				if (log.exists()) {
					log.delete();
				}
			} catch (Exception ioe) {
				throw ioe;
			}
			// This variant is removed as well, so neither name is left in the table after an
			// instance unregisters.
			File logr = new File(tablePath + serviceID + pathFragments[0]);
			try {
				if (logr.exists()) {
					logr.delete();
				}
			} catch (Exception ioe) {
				throw ioe;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (lock != null)
					lock.release();
			} catch (Exception se) {
				throw se;
			}
		}
	}

	/**
	 * Returns how many files were marked, or 0 if listing or marking throws.
	 */
	public int beginRecycling() {
		FSLock lock = null;
		int ret = 0;
		try {
			lock = acquireLock(LOCK_TIMEOUT_MS);

			File dir = new File(tablePath);
			// With invert false, this picks plain files whose lowercased path ends with none of
			// the three suffixes.
			File[] fileList = dir.listFiles(new SuffixFileFilter(false));

			if (fileList != null && fileList.length > 0) {
				for (File file : fileList) {
					// The original is deleted and an empty file with the suffixed name is created,
					// so the context ID it held is not carried over.
					File recycleFile = new File(file.getPath()
							+ pathFragments[8]);
					file.delete();
					recycleFile.createNewFile();
				}
			}
			ret = (fileList != null) ? fileList.length : 0;
		} catch (Exception e) {
		} finally {
			try {
				if (lock != null)
					lock.release();
			} catch (Exception se) {
				throw se;
			}
		}
		return ret;
	}

	/**
	 * Returns true only when this call created the recycling folder and moved the instance file
	 * into it.
	 */
	public boolean startInstanceRecycling(String serviceID) {
		FSLock lock = null;
		boolean result = false;
		try {
			File file = new File(tablePath + serviceID + pathFragments[2]);
			if (file.exists()) {
				// The return inside the following try still runs the finally block, so the lock is
				// released even when another caller already holds the recycling folder.
				lock = acquireLock(LOCK_TIMEOUT_MS);

				File recyclingFile = new File(recyclingPath);
				try {
					// Only proceed when this call created the recycling folder
					if (recyclingFile.exists() || !recyclingFile.mkdirs())
						return false;
				} catch (Exception ioe) {
					throw ioe;
				}
				// The file leaves the table folder and lands in the recycling folder under a new
				// suffix, so later listings of the table no longer see it.
				result = file.renameTo(new File(recyclingPath + serviceID
						+ pathFragments[3]));
			}
		} catch (Exception e) {
		} finally {
			try {
				if (lock != null)
					lock.release();
			} catch (Exception se) {
				throw se;
			}
		}
		return result;
	}

	public void finishInstanceRecycling(String serviceID) {
		FSLock lock = null;
		try {
			lock = acquireLock(LOCK_TIMEOUT_MS);

			// Deleting the folder lets the next startInstanceRecycling call claim it again.
			FileUtil.deleteDir(recyclingPath);

		} catch (Exception e) {
		} finally {
			try {
				if (lock != null)
					lock.release();
			} catch (Exception se) {
				throw se;
			}
		}
	}

	/**
	 * Filters plain files by their suffix; files ending in the first two
	 * suffixes are always rejected.
	 */
	private class SuffixFileFilter implements FileFilter {
		/**
		 * False keeps files not ending in the third suffix; true keeps only those ending in it.
		 */
		boolean invert = false;
		private static final String pathSuffixes[] = { decodeSuffix(""),
				decodeSuffix(""), decodeSuffix("") };

		SuffixFileFilter(boolean flag) {
			invert = flag;
		}

		@Override
		public boolean accept(File checkFile) {
			if (checkFile.isDirectory())
				return false;
			// Lowercasing the path lets the suffix checks ignore case.
			String name = StringUtil.normalize(checkFile.getAbsolutePath(),
					StringUtil.LOWER);

			if (!name.endsWith(pathSuffixes[1])
					&& !name.endsWith(pathSuffixes[0])) {
				boolean ret = name.endsWith(pathSuffixes[2]);
				return invert ? ret : !ret;
			}
			return false;
		}
	}

	/**
	 * Checks if name is null, empty string, or the empty string
	 * 
	 * @param name
	 *            Parameter to check.
	 * @return true if parameter is null, empty, or the empty string; false
	 *         otherwise.
	 */
	private boolean isEmptyName(String name) {
		if ((name == null) || (name.length() == 0)
				|| name.equalsIgnoreCase("")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the table folder is missing, so callers then run their steps without a
	 * lock.
	 */
	private FSLock acquireLock(long waitTime) throws Exception {
		/*
		 * Acquire a global exclusive lock for the table; no lock is taken
		 * when the table folder does not exist.
		 */
		String tableLock = tablePath + pathFragments[1];
		try {
			File keyFolder = new File(tablePath);
			if (!keyFolder.exists()) {
				return null;
			}
		} catch (Exception e) {
			throw e;
		}
		// A null lock after the wait is turned into an exception carrying the table path.
		FSLock lock = FSLockManager.getInstance().globalExclusiveLock(
				tableLock, waitTime);
		try {
			if (lock == null) {
				throw new Exception(CommonLogCode.FOLDER_IN_USE
						.params(tablePath).message());
			}
		} catch (Exception e) {
			throw e;
		}
		return lock;
	}

	// Encoded strings, decoded once when the class is loaded
	private static final String fileTag;
	private static final String stateTag;
	private static final String markerTag;
	/**
	 * Indexes used by the class: 0 and 2 are instance suffixes, 1 the lock name, 3 the name inside
	 * the recycling folder, 4 a skipped prefix, 5 the table root, 6 the recycling subfolder, 7 the
	 * folder cleaned at startup, 8 the marking suffix.
	 */
	private static final String[] pathFragments;

	static {
		markerTag = decode("");
		stateTag = decode("");
		fileTag = decode("");
		pathFragments = new String[] { decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode("") };
	}

	/**
	 * XORs each character with one of five keys chosen by position modulo 5, so a seven-character
	 * input uses keys 0 to 4 and then keys 0 and 1 again; applying it twice returns the input.
	 */
	private static String decode(String encoded) {
		char[] temparray = encoded.toCharArray();
		for (int pos = 0; pos < temparray.length; pos++) {
			switch (pos % 5) {
			case 0:
				temparray[pos] ^= 25;
				break;

			case 1:
				temparray[pos] ^= 100;
				break;

			case 2:
				temparray[pos] ^= 67;
				break;

			case 3:
				temparray[pos] ^= 94;
				break;
			default:
				temparray[pos] ^= 1;
				break;
			}
		}
		return new String(temparray).intern();
	}

	/**
	 * Uses the same position scheme as decode, with a different key for the first four slots.
	 */
	private static String decodeSuffix(String encoded) {
		char[] temparray = encoded.toCharArray();
		for (int pos = 0; pos < temparray.length; pos++) {
			switch (pos % 5) {
			case 0:
				temparray[pos] ^= 122;
				break;

			case 1:
				temparray[pos] ^= 50;
				break;

			case 2:
				temparray[pos] ^= 65;
				break;

			case 3:
				temparray[pos] ^= 48;
				break;
			default:
				temparray[pos] ^= 1;
				break;
			}
		}
		return new String(temparray).intern();
	}

	/**
	 * Static state shared by every table instance and cleared by clean.
	 */
	public static boolean areServicesStarted() {
		return servicesStarted;
	}

	public static void setServicesStarted(boolean servicesStarted) {
		EJBRunningTable.servicesStarted = servicesStarted;
	}

}
