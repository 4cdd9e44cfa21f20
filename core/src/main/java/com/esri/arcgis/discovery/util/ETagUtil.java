package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;
import com.esri.arcgis.discovery.lock.filesystem.LockUtil;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This class is for writing/reading/deleting a file's ETag.
 */
public class ETagUtil {
	
	/**
	 * The default maximum number of times a write will be attempted for the same ETag
	 */
	private static final int defaultMaxRetryAttempts = 100;
				
	/**
	 * Logging instance
	 */
	private static Logger logger = null;
	
	/**
	 * The maximum number of times to try reading an ETag on a failed "nice" read
	 */
	private static final int maxReadRetries = 10;
	
	private static final String tagLabel = "";
	
	private static final String[] messages = new String[]
	{
		"",		// 0
		"",		// 1
		"",		// 2
		"",		// 3
		"",		// 4
		"",		// 5
		"",		// 6
		"",		// 7
		"",		// 8
		"",		// 9
		"",		// 10
		"",		// 11
		"",		// 12
		""		// 13
	};
	
	/**
	 * Set this utility's logger instance
	 * @param logger the logger 
	 */
	public static void setLogger(Logger logger)
	{
		ETagUtil.logger = logger;
	}
	
	/**
	 * Call this function to write/generate a time tag for a resource
	 * @param dirPath The directory containing the tag file.
	 * @param fileName The name of the tag file to be written, excluding the file extension.
	 * @return the created time tag.
	 * @throws Exception Thrown in the case of an error.
	 */
	public static long writeETag(String dirPath, String fileName) throws Exception
	{
		/* use the default maximum number of retries */
		return ETagUtil.writeETag(dirPath,fileName,defaultMaxRetryAttempts);
	}
	
	/**
	 * Call this function to write/generate a time tag
	 * @param fullFilePath The full path of the ETag
	 * @throws Exception thrown in the case that an error occurs
	 * @return long if returned successfully, it is returned so the caller knows what it was
	 */
	public static long writeETag(String fullFilePath) throws Exception
	{	
		long tt = System.currentTimeMillis() + 1000L;
		LockUtil.lockAndWriteFile(String.valueOf(tt),fullFilePath + messages[1]); 
		
		return tt;
	}
		
	/**
	 * Call this function to write/generate a time tag
	 * @param dirPath The directory containing the tag file.
	 * @param fileName The name of the tag file to be written, excluding the file extension.
	 * @param maxRetryAttempts The maximum number of write attempts. Defaults to 100
	 * @return the created time tag.
	 * @throws Exception Thrown in the case of an error.
	 */
	public static long writeETag(String dirPath, String fileName, int maxRetryAttempts) throws Exception
	{
						
		long tt = 0;
		String fullETagWritePath = dirPath;
		boolean insureInterTimesChange = true;
		int retryCount = 1;
		FSLock fsLock = null;
		
		try
		{		
			tt = System.currentTimeMillis() + 1000L;
			
			if (!fullETagWritePath.endsWith(File.separator))
			{
				fullETagWritePath += File.separator;
			}
			
			fullETagWritePath += (fileName + messages[6]);
						
			fsLock = FSLockManager.writeLock(fullETagWritePath, 120000L);
			
			if(fsLock == null)
				throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
			
			// retry the write on a matching FileNotFoundException, up to maxRetryAttempts times
			String sTag = String.valueOf(tt);
			while(insureInterTimesChange && retryCount <= maxRetryAttempts)
			{
				try
				{
					FileUtil.writeStringToFile(fullETagWritePath, sTag, true);
					insureInterTimesChange = false;
				}
				catch(FileNotFoundException fnfe)
				{
					if(fnfe.getMessage().contains(messages[5]) && retryCount <= (maxRetryAttempts - 1))
					{
						retryCount++;
					}
					else
					{
						throw fnfe;
					}
				}
			}
			
			logMessage(messages[3] + fullETagWritePath + messages[4] + retryCount + ThreadUtil.getStackTrace());
		}
		catch(Exception e)
		{
			logMessage(messages[7] + fullETagWritePath + messages[8] + retryCount + e.getLocalizedMessage());
			logErrorStack(e);
			
			throw e;
		}
		finally
		{
			if(fsLock != null)
				fsLock.release();
		}
		
		return tt;
		
	}
	
	/**
	 * Call this function to delete a time tag
	 * @param dirPath the path of the ETag
	 * @param fileName the name of the ETag file
	 * @throws Exception thrown in the case that an error occurs
	 */
	public static void deleteETag(String dirPath, String fileName) throws Exception
	{	
		String fullETagPath = dirPath;
		
		try
		{		
			if (!fullETagPath.endsWith(File.separator))
			{
				fullETagPath += File.separator;
			}
				
			fullETagPath += (fileName + messages[9]); 
			
			File fullFile = new File(fullETagPath);
			
			LockUtil.lockAndDeleteFile(fullFile);
			
			logMessage(messages[12] + fullETagPath + messages[10] + ThreadUtil.getStackTrace());
		}
		catch(Exception e)
		{
			logMessage(messages[13] + fullETagPath + messages[11] + e.getLocalizedMessage());
			logErrorStack(e);
			
			throw e;
		}
	}
	
	/**
	 * Call this function to read a time tag
	 * @param dirPath the path of the ETag
	 * @param fileName the name of the ETag file
	 * @return long The time tag as a long value 
	 * @throws Exception thrown in the case that an error occurs
	 */
	public static long readETag(String dirPath, String fileName) throws Exception
	{	
		String fullETagPath = dirPath;
		
		try
		{		
			if (!fullETagPath.endsWith(File.separator))
			{
				fullETagPath += File.separator;
			}
			
			fullETagPath += (fileName + messages[0]); 
			
			String tagStr = FileUtil.readFileAsString(fullETagPath);
			
			return Long.parseLong(tagStr);
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Call this function to read a time tag without throwing an exception on error
	 * @param dirPath the path of the ETag
	 * @param fileName the name of the ETag file
	 * @return long the time tag value as a long. -1 will be returned if it could not be read
	 */
	public static long readETagWithRetries(String dirPath, String fileName)
	{	
		long tt = -1;
		
		for (int i = 0; i < maxReadRetries; i++)
		{
			try
			{		
				tt = readETag(dirPath, fileName);
				break;
			}
			catch(Throwable t)
			{
				continue;
			}
		}
		
		return tt;
	}
	
	/**
	 * Compare a given ETag with the one that is already present
	 * @param dirPath the path of the ETag
	 * @param fileName the name of the ETag file
	 * @param knownETag the ETag to compare against in long form
	 * @return boolean set to true if they are equal; otherwise false
	 */
	public static boolean areETagsEqual(String dirPath, String fileName, long knownETag)
	{
		boolean areEqual = false;
		
		try
		{	
			long readTime = ETagUtil.readETag(dirPath,fileName);
			
			if (readTime == knownETag)
			{
				areEqual = true;
			}
		}
		catch(Throwable e)
		{
			// don't throw or log exception here, safe to just fall through and return false
		}
		
		return areEqual;
	}
	
	/**
	 * Check if an ETag exists or not
	 * @param dirPath the path of the ETag
	 * @param fileName the name of the ETag file
	 * @return boolean if it exists returns true; otherwise false
	 */
	public static boolean eTagExists(String dirPath, String fileName)
	{	
		String fullETagPath = dirPath;
		
		try
		{		
			if (!fullETagPath.endsWith(File.separator))
			{
				fullETagPath += File.separator;
			}
				
			fullETagPath += (fileName + messages[2]);
			
			return (new File(fullETagPath)).exists();
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Renders a message to the underlying log if not null
	 * @param message
	 */
	public static void logMessage(String message)
	{
		if (logger != null)
			logger.debug(message);
	}
	
	/**
	 * Renders a throwable in the underlying log if not null
	 * @param t
	 */
	public static void logErrorStack(Throwable t)
	{
		if (logger != null)
			logger.debug(t);
	}
}
