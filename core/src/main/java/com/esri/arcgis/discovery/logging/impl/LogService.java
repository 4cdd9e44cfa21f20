/*
 * Runs a JMX-exposed logging service for a server or portal process. It reads a JSON log
 * configuration from a locked file, writing a default one when the file is absent, and points a
 * java.util.logging Logger at a rotating file under a per-machine log directory. It also writes a
 * separate header file describing the JVM, license and statistics settings. configure persists a
 * new configuration, then either reruns initialize or only adjusts the level, and broadcasts an
 * attribute-change notification. For the server type, statistics given to addStatistics accumulate
 * in memory; StatsFlushTask writes them to a StatisticsStore at each sampling boundary and
 * HistoryCleanupTask prunes old history daily, each rescheduling itself on its own Timer.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.Version;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.filesystem.LockUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.IntervalTracker;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatisticsAccumulator;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.portal.util.ProcessUtil;

import static com.esri.arcgis.discovery.logging.Logger.INTERNAL_DEBUG_INFO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

public class LogService extends NotificationBroadcasterSupport implements LogServiceMXBean {

    public static final String NOTIFY_STOP = "";
    /**
     * addFileHandler multiplies the configured size in MB by this in int arithmetic, e.g. 10 MB
     * gives 10485760 bytes; sizes above 2047 MB no longer fit in an int.
     */
    private static final int BYTES_PER_MB = 1048576; // 1024 * 1024
    public static final String LOG_CONFIG_FILE = "";

    /**
     * Fixed-position table of messages, property names, formats and file names read throughout the
     * class. It is filled once by the static block before any instance exists.
     */
    private static final String[] decodedStrings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        // Sized to the 53 encoded entries. getNotificationInfo reads index 52, so both lists must
        // keep the same length; a shorter encoded list would leave trailing slots null.
        String[] strings = new String[53];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index], 40, 95, 42, 64, 53);
        }
        decodedStrings = strings;
    }

    /**
     * Null means unresolved: initialize then substitutes the local fully qualified host name. log
     * stamps this on every message, and the log paths include it.
     */
    private String machineName = null;
    /**
     * Replaced by initialize and configure. log and the path builders dereference it, so it must
     * be set before any logging happens.
     */
    private LogConfig config = null;
    private Logger logger = null;
    /**
     * startupTime and startupTimestamp are set only on the first initialize and reused on every
     * later one. This keeps the log file name stable across reconfiguration.
     */
    private long startupTime = -1;
    private String startupTimestamp = null;
    private String infoFilePath = null;
    /**
     * Post-incremented for each notification sent, giving listeners a rising sequence.
     */
    private int notificationSequence = 0;
    /**
     * Static, so every client helper in the JVM shares one connector. connectToJmx creates it
     * lazily and stop clears it.
     */
    private static JMXConnector jmxConnector = null; 
    
    // Statistics
    private boolean statsEnabled = false;
    /**
     * Holds the next sampling boundary in milliseconds. scheduleStatsFlush, StatsFlushTask and
     * flushStatistics all read it, and only StatsFlushTask advances it.
     */
    private IntervalTracker intervalTracker = new IntervalTracker();
    private StatisticsStore statisticsStore = null;
    /**
     * Each timer is cancelled and replaced, never reused, when statistics are reconfigured.
     */
    private Timer statsTimer = null;
    private Timer historyTimer = null;
    private StatisticsAccumulator statsAccumulator = new StatisticsAccumulator();
    
    private String configFilePath = null;
    private String defaultLogDir = null;
    private String defaultStatsDir = null;

    private LogServiceType serviceType = null;

    // Reverses the XOR encoding applied to the string constants, cycling through five key values
    private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key is picked by position modulo 5. For example, the character at index 7 uses
            // key2, because 7 % 5 = 2. XOR with the same key is its own inverse, so the same five
            // keys both encode and decode.
            switch (index % 5) {
                case 0:
                    key = key0;
                    break;
                case 1:
                    key = key1;
                    break;
                case 2:
                    key = key2;
                    break;
                case 3:
                    key = key3;
                    break;
                default:
                    key = key4;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical instance, so equal strings share one object.
        return new String(chars).intern();
    }

    /**
     * Only the config path and default log directory are checked. A null hostname is resolved
     * later in initialize, while a null type makes the switch in initialize throw, which surfaces
     * as a RuntimeException.
     */
    public LogService(String logConfigFilePath, String defaultLogHomeDir, String defaultStatsDir, String hostname, LogServiceType type) {

        // Notifications are dispatched on a cached thread pool, so a slow listener does not block
        // the thread that sends them.
        super(Executors.newCachedThreadPool());

        // Validate args
        Args.checkForNull(decodedStrings[10], logConfigFilePath);
        Args.checkForNull(decodedStrings[9], defaultLogHomeDir);

        this.configFilePath = logConfigFilePath;
        this.defaultLogDir = defaultLogHomeDir;
        this.defaultStatsDir = defaultStatsDir;
        this.machineName = hostname;
        this.serviceType = type;

        initialize();

    }

    /**
     * The file is written before anything is compared because initialize rereads the configuration
     * from configFilePath. Without the write, a reset would reload the old settings.
     */
    @Override
    public void configure(LogConfig newConfig) {
        try {
            LogConfig oldConfig = config;

            // Write to config file and conditionally reinitialize
            LockUtil.lockAndWriteFile(
                  newConfig.toJSON().toString(2),
                  configFilePath
            );

            // A full reinitialize is needed when the handler's directory or size limit changes. On
            // a server it is also needed when the error-report count or statistics change, or when
            // machineName is not the local host. For example, changing only the level from INFO to
            // FINE on the local host skips the reset and just calls setLevel.
            boolean reset;
            if (!oldConfig.getLogDir().equalsIgnoreCase(newConfig.getLogDir())) {
                reset = true;
            } else if (oldConfig.getMaxLogFileSize() != newConfig.getMaxLogFileSize()) {
                reset = true;
            } else if (serviceType == LogServiceType.SERVER) {
                // Reinitialize unless running on the local machine with unchanged report count and statistics
                reset = oldConfig.getMaxErrReportFileCount() != newConfig.getMaxErrReportFileCount()
                        || !machineName.equalsIgnoreCase(IPUtil.getFQLocalHost())
                        || statConfigChanged(newConfig, oldConfig);
            } else {
                reset = false;
            }

            if (reset) {
                // initialize reopens the file handler, reapplies level and statistics timers, and
                // rewrites the header.
                initialize();
            } else if (oldConfig.getLogLevel() != newConfig.getLogLevel()) {
                // Only change log level if level has changed
                logger.setLevel(toJavaLevel(newConfig.getLogLevel())); 
                this.config = newConfig;
            } else if (oldConfig.getMaxLogFileAge() != newConfig.getMaxLogFileAge()) {
                // Update maxAge
                this.config = newConfig;
            } else if (serviceType == LogServiceType.SERVER) {
                if (oldConfig.isUsageMeteringEnabled() != newConfig.isUsageMeteringEnabled()) {
                    this.config = newConfig;
                }
            }
            // Keep the new config also when none of the checked values changed
            this.config = newConfig;

            // If the license info just appeared, then rewrite the header
            if (oldConfig.getLicenseInfo() == null && newConfig != null) {
                if (newConfig.getLicenseInfo() != null) {
                    writeLogHeader();
                }
            }

            // Notify that the service config was changed
            sendNotification(new AttributeChangeNotification(
                    this,
                    notificationSequence++,
                    System.currentTimeMillis(),
                    decodedStrings[1],
                    decodedStrings[2],
                    decodedStrings[3],
                    oldConfig,
                    config
            ));
        } catch (Exception e) {
            // Every failure is rethrown unchecked. If the file write succeeded first, the file
            // already holds the new configuration even though the in-memory state may not.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns true only when the new configuration has statistics settings and the old one has
     * none or an unequal one. Removing statistics settings (a null new value) counts as unchanged.
     */
    private boolean statConfigChanged(LogConfig newConfig, LogConfig oldConfig) {

        if (newConfig.getStatConfig() != null) {
            
            StatConfig oldStatConfig = oldConfig.getStatConfig();
            
            if (oldStatConfig == null) {
                return true;
            }
            
            if (!newConfig.getStatConfig().equals(oldStatConfig)) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public LogConfig getConfiguration() {
        return config;
    }

    @Override
    public long getStartupTime() {
        return startupTime;
    }

    /**
     * The machine name is set and the record built only for loggable messages. For example, with
     * the config at INFO, a DEBUG message maps to FINEST, is dropped, and INFO is returned, so the
     * caller can filter further messages itself.
     */
    @Override
    public Level log(LogMessage logMsg) {

        // Convert to Java Utils Level
        Level agsLevel = logMsg.getLevel();
        java.util.logging.Level javaLevel = toJavaLevel(agsLevel);

        // Only log if the message level is loggable at the logger's level
        if (logger.isLoggable(javaLevel)) {
            logMsg.setMachine(machineName);
            LogRecord record = new LogRecord(javaLevel,  logMsg.toString());
            logger.log(record);
        }

        // Return the configured log level back to caller
        return config.getLogLevel();
    }

    /**
     * Listeners are notified before handlers close and timers stop. If the ObjectName cannot be
     * built, the bean itself serves as the notification source.
     */
    @Override
    public void stop() {
        // Notify registered listeners that the service is stopping
        Object mbeanName = null;
        try {
            mbeanName = mbeanName();
        }
        catch (MalformedObjectNameException e) {
            mbeanName = this;
        }
        sendNotification(new Notification(
                decodedStrings[0],
                mbeanName,
                notificationSequence++
        ));

        removeHandlers();
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        if (historyTimer != null) {
            historyTimer.cancel();
        }
        // Clearing the shared connector makes the next client helper call open a fresh connection.
        jmxConnector = null;
    }

    /**
     * Reopens the same startup-stamped path with append off, which deletes matching log files
     * first, so logging continues into an empty log. For a type other than SERVER or PORTAL, no
     * handler is added back.
     */
    @Override
    public void resetCurrentLog() throws Exception {
        removeHandlers();
        switch (serviceType) {
            case SERVER:
                addFileHandler(buildServerLogPath(startupTimestamp), false);
                break;
            case PORTAL:
                addFileHandler(buildPortalLogPath(startupTimestamp), false);
                break;
            default:
                break;
        }
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {

        // Declares the single notification type this bean advertises, described as an
        // AttributeChangeNotification.
        String[] types = new String[] { decodedStrings[51] };

        String name = AttributeChangeNotification.class.getName();

        String description = decodedStrings[52];

        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);

        return new MBeanNotificationInfo[] {
                info
        };
    }

    /**
     * Holds the instance lock for the whole batch. flushStatistics takes the same lock, so a flush
     * sees either none or all of one list.
     */
    @Override
    public synchronized void addStatistics(List<ServiceStatistics> statistics) {
        for (ServiceStatistics s: statistics) {
            addStats(s);
        }
    }

    public void addStats(ServiceStatistics sStats) {
        // Record the statistics
        statsAccumulator.addStats(sStats);
    }

    public static LogServiceMXBean getLogServiceMXBean(String etcDir) {
        return getLogServiceMXBean(null, etcDir);
    }
    
    /**
     * Registers the listener for both bean notifications and connection events. getStartupTime
     * then makes a real round trip to prove the proxy works. Any failure yields null, so callers
     * must check for it.
     */
    public static LogServiceMXBean getLogServiceMXBean(NotificationListener nf, String etcDir) {
        LogServiceMXBean logServiceMXBean = null;
        MBeanServerConnection mbs = null;
        try {
            mbs = connectToJmx(etcDir);

            ObjectName name = mbeanName();
            logServiceMXBean = JMX.newMXBeanProxy(mbs, name, LogServiceMXBean.class);

            if (nf != null) {
                mbs.addNotificationListener(name, nf, null, null);
                jmxConnector.addConnectionNotificationListener(nf, null, null);
            }
            // Test connection
            logServiceMXBean.getStartupTime();
        } catch (Exception e) {
            return null;
        }
        return logServiceMXBean;
    }

    /**
     * Any failure while connecting or removing is ignored.
     */
    public static void removeLogServiceListener(NotificationListener nf, String etcDir) {
        try {
            MBeanServerConnection mbs = connectToJmx(etcDir);
            ObjectName name = mbeanName();
            mbs.removeNotificationListener(name, nf);

        } catch (Exception e) {
            return;
        }
        return;

    }

    /**
     * stop and both client helpers build the same name, combining the class name with a fixed
     * suffix.
     */
    private static ObjectName mbeanName() throws MalformedObjectNameException {
        return new ObjectName(LogService.class.getName() + decodedStrings[11]);
    }

    /**
     * A failed getMBeanServerConnection is treated as a stale connector: it is replaced once and
     * retried. A second IOException propagates to the caller.
     */
    private static MBeanServerConnection connectToJmx(String serverInstallLocation) throws Exception {
        if (jmxConnector == null) {
            jmxConnector = JMXServerController.getJMXConnector(serverInstallLocation);
        }

        if (jmxConnector == null) {
            throw new Exception(CommonLogCode.JMX_CONNECTION_FAILED.message());
        }

        try {
            return jmxConnector.getMBeanServerConnection();
        } catch (IOException e) {
            jmxConnector = JMXServerController.getJMXConnector(serverInstallLocation);
            return jmxConnector.getMBeanServerConnection();
        }
    }

    /**
     * Each handler is closed as well as removed. This releases its file before a new FileHandler
     * opens the same path.
     */
    private void removeHandlers() {
        Handler[] handlers = logger.getHandlers();
        for (Handler h: handlers) {
            logger.removeHandler(h);
            h.close();
        }
    }

    @Override
    public String getStartupTimestamp() {
        return startupTimestamp;
    }

    /**
     * VERBOSE maps to FINER and DEBUG to FINEST. Any constant not listed stays at WARNING, and a
     * null level makes the switch throw.
     */
    private java.util.logging.Level toJavaLevel(Level agsLevel) {
        java.util.logging.Level level = java.util.logging.Level.WARNING;
        switch (agsLevel) {
            case SEVERE: level = java.util.logging.Level.SEVERE; break;
            case WARNING: level = java.util.logging.Level.WARNING; break;
            case INFO: level = java.util.logging.Level.INFO; break;
            case FINE: level = java.util.logging.Level.FINE; break;
            case VERBOSE: level = java.util.logging.Level.FINER; break;
            case DEBUG: level = java.util.logging.Level.FINEST; break;
            case OFF: level = java.util.logging.Level.OFF; break;
        }
        return level;
    }

    /**
     * The order matters: the configuration must load before the log paths, which use its log
     * directory. The logger must exist before applyStatConfig, which logs through it. The header
     * comes last, so it reflects the final state.
     */
    private synchronized void initialize(){
        try {
            if (machineName == null) {
                machineName = IPUtil.getFQLocalHost();
            }

            // Now read in the config
            String confStr = LockUtil.lockAndReadFileAsString(configFilePath);
            // When the file is missing, a default configuration with the default log directory is
            // written back. Later reads and configure comparisons then find a file.
            if(confStr != null){
                this.config = LogConfig.fromJSONString(confStr);
            } else{
                this.config = new LogConfig();
                config.setLogDir(defaultLogDir);
                String jsonConfig = config.toJSON().toString(2);
                LockUtil.lockAndWriteFile(jsonConfig, configFilePath);
            }
            // Only set the startup time on the first initialization
            if (startupTimestamp == null) {
                startupTime = System.currentTimeMillis();
                SimpleDateFormat df = new SimpleDateFormat(decodedStrings[6]);
                startupTimestamp = df.format(new Date());
            }

            // Initialize logger
            String logFilePath = "";
            switch (serviceType) {
                case SERVER:
                    logger = Logger.getLogger(decodedStrings[4]);
                    logFilePath = buildServerLogPath(startupTimestamp);
                    break;
                case PORTAL:
                    logger = Logger.getLogger(decodedStrings[5]);
                    logFilePath = buildPortalLogPath(startupTimestamp);
                    break;
                default:
                    break;
            }
            // For an unhandled service type the logger stays unset, so this call fails on the
            // first initialize.
            removeHandlers();
            // Without parent handlers, records go only to this service's file and not to the root
            // console handler.
            logger.setUseParentHandlers(false);
            java.util.logging.Level currentLevel = toJavaLevel(config.getLogLevel());
            logger.setLevel(currentLevel);

            // Append mode keeps earlier content when initialize runs again for the same startup
            // timestamp.
            addFileHandler(logFilePath, true);

            // Configure statistics
            if (serviceType == LogServiceType.SERVER) {
                applyStatConfig(config.getStatConfig());
            }

            // Write out the log info header
            writeLogHeader();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null statistics config falls back to the defaults in defaultStatsDir. The sampling
     * interval is treated as minutes.
     */
    private void applyStatConfig(StatConfig statConfig) throws Exception {

        if (statConfig == null) { 
            statConfig = StatConfig.defaultStatConfig(defaultStatsDir);
        }
        
        // General stats configuration
        statsEnabled = statConfig.getStatsEnabled();
        intervalTracker.setInterval(statConfig.getSamplingInterval(), TimeUnit.MINUTES);
        
        // Create stats database lazily 
        if (statisticsStore == null) {
            statisticsStore = new StatisticsStore(statConfig.getStatisticsDir() + File.separator + decodedStrings[12]);
        }
        // When the statistics directory changes, pending statistics are flushed into the old store
        // before it is replaced, so they are not written to the new location.
        if (statConfig.getStatisticsDir() != null && !(statConfig.getStatisticsDir() + File.separator + decodedStrings[13]).equals(statisticsStore.getPath())) {
            flushStatistics();
            statisticsStore = new StatisticsStore(statConfig.getStatisticsDir() + File.separator + decodedStrings[15]);
        }
        {
            LogMessage logMsg = new LogMessage();
            logMsg.setMessage(decodedStrings[14]);
            logMsg.setLevel(Level.DEBUG);
            logMsg.setCode(INTERNAL_DEBUG_INFO);
            log(logMsg);
        }

        // The flush chain is scheduled even when statistics are disabled. Only history cleanup
        // depends on statsEnabled.
        scheduleStatsFlush();
        if (statsEnabled) {
            scheduleHistoryCleanup(statConfig);
        } else if (historyTimer != null) {
            historyTimer.cancel();
            historyTimer = null;
        }
    }

    /**
     * The ArrayList copy gives the writer its own list, since the accumulator is reset right
     * afterwards. Entries are stamped with the upcoming interval time.
     */
    public synchronized void flushStatistics() {
        if (statisticsStore != null) {
            statisticsStore.getWriter().write(intervalTracker.getNextIntervalTime(), new ArrayList<>(statsAccumulator.getStatistics()));
            statsAccumulator.resetStatistics();
        }
    }

    /**
     * With a positive maxHistory, the first cleanup runs two minutes from now, and each run
     * reschedules the next. Zero or a negative value schedules nothing.
     */
    private void scheduleHistoryCleanup(StatConfig statConfig) {

        if (historyTimer != null) {
            historyTimer.cancel();
            historyTimer = null;
        }

        if (statConfig.getMaxHistory() > 0) {

            // Inform
            LogMessage logMsg = new LogMessage();
            logMsg.setMessage(decodedStrings[16] + statConfig.getMaxHistory() + decodedStrings[18]);
            logMsg.setLevel(Level.DEBUG);
            logMsg.setCode(INTERNAL_DEBUG_INFO);
            log(logMsg);

            historyTimer = new Timer(decodedStrings[17]);

            Calendar runAt = Calendar.getInstance();

            runAt.add(Calendar.MINUTE, 2);

            historyTimer.schedule(new HistoryCleanupTask(statConfig.getMaxHistory()), runAt.getTime());
        }
        else {
            // Inform user that the history cleanup task is not scheduled
            LogMessage logMsg = new LogMessage();
            logMsg.setMessage(decodedStrings[19]);
            logMsg.setLevel(Level.DEBUG);
            logMsg.setCode(INTERNAL_DEBUG_INFO);
            log(logMsg);
        }
    }

    /**
     * The first flush fires at the next interval boundary. Every later one is scheduled by
     * StatsFlushTask on this same timer, so cancelling statsTimer ends the chain.
     */
    private void scheduleStatsFlush() {

        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }

        Calendar runAt = Calendar.getInstance();
        runAt.setTimeInMillis(intervalTracker.getNextIntervalTime());

        // Inform user of flush schedule
        LogMessage logMsg = new LogMessage();
        logMsg.setMessage(decodedStrings[21] + intervalTracker.getNextIntervalTime());
        logMsg.setLevel(Level.DEBUG);
        logMsg.setCode(INTERNAL_DEBUG_INFO);
        log(logMsg);

        statsTimer = new Timer(decodedStrings[20]);
        statsTimer.schedule(new StatsFlushTask(), runAt.getTime());
    }

    private String buildServerLogPath(String timestamp) {
        // The log directory and machine name are joined without a separator, so the configured
        // directory must end with one. For example, "/logs/" and "host1" give "/logs/host1/" plus
        // the subdirectory.
        String dir = config.getLogDir() + machineName + File.separator + decodedStrings[8];
        new File(dir).mkdirs();
        // The file name is filled from the startup timestamp, this process's id, and 0.
        String fileName = String.format(decodedStrings[7], timestamp, ProcessUtil.getProcessID(), 0);
        return dir + File.separator + fileName;
    }

    private String buildPortalLogPath(String timestamp) {
        // Mirrors buildServerLogPath with the portal's own subdirectory and file-name format.
        String dir = config.getLogDir() + machineName + File.separator + decodedStrings[50];
        new File(dir).mkdirs();
        String fileName = String.format(decodedStrings[49], timestamp, ProcessUtil.getProcessID(), 0);
        return dir + File.separator + fileName;
    }

    /**
     * Rotates over up to 1000 files of the configured size each. For example, a 5 MB setting
     * allows 5242880 bytes per file.
     */
    private void addFileHandler(String logFilePath, boolean appendToFile) throws IOException, UnsupportedEncodingException {

        // Rotate across up to 1000 files of the configured size
        int rotations = 1000;
        int maxBytes = config.getMaxLogFileSize() * BYTES_PER_MB;

        // Remove existing log files matching this log's name pattern
        if (!appendToFile) {
            // Splits the path at its last separator into a directory and a name pattern with a
            // fixed marker removed. Every file in that directory matching the pattern is deleted
            // before a fresh log starts.
            int pos = logFilePath.lastIndexOf(File.separator);
            File logDir = new File(logFilePath.substring(0, pos));
            String pattern = logFilePath.substring(pos + 1).replace(decodedStrings[22], "");
            for (File f: FileUtil.findFiles(logDir, pattern)) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }

        FileHandler fh = new FileHandler(logFilePath, maxBytes, rotations, appendToFile);
        fh.setFormatter(new AGSFormatter());
        fh.setEncoding(decodedStrings[23]);
        logger.addHandler(fh);
    }

    /**
     * Recreates the header file in the machine's log directory on each call. The content depends
     * on the service type, and IOExceptions are swallowed so a header failure never stops
     * initialization. The writer is always closed in finally.
     */
    private void writeLogHeader() {

        FileWriter fWriter = null;
        try{
            infoFilePath = config.getLogDir() + this.machineName + File.separator + decodedStrings[35];
            File infoFile = new File(infoFilePath);
            if (infoFile.exists()) {
                infoFile.delete();
            }
            fWriter = new FileWriter(infoFile);
            switch (serviceType) {
                case SERVER:
                    fWriter.write(decodedStrings[24]);
                    fWriter.write(decodedStrings[36] + (new Date(startupTime)).toString() + "\n");
                    fWriter.write(String.format(decodedStrings[44], decodedStrings[39], Version.BUILD));
                    break;
                case PORTAL:
                    fWriter.write(decodedStrings[34]);
                    fWriter.write(decodedStrings[29] + (new Date(startupTime)).toString() + "\n");
                    break;
                default:
                    break;
            }

            // JVM info
            fWriter.write(String.format(decodedStrings[26], System.getProperty(decodedStrings[37]), System.getProperty(decodedStrings[28]), System.getProperty(decodedStrings[48])));
            fWriter.write(decodedStrings[32] + Runtime.getRuntime().availableProcessors() + "\n");
            fWriter.write(decodedStrings[45] + Runtime.getRuntime().maxMemory() + "\n");

            // license info
            if(config.getLicenseInfo() != null){
                fWriter.write(decodedStrings[38]);
                // A license without the product object still writes the section heading, but no
                // product line.
                JSONObject json = new JSONObject(config.getLicenseInfo());
                JSONObject product = json.optJSONObject(decodedStrings[27]);

                if(product!= null){
                    String level = product.optString(decodedStrings[30]);
                    String version = product.optString(decodedStrings[40]);
                    String expiry = product.optString(decodedStrings[42]);
                    fWriter.write(String.format(decodedStrings[43], level, version, expiry));
                }
            }

            // Only servers record their statistics settings; a missing config writes a fixed line
            // instead.
            if (serviceType == LogServiceType.SERVER) {
                // Stats configuration
                if (config.getStatConfig() != null) {
                    fWriter.write(decodedStrings[25]);
                    StatConfig statConfig = config.getStatConfig();
                    fWriter.write(decodedStrings[41] + statConfig.getStatsEnabled() + "\n");
                    fWriter.write(decodedStrings[46] + statConfig.getSamplingInterval() + "\n");
                    fWriter.write(decodedStrings[31] + statConfig.getMaxHistory()  + "\n");
                }
                else {
                    fWriter.write(decodedStrings[47]);
                }
            }

            fWriter.write(decodedStrings[33]);

        }catch(IOException e){
        }finally{
            if (fWriter != null) {
                try {
                    fWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The task is an inner class, so it logs through the outer service and reschedules on the
     * outer historyTimer.
     */
    private class HistoryCleanupTask extends TimerTask {

        private int maxHistory;
        private static final String[] messageStrings;

        static {
            String[] encoded = { "", "", "" };
            String[] strings = new String[3];
            for (int index = 0; index < encoded.length; index++) {
                strings[index] = decode(encoded[index], 13, 63, 42, 67, 6);
            }
            messageStrings = strings;
        }

        public HistoryCleanupTask(int maxHistory) {
            this.maxHistory = maxHistory;
        }

        @Override
        public void run() {
           // A failed cleanup is logged at DEBUG and does not prevent the next run from being
           // scheduled.
           try {

                LogMessage logMsg = new LogMessage();
                logMsg.setMessage(messageStrings[1]);
                logMsg.setLevel(Level.DEBUG);
                logMsg.setCode(INTERNAL_DEBUG_INFO);
                log(logMsg);

                // Run
               statisticsStore.getCompactorFor(IPUtil.getFQLocalHost()).deleteOlderThan(maxHistory);
            } catch (Exception e) {

                LogMessage logMsg = new LogMessage();
                logMsg.setMessage(messageStrings[0] + e.getMessage());
                logMsg.setLevel(Level.DEBUG);
                logMsg.setCode(INTERNAL_DEBUG_INFO);
                log(logMsg);

            }

            // Reschedule for tomorrow
            Calendar runAt = nextRunTime();

            // Inform user of the next cleanup
            LogMessage logMsg = new LogMessage();
            logMsg.setMessage(messageStrings[2] + new SimpleDateFormat().format(runAt.getTime()));
            logMsg.setLevel(Level.DEBUG);
            logMsg.setCode(INTERNAL_DEBUG_INFO);
            log(logMsg);

            // Each run schedules a fresh task instance, because a TimerTask can be scheduled only
            // once.
            historyTimer.schedule(new HistoryCleanupTask(maxHistory), runAt.getTime());
        }
        /**
         * Takes today's date at 00:05 and adds a day, keeping the current seconds. For example, a
         * run at 14:30 on the 3rd yields 00:05 on the 4th.
         */
        private Calendar nextRunTime() {
            Calendar runAt = Calendar.getInstance();
            runAt.set(Calendar.HOUR_OF_DAY, 0);
            runAt.set(Calendar.MINUTE, 5);
            runAt.add(Calendar.DAY_OF_MONTH, 1);
            return runAt;
        }
    }

    /**
     * Like HistoryCleanupTask, each run flushes, then advances the interval and schedules its
     * successor on the outer statsTimer.
     */
    private class StatsFlushTask extends TimerTask {

        private static final String[] messageStrings;

        static {
            String[] encoded = { "", "", "" };
            String[] strings = new String[3];
            for (int index = 0; index < encoded.length; index++) {
                strings[index] = decode(encoded[index], 29, 119, 118, 103, 88);
            }
            messageStrings = strings;
        }

        @Override
        public void run() {
            // Run stats flush
            try {
                // Wait until the interval boundary is reached
                while (System.currentTimeMillis() < intervalTracker.getNextIntervalTime()) {
                    Thread.sleep(10);
                }
                flushStatistics();
            } catch (Exception e) {
                LogMessage logMsg = new LogMessage();
                logMsg.setMessage(messageStrings[0] + e.getMessage());
                logMsg.setLevel(Level.DEBUG);
                logMsg.setCode(INTERNAL_DEBUG_INFO);
                log(logMsg);
            }

            // Schedule following flush interval
            intervalTracker.advanceIntervalTime();

            try {

                // Inform user of flush schedule
                LogMessage logMsg = new LogMessage();
                logMsg.setMessage(messageStrings[2] + intervalTracker.getNextIntervalTime());
                logMsg.setLevel(Level.DEBUG);
                logMsg.setCode(INTERNAL_DEBUG_INFO);
                log(logMsg);

                Calendar runAt = Calendar.getInstance();
                runAt.setTimeInMillis(intervalTracker.getNextIntervalTime());
                // Throws IllegalStateException if statsTimer was cancelled meanwhile; the catch
                // below logs it at DEBUG.
                statsTimer.schedule(new StatsFlushTask(), runAt.getTime());
            } catch (Exception e) {
                LogMessage logMsg = new LogMessage();
                logMsg.setMessage(messageStrings[1] + e.getMessage());
                logMsg.setLevel(Level.DEBUG);
                logMsg.setCode(INTERNAL_DEBUG_INFO);
                log(logMsg);
            }
        }
    }
}
