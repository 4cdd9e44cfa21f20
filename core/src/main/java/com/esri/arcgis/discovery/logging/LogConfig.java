/*
 * Holds logging settings (log directory, level, size, count and age limits, a metering flag,
 * licence text and an optional statistics config) and converts them to and from JSON, a string
 * property map and a readable string. Both setLogDir and fromJSONString normalize the directory to
 * end in a separator, and getErrorReportsDirOnMachine builds per-host paths from it, so the
 * directory must be set before that call. Reads and writes of the statistics directory are
 * delegated to the StatConfig when one is set.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class LogConfig implements Serializable, JSONSerializable
{
    private static final long serialVersionUID = 1L;

    //keys
    public static final String SETTINGS = "" ,
            LOG_DIR = "" ,
            LOG_LEVEL = "" ,
            MAX_DUMP_COUNT = "", 
            MAX_FILE_AGE = "" ,
            USAGE_METERING = "" ,
            STAT_CONFIG = "" ;
    
    private String logDir = null ;
    /**
     * A new LogConfig starts at VERBOSE until a level is set.
     */
    private Level logLevel = Level.VERBOSE ;
    private int maxLogFileSize = 10;
    private String licenseInfo = null ;
    private int maxLogFileCount = -1;
    private int maxErrReportFileCount = 10 ;
    private int maxLogFileAge = 90 ;  // age limit on log files, in days
    private boolean usageMeteringEnabled = false ;

    private StatConfig statConfig = null;

    public String getLogDir()
    {
        return logDir ;
    }

    /**
     * Joins logDir, host and a fixed sub-directory name, adding a separator after logDir if
     * missing. For logDir /var/logs and host h1, the result starts with /var/logs/h1/. logDir must
     * be set first, since a null value throws NullPointerException at endsWith.
     */
    public String getErrorReportsDirOnMachine( String host )
    {
        String dir = this.logDir ;
        if ( !dir.endsWith( File.separator ) )
            dir += File.separator ;

        return dir + host + File.separator + keyNames[12] ;
    }

    /**
     * Stores the directory with a trailing separator, so /var/logs becomes /var/logs/ and a
     * repeated call leaves it unchanged. A null argument is stored and then throws
     * NullPointerException at endsWith.
     */
    public void setLogDir(String logDir)
    {
        this.logDir = logDir ;
        if ( !this.logDir.endsWith( File.separator ) )
            this.logDir += File.separator ;
    }

    /**
     * Returns true only for a non-empty absolute path that either is created here, with any
     * missing parents, or already exists as a writable directory. Relative paths are rejected
     * before touching the disk, and an existing plain file fails; note that validating a missing
     * path creates it.
     */
    public static boolean isValidLogDir( String newPath )
    {
        boolean bValidPath = false ;

        if ( newPath == null || newPath.isEmpty() )
            return bValidPath ;

        File f = new File( newPath ) ;
        // is the path fully resolved
        if ( !f.isAbsolute() )
            return bValidPath ;

        // if log directory does not exist, create it
        if ( !f.exists() )
        {
            bValidPath = f.mkdirs() ;
        }
        else 
        {
            // is it a directory and can we write to it
            if ( f.isDirectory() && FileUtil.canWrite(f.getAbsolutePath()) )
                bValidPath = true ;
        }

        return bValidPath ;
    }
    
    public Level getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(Level logLevel)
    {
        this.logLevel = logLevel;
    }

    public int getMaxLogFileSize()
    {
        return maxLogFileSize ;
    }
    
    public void setMaxLogFileSize( int newSize )
    {
        maxLogFileSize = newSize ;
    }
    
    public int getMaxLogFileCount()
    {
        return maxLogFileCount ;
    }
    
    public void setMaxLogFileCount( int newMax )
    {
        maxLogFileCount = newMax ;
    }
    
    public int getMaxErrReportFileCount()
    {
        return maxErrReportFileCount ;
    }
    
    public void setMaxErrReportFileCount( int newMax )
    {
        maxErrReportFileCount = newMax ;
    }

    public boolean isUsageMeteringEnabled()
    {
        return usageMeteringEnabled ;
    }

    public void setUsageMeteringEnabled( boolean bEnable )
    {
        this.usageMeteringEnabled = bEnable ;
    }

    /**
     * Returns the cutoff timestamp: now minus the age limit in days, or 0 when the limit is zero
     * or negative. With the default 90 days, that is now minus 7,776,000,000 ms.
     */
    public long oldestFileAgeInMillis()
    {
        if (maxLogFileAge > 0) {
            return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxLogFileAge) ;
        }
        else
            return 0L;
    }

    public int getMaxLogFileAge() { return maxLogFileAge; }

    public void setMaxLogFileAge(int maxLogFileAgeInDays)
    {
        maxLogFileAge = maxLogFileAgeInDays;
    }

    public void setLicenseInfo( String liceInfo )
    {
        this.licenseInfo = liceInfo ;
    }

    public String getLicenseInfo()
    {
        return this.licenseInfo;
    }

    public StatConfig getStatConfig()
    {
        return statConfig;
    }

    public void setStatConfig(StatConfig newStatConfig) {
        statConfig = newStatConfig;
    }

    /**
     * Returns an empty string rather than null when no StatConfig is set; setStatisticsDir
     * likewise does nothing in that case.
     */
    public String getStatisticsDir()
    {
        if (statConfig != null)
            return statConfig.getStatisticsDir();
        return "";
    }

    public void setStatisticsDir( String statDir ) 
    {
        if ( statConfig != null )
            statConfig.setStatisticsDir( statDir ) ;
    }
    
    private static final String[] keyNames = { 
        /*  0 */    "" ,
        /*  1 */    "" ,
        /*  2 */    "" ,
        /*  3 */    "" ,
        /*  4 */    "" ,
        /*  5 */    "" ,
        /*  6 */    "" ,
        
        /*  7 */    "" ,
        /*  8 */    "" ,
        /*  9 */    "" ,
        
        /* 10 */    "" ,
        /* 11 */    "" ,
        /* 12 */    "" ,
        /* 13 */    "" ,
        /* 14 */    "" ,
        
        /* 15 */    "" ,
        /* 16 */    "" ,
        /* 17 */    "" ,
        /* 18 */    "" ,
        /* 19 */    "" ,

        /* 20 */    "" ,
        /* 21 */    "" ,
        /* 22 */    "" ,
        /* 23 */    "" ,
        /* 24 */    "" ,
        
        /* 25 */    "" ,
        /* 26 */    ""
    } ;
    
    /**
     * Writes the log dir, level, error report count, age and metering flag, plus the nested
     * statistics config when present. Maximum file size, file count and licence info are left out,
     * and fromJSONString does not read them either.
     */
    @Override
    public JSONObject toJSON() 
    {
        JSONObject jo = new JSONObject() ;
        jo.put( keyNames[13] , logDir);
        jo.put( keyNames[15] , logLevel);
        
        jo.put( keyNames[14] , maxErrReportFileCount ) ;

        jo.put( keyNames[16] , maxLogFileAge);
        jo.put( keyNames[17] , usageMeteringEnabled);
        
        if ( statConfig != null )
            jo.put( keyNames[18], statConfig.toJSON());
        return jo;
    }

    /**
     * Picks the same fields as toJSON except the statistics config, with each value as a string. A
     * null log level throws NullPointerException from toString, while a null log dir is stored as
     * a null value.
     */
    public HashMap<String,String> toPropertiesHash() 
    {
        HashMap<String,String> propHash = new HashMap<String,String>() ;
        propHash.put( keyNames[22], getLogLevel().toString()) ;
        propHash.put( keyNames[23], getLogDir() ) ;
        propHash.put( keyNames[25], Integer.toString(getMaxErrReportFileCount())) ;
        propHash.put( keyNames[24], Integer.toString(getMaxLogFileAge()));
        propHash.put( keyNames[26], Boolean.toString( isUsageMeteringEnabled()) );
        return propHash ;
    }

    /**
     * Builds a config with default fields and a default StatConfig for statHomeDir. If setLogDir
     * throws, for example on a null location, the exception is swallowed and logDir stays null.
     */
    public static LogConfig defaultLogConfig( String logHomeLocationString, String statHomeDir )
    {
        LogConfig newConfig = new LogConfig();
        newConfig.setStatConfig( StatConfig.defaultStatConfig( statHomeDir ));
        try
        {
            newConfig.setLogDir( logHomeLocationString ) ;
        }
        catch ( Exception e )
        {
            ;
        }

        return newConfig ;
    }

    /**
     * The log directory is always read and normalized through setLogDir. Each other setting is
     * applied only when its presence check succeeds; otherwise it keeps the constructor default.
     * Every lookup uses entries of keyNames, not the public key constants.
     */
    public static LogConfig fromJSONString( String jsonLogConfig )
    {
        Args.checkForNull( keyNames[2], jsonLogConfig );

        JSONObject jsonObject = new JSONObject( jsonLogConfig );
        LogConfig logConfig = new LogConfig();
        logConfig.setLogDir(jsonObject.getString( keyNames[6] ));
        if (jsonObject.has(keyNames[9])) {
            String tmpLevel = jsonObject.getString(keyNames[1]);
            logConfig.setLogLevel(Level.valueOf(tmpLevel));
        }
        if (jsonObject.has(keyNames[3])) {
            int maxRpt = jsonObject.getInt( keyNames[11] ) ;
            logConfig.setMaxErrReportFileCount( maxRpt ) ;
        }
        if (jsonObject.has(keyNames[0])) {
            logConfig.setMaxLogFileAge(jsonObject.getInt( keyNames[4]));
        }
        if (jsonObject.has(keyNames[7])) {
            logConfig.setUsageMeteringEnabled(jsonObject.getBoolean( keyNames[5]));
        }
        if (jsonObject.has(keyNames[8])) {
            JSONObject jsonStatLogConfig = jsonObject.getJSONObject( keyNames[10]);
            logConfig.setStatConfig(StatConfig.fromJSONObject(jsonStatLogConfig));
        }
        
        return logConfig;
    }

    /**
     * Reports only the log dir, level and age; the dir is closed by a single quote and the whole
     * string by a closing bracket.
     */
    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer( keyNames[20] );
        sb.append( logDir ).append( '\'' );
        sb.append( keyNames[21] ).append( logLevel );
        sb.append( keyNames[19] ) ;
        sb.append( maxLogFileAge ) ;
        sb.append( ']' ) ;
        return sb.toString();
    }
}
