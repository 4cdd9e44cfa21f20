/*
 * Coordinates file-system locks on resources through lock files resolved next to them. readLock
 * and writeLock poll the non-blocking tryReadLock and tryWriteLock once a second until a deadline.
 * Each try resolves a canonical lock path and synchronizes on a per-path monitor, so threads of
 * this JVM take turns, then asks the file channel for a shared or exclusive lock over the whole
 * file. Read locks held by this JVM are kept in a static cache and reference-counted when taken
 * again; write locks are not. The try methods report any failure as null.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.ConcurrentHashMap;

public class FSLockManagerLinux
{
    public final static String LOCK_EXT = ""  ;
    public final static String INFO_EXT = ""  ;

    // need to have a cache to store locks
    private final static ConcurrentHashMap<String, FSLock> lockCache = new ConcurrentHashMap<String, FSLock>();
    // one monitor object per lock path
    private final static ConcurrentHashMap< String, Object > pathMonitors = new ConcurrentHashMap< String,Object >();
    /**
     * Stays null until initLogger is called, and every logging call here checks for null first, so
     * timeouts and conflicts go unlogged before then.
     */
    private static com.esri.arcgis.discovery.logging.Logger logger = null ;    // class logger

    // suffixes appended to lock file paths
    private final static String[] lockSuffixes = {
            "" ,                // write lock file
            "" ,                // lock info, first part
            "" ,                // lock info, second part
            ""                  // read lock file
    };

    public static void initLogger( com.esri.arcgis.discovery.logging.Logger newLogger  )
    {
        logger = newLogger  ;
    }
    
    public static FSLock readLock(String resourceName, long waitTimeMillis) throws Exception 
    {
        return readLock(resourceName, waitTimeMillis, false);
    }

    /**
     * Blocks for roughly waitTimeMillis waiting for a shared lock: it tries, sleeps one second,
     * and gives up only when a sleep ends past the deadline, so at least one try happens even for
     * a zero or negative wait. With 2500 ms, tries run near 0, 1000 and 2000 ms; the sleep ending
     * near 3000 ms passes the deadline and null is returned without a fourth try.
     */
    public static FSLock readLock(String resourceName, long waitTimeMillis, boolean bWriteLockInfo) throws Exception 
    {
        final long deadline = System.currentTimeMillis() + waitTimeMillis;
        FSLock lock = null;
        while ((lock = tryReadLock(resourceName, bWriteLockInfo)) == null) 
        {
            try {
                // An interrupted sleep ends the wait by rethrowing to the caller instead of
                // returning null.
                Thread.sleep(1000L);
            } catch (Exception e) {
                throw e ;
            }
            if (System.currentTimeMillis() >= deadline) 
            {
                if (logger != null) {
                    logger.debug(CommonMessages.READ_LOCK_WAIT_TIME_EXPIRED.getMessage(new Object[]{resourceName, Long.valueOf(waitTimeMillis)}));
                }
                break;
            }
        }

        return lock;
    }

    public static FSLock writeLock(String resourceName, long waitTimeMillis) throws Exception
    {
        return writeLock(resourceName, waitTimeMillis, false);
    }

    /**
     * Uses the same polling and timing as readLock, but takes an exclusive lock through
     * tryWriteLock; a timeout is logged at debug level and yields null.
     */
    public static FSLock writeLock(String resourceName, long waitTimeMillis, boolean bWriteLockInfo) throws Exception 
    {
        final long deadline = System.currentTimeMillis() + waitTimeMillis;
        FSLock lock = null;
        while ((lock = tryWriteLock(resourceName, bWriteLockInfo)) == null) 
        {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                throw e ;
            }
            if (System.currentTimeMillis() >= deadline) 
            {
                if (logger != null) {
                    logger.debug(CommonMessages.WRITE_LOCK_WAIT_TIME_EXPIRED.getMessage(new Object[]{resourceName, Long.valueOf(waitTimeMillis)}));
                }
                break;
            }
        }

        return lock;
    }

    public static FSLock tryReadLock( String resourceName ) 
    {
        return tryReadLock(resourceName, false);
    }
    
    /**
     * Takes a non-blocking shared lock, or joins one this JVM already holds. Returns null when
     * another process holds a conflicting lock, when an overlap has no cached lock to join, or on
     * any exception.
     */
    public static FSLock tryReadLock(String resourceName, boolean bWriteLockInfo) 
    {
        FileInputStream raf = null ;
        File file = null ;
        try 
        {
            // The canonical path is also the key for pathMonitors and lockCache, so different
            // spellings of one resource share both.
            String pathStr = resolveLockPath(resourceName, lockSuffixes[3]) ;
        
            // Calling putIfAbsent and then get means every thread synchronizes on the single
            // monitor that won the race, even when several threads created candidates at once.
            pathMonitors.putIfAbsent(pathStr, new Object()) ;
        
            // serialize lock attempts on the same path within this JVM, since
            // recursive and re-entrant read locks are handled here
            synchronized (pathMonitors.get(pathStr)) 
            {
                file = new File(pathStr) ;
                file.createNewFile() ;
                // An input stream gives a readable channel, which a shared lock requires.
                raf = new FileInputStream(file) ;

                FSLock fslock = null ;
                boolean shared = true ;
                java.nio.channels.FileLock flock = null ;

                try
                {
                    // The lock covers every possible byte of the file. It returns null when
                    // another process holds an exclusive lock, and throws
                    // OverlappingFileLockException when this JVM already holds an overlapping lock
                    // on the file.
                    flock = raf.getChannel().tryLock(0L, Long.MAX_VALUE, shared) ;
                    if ( flock == null )
                    {
                        raf.close() ;
                        return null ;
                    }
                    else
                    {
                        fslock = new FSLock( raf, flock, file.getAbsolutePath(), false) ;
                        // The new lock is recorded so a later overlapping attempt from this JVM
                        // can find it and count a reference.
                        lockCache.put( pathStr, fslock ) ;
                    }
                }
                catch ( OverlappingFileLockException e )
                {
                    // we already have the lock
                    // do reference counting
                    go: {
                        FSLock cachedLock = lockCache.get( pathStr ) ;
                        if (cachedLock == null) break go;
                        // On re-entry, the method returns the same FSLock with one more reference
                        // instead of taking a second channel lock.
                        cachedLock.addRef();
                        fslock = cachedLock;
                    }// end go:
                }

                try
                {
                    if ( fslock == null )
                        return fslock ;

                    lockCache.putIfAbsent( pathStr, fslock ) ;

                    // Lock info is written only once a lock is held, whether the lock is new or
                    // re-entered.
                    if ( bWriteLockInfo )
                        FSLockManager.writeLockInfo(file.getAbsoluteFile());

                    return fslock ;
                }
                catch ( OverlappingFileLockException e )
                {
                    throw e ;
                }
            }   // close sync
        }
        catch ( Exception e ) {
            // we ignore the fact that something was broken and just return null
        }

        return null;
    }
    
    public static FSLock tryWriteLock( String resourceName ) 
    {
        return tryWriteLock(resourceName, false);
    }

    /**
     * Takes a non-blocking exclusive lock with no re-entry. An overlapping lock already held in
     * this JVM makes tryLock throw; the exception is caught, the stream is closed, and null is
     * returned.
     */
    public static FSLock tryWriteLock( String resourceName, boolean bWriteLockInfo ) 
    {
        FileOutputStream raf = null ;
        File file = null;
        try 
        {
            String fullPath = resolveLockPath(resourceName, lockSuffixes[0]) ;

            pathMonitors.putIfAbsent(fullPath, new Object()) ;

            synchronized (pathMonitors.get(fullPath)) 
            {
                file = new File( fullPath ) ;
                file.createNewFile() ;
                // An output stream gives a writable channel, which an exclusive lock requires.
                raf = new FileOutputStream(file) ;

                FSLock fslock = null ;
                java.nio.channels.FileLock flock = null ;

                try
                {
                    // With no arguments, tryLock locks the whole file exclusively; null means
                    // another process holds a lock on it.
                    flock = raf.getChannel().tryLock() ;
                    if ( flock == null )
                    {
                        raf.close() ;
                        return null ;
                    }
                    else
                        fslock = new FSLock( raf, flock, file.getAbsolutePath(), true) ;

                    if ( bWriteLockInfo )
                        FSLockManager.writeLockInfo(file.getAbsoluteFile());

                    // Drops any cached read-lock entry for this path once the exclusive lock is
                    // held.
                    lockCache.remove( fullPath ) ;
                    return fslock ;
                }
                catch ( Exception e )
                {
                    if ( raf != null )
                        raf.close() ;
                }
            }
        }
        catch ( Exception e ) {
            // we ignore the fact that something was broken and just return null
        }
        
        return null;
    }
    
    /**
     * For a directory, the suffix becomes a file name inside it, so /data/a yields /data/a plus a
     * separator plus the suffix. For anything else the suffix is appended directly, so /data/a.txt
     * yields /data/a.txt plus the suffix. IOException from canonicalization reaches the callers,
     * which return null.
     */
    private static String resolveLockPath( String resourceName, String lockType ) throws IOException
    {
        File f = new File( resourceName );
        try 
        {
            if ( f.isDirectory() )
                return f.getCanonicalPath() + File.separator + lockType ;
        }
        catch (IOException e){
            throw e ;
        }
        return f.getCanonicalPath() + lockType;
    }

    /**
     * Logs the failed path at debug level, together with the contents of the info file named by
     * appending both lock-info suffixes to lockPath. A missing info file is logged as an empty
     * string, and any error is dropped.
     */
    public static void logLockConflictInfo( String failedLockPath, String lockPath )
    {
        try 
        {
            lockPath += lockSuffixes[1] + lockSuffixes[2];
            String lockInfo = "";
            File fLockInfo = new File(lockPath);
            try 
            {
                if (fLockInfo.exists())
                    lockInfo = FileUtil.readFileAsString(lockPath);
            } catch (Exception e) {
                throw e ;
            }
            if (logger != null)
                logger.debug(CommonLogCode.LOCK_CONFLICT_INFO.params(failedLockPath, lockInfo).message());
        } catch (Exception e) {
            // ignore the fact that something was broke and just return
        }
    }
}
