/*
 * Collects log and statistics messages from callers, turns each into a LogMessage on an unbounded
 * queue, and a daemon writer thread drains that queue to a log service reached through an MXBean.
 * Level, statistics flag and configuration come from the service on connect and are refreshed by
 * JMX notifications. If the service cannot be reached, getConfig falls back to a default config
 * built from the log home directory. Ordinary messages go to the service one at a time, while STAT
 * and IMPSTAT messages are accumulated and sent in batches when the statistics interval is due or
 * a flush is forced. The fields level, statsEnabled, config and mxBean are written by caller
 * threads, the writer thread and the listener; connect is synchronized so only one connection
 * attempt runs at a time.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.IntervalTracker;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.statistics.StatisticsAccumulator;
import com.esri.arcgis.discovery.util.Args;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;

public class Logger {

    /**
     * Code given to internal debug text, stack traces and the warning about log codes whose text
     * starts with their own name.
     */
    public static final int INTERNAL_DEBUG_INFO = 9999;

    // encoded texts used by Logger, decoded once at class load
    private static final String[] STRINGS = {
        decode("", 50, 89, 1, 21, 15),
        decode("", 50, 89, 1, 21, 15),
        decode("", 50, 89, 1, 21, 15),
        decode("", 50, 89, 1, 21, 15),
        decode("", 50, 89, 1, 21, 15),
        decode("", 50, 89, 1, 21, 15),
        decode("", 50, 89, 1, 21, 15),
        decode("", 50, 89, 1, 21, 15),
        decode("", 50, 89, 1, 21, 15)
    };

    // encoded texts used by LogWriter
    private static final String[] WRITER_STRINGS = {
        decode("", 59, 73, 123, 23, 12),
        decode("", 59, 73, 123, 23, 12)
    };

    // encoded texts used by JmxListener
    private static final String[] LISTENER_STRINGS = {
        decode("", 53, 108, 101, 62, 101),
        decode("", 53, 108, 101, 62, 101),
        decode("", 53, 108, 101, 62, 101)
    };

    private String appName;

    private String processId = null;
    private String threadId = null;
    
    private LogServiceMXBean mxBean = null;

    /**
     * Starts at DEBUG, so isLoggable measures against DEBUG until connect, a notification or the
     * default config replaces it.
     */
    private Level level = Level.DEBUG;
    private JmxListener listener = new JmxListener();
    private LogConfig config = null;

    /**
     * Callers only add and the writer thread is the only consumer, so logging calls never wait for
     * delivery.
     */
    private BlockingQueue<LogMessage> messageQueue = new LinkedBlockingQueue<LogMessage>();
    private LogWriter writer = new LogWriter();
    
    /**
     * Volatile so the writer loop sees the flag that finalize sets on another thread.
     */
    private volatile boolean shutdown = false;

    private String sysProperty = System.getProperty(STRINGS[2]);

    /**
     * Gates STAT messages twice: once in isLoggable when they are queued and again in dispatch
     * when they are written.
     */
    private boolean statsEnabled = true;
    
    private String logHomeDir = null;
    private String etcDir = null;
    private String statsDir = null;

    /**
     * statsDir is not null-checked and may be passed on as null to the default config; the writer
     * thread starts before initProcessInfo, but only callers enqueue, and processId is set before
     * the constructor returns.
     */
    protected Logger(String appName, String logHomeDir, String etcDir, String statsDir) {
        Args.checkForNull(STRINGS[3], appName);
        Args.checkForNull(STRINGS[4], logHomeDir);
        Args.checkForNull(STRINGS[1], etcDir);
        
        this.logHomeDir = logHomeDir;
        this.statsDir = statsDir;

        this.appName = appName;
        this.etcDir = etcDir;
        writer.setDaemon(true);
        writer.start();
        initProcessInfo();
    }

    // XORs each character with the five key values in turn
    private static String decode(String text, int k0, int k1, int k2, int k3, int k4) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key follows the position modulo 5, so indexes 0, 5 and 10 use k0 and index 7
            // uses k2.
            switch (i % 5) {
                case 0:
                    key = k0;
                    break;
                case 1:
                    key = k1;
                    break;
                case 2:
                    key = k2;
                    break;
                case 3:
                    key = k3;
                    break;
                default:
                    key = k4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    public LogConfig getConfig() {
        // Connects lazily; when that fails, a default config is built and its level adopted with
        // statistics forced on. Because mxBean stays null, every later call retries connect and
        // rebuilds the default on failure.
        if (mxBean == null || config == null) {
            // not connected yet, try to connect to the log service
            try {
                connect();
            } catch (Exception e) {
                if (logHomeDir == null) {
                    return null;
                } else {
                    config = LogConfig.defaultLogConfig(logHomeDir, statsDir);
                    level = config.getLogLevel();
                    statsEnabled = true;
                }
            }
        }
        return config;
    }

    public Level getLevel() {
        // If connecting fails, the level is read from getConfig, which makes its own connection
        // attempt before falling back.
        if (mxBean == null || level == null) {
            // not connected yet, try to connect to the log service
            try {
                connect();
            } catch (Exception e) {
                // error getting level from server, get from config
                level = getConfig().getLogLevel();
            }
        }
        return level;
    }

    public boolean isLoggable(Level level) {
        // IMPSTAT passes always and STAT follows the statistics flag; any other level passes when
        // the current level compares greater than or equal to it.
        if (level == Level.IMPSTAT) { // statistics should always be logged
            return true;
        }
        if (level == Level.STAT) {
            return statsEnabled;
        }
        return this.level.compareTo(level) >= 0;
    }

    // queued as an implicit statistic
    public void stat(StatLogCode code, String information) {
        // Elapsed 0 means no elapsed value, since enqueue records only positive values.
        stat(code, information, 0);
    }

    public void stat(StatLogCode code, String information, double elapsed) {
        // The caller's information becomes the message source, because enqueue takes the source of
        // statistic levels from info; method and user stay empty.
        enqueue(Level.IMPSTAT, code.value(), null, null, elapsed, code.message(), information);
    }

    public void log(Level level, LogCode code, Throwable throwable) {
        // The throwable's localized message is logged as the only message part; the stack trace
        // follows as a separate DEBUG message and is dropped unless DEBUG is loggable.
        log(level, code, new String[] { throwable.getLocalizedMessage() });
        logThrowable(throwable);
    }

    public void log(Level level, LogCode code, String... message) {
        log(level, code, null, null, 0, message);
    }

    public void log(Level level, LogCode code, double elapsed, String... message) {
        log(level, code, null, null, elapsed, message);
    }

    public void log(Level level, LogCode code, String user, double elapsed, String... message) {
        log(level, code, null, user, elapsed, message);
    }

    public void log(Level level, LogCode code, String method, String user, double elapsed,
            String... message) {
        Args.checkForNull(STRINGS[6], level);
        Args.checkForNull(STRINGS[5], code);
        // Filtering here avoids building the text; enqueue checks the level again.
        if (!isLoggable(level)) {
            return;
        }
        int value = code.value();
        String codeText = code.message();
        // Queues a WARNING before the message itself when the code's text begins with the code's
        // own name, except for code value 9000.
        if (codeText.startsWith(code.toString()) && value != 9000) {
            enqueueWithAppName(Level.WARNING, INTERNAL_DEBUG_INFO, null, null, -1, STRINGS[8] + code.toString() + STRINGS[7]);
        }
        // Each part is appended after a space, so code text "Started" with parts "a" and "b" gives
        // "Started a b"; a null part appears as "null".
        StringBuilder sb = new StringBuilder(codeText);
        if (message != null) {
            for (String s : message) {
                sb.append(" " + s);
            }
        }
        enqueueWithAppName(level, value, method, user, elapsed, sb.toString());
    }

    public void debug(String message) {
        // Elapsed -1 leaves the elapsed field unset.
        enqueueWithAppName(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1, message);
    }

    public void debug(Throwable throwable) {
        if (isLoggable(Level.DEBUG)) {
            logThrowable(throwable);
        }
    }

    /**
     * Prints the full stack trace into a string and queues it as one DEBUG message.
     */
    private void logThrowable(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        enqueueWithAppName(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1, sw.toString());
    }

    private void enqueueWithAppName(Level level, int code, String method, String user,
            double elapsed, String text) {
        enqueue(level, code, method, user, elapsed, text, appName);
    }

    private void enqueue(Level level, int code, String method, String user, double elapsed,
            String text, String info) {
        // Filtering uses the level current at call time, so messages already queued are still
        // written after the level changes.
        if (!isLoggable(level)) {
            return;
        }
        LogMessage msg = new LogMessage();
        msg.setProcess(processId);
        // Captures the caller's thread id here, since the writer thread sends the message later.
        msg.setThread(String.valueOf(Thread.currentThread().getId()));
        // For statistics the source is the info argument, which stat() fills with the caller's
        // information text; all other levels use appName.
        if (level.equals(Level.STAT) || level.equals(Level.IMPSTAT)) {
        	msg.setSource(info);
        } else {
        	msg.setSource(appName);
        }
        msg.setLevel(level);
        msg.setCode(code);
        msg.setMessage(text == null ? "" : text);
        msg.setMethodName(method == null ? "" : method);
        msg.setUser(user == null ? "" : user);
        // Only positive values are stored, so 0 from stat and -1 from internal messages leave
        // elapsed unset.
        if (elapsed > 0) {
            msg.setElapsed(String.valueOf(elapsed));
        }
        messageQueue.add(msg);
    }

    private void initProcessInfo() {
        String nameOfRuntime = ManagementFactory.getRuntimeMXBean().getName();
        // = PID@Host
        if (nameOfRuntime != null) {
        	processId = nameOfRuntime.split("", 0)[0];
        }
        threadId = String.valueOf(Thread.currentThread().getId());
    }
    
    /**
     * Registered with the log service in connect; updates the shared configuration and connection
     * state from notifications.
     */
    private class JmxListener implements NotificationListener {

        @Override
        public void handleNotification(Notification notification, Object handback) {
            if (notification instanceof AttributeChangeNotification) {
                AttributeChangeNotification acn = (AttributeChangeNotification) notification;
                config = (LogConfig) acn.getNewValue();
                level = config.getLogLevel();
                // Statistics are switched off when the new config has no stat config, unlike
                // connect, which then keeps the previous flag.
                statsEnabled = config.getStatConfig() != null && config.getStatConfig().getStatsEnabled();
            }
            // Connection notifications return here and never reach the flush check; on the
            // matching type mxBean is cleared so the next dispatch or flush reconnects.
            if (notification instanceof JMXConnectionNotification) {
                if (notification.getType() == LISTENER_STRINGS[1]) {
                    System.out.println(LISTENER_STRINGS[2]);
                    mxBean = null;
                }
                return;
            }
            // for this notification type, pending statistics are flushed at once
            if (notification.getType().equals(LISTENER_STRINGS[0])) {
                writer.flushStatistics(true);
            }
        }

    }


    /**
     * Returns at once when already connected and throws when no service is available; callers
     * catch that. Without a stat config, statsEnabled keeps its previous value.
     */
    private synchronized void connect() {
        // already connected
        if (mxBean != null) {
            return;
        }
        mxBean = LogService.getLogServiceMXBean(listener, etcDir);

        if (mxBean == null) {
            throw new RuntimeException(STRINGS[0]);
        }
        config = mxBean.getConfiguration();
        level = config.getLogLevel();
        if(config.getStatConfig() != null) {
            statsEnabled = config.getStatConfig().getStatsEnabled();
        }
    }

    /**
     * Single consumer of the message queue, owning the statistics accumulator and the two interval
     * trackers; flushStatistics is also called by the listener with force set.
     */
    private class LogWriter extends Thread {

        private StatisticsAccumulator statistics = new StatisticsAccumulator();

        private IntervalTracker statsTracker = new IntervalTracker();
        private IntervalTracker configTracker = new IntervalTracker();
        
        public LogWriter() {
            this.setDaemon(true);
        }

        private void dispatch( LogMessage message) {
            if (message.getLevel() == Level.STAT) {
                // A STAT message queued while statistics were on is still dropped if they were
                // turned off before it is written.
                if (statsEnabled == false) {
                    return;
                }
            }
            
            if (message.getLevel() == Level.STAT || message.getLevel() == Level.IMPSTAT) {
                statistics.addEvent(message);
                // Checks after every message, so a batch goes out as soon as the statistics
                // interval is due.
                flushStatistics(false);
            } else {
                try {
                    if (mxBean == null) {
                        connect();
                    }
                    mxBean.log(message);
                    flushStatistics(false);
                } catch (Exception e) {
                    // A failed send clears mxBean so the next message reconnects; this message is
                    // printed to standard output and not queued again.
                    mxBean = null;
                    System.out.println(CommonLogCode.LOG_SVC_CONNXN_FAIL.message());
                    System.out.print("\t" + message.toString());
                }
            }
        }
        
        @Override
        public void run() {
            try
            {
                try { // this should set up the initial connection 
                    // A failed first connection is ignored and retried through the config
                    // interval.
                    connect();
                } catch(Exception e) {
                    // retried periodically below
                }
                configTracker.setInterval(1, TimeUnit.MINUTES);
                statsTracker.setInterval(5, TimeUnit.SECONDS);
                while (true) {
                    if (shutdown) {
                        return;    
                    }
                    try
                    {
                        // connect returns at once while connected, so this reconnects only after
                        // mxBean was cleared; the interval advances only on success, so a failing
                        // reconnect is retried on every loop pass.
                        if (configTracker.getNextIntervalTime() <= System.currentTimeMillis()) {
                            connect();
                            configTracker.advanceIntervalTime();
                        }
                    } catch (Exception e) // retried on the next interval
                    {
                        
                    }
                    // The one-minute timeout bounds how long shutdown and reconnects wait when no
                    // messages arrive.
                    LogMessage message = messageQueue.poll(1, TimeUnit.MINUTES);
                    if (message != null)
                    {
                        dispatch(message);
                    }
                    else
                    {
                        // An idle timeout still flushes statistics that are due.
                        flushStatistics(false);
                    }
                }
            } catch (InterruptedException e) {
                System.out.println(WRITER_STRINGS[0]);
            }
        }

        void flushStatistics(boolean force) {
            // force skips the interval check; otherwise, while the next interval time is still in
            // the future, nothing is sent.
            if (!force && statsTracker.getNextIntervalTime() > System.currentTimeMillis()) {
                // don't flush, not time yet
                return;
            }
            List currentStats = statistics.getStatistics();
            if (currentStats.isEmpty()) {
                return;
            }

            try {
                if (mxBean == null) {
                    connect();
                }
                // The accumulator is reset and the interval advanced only after a successful send,
                // so on failure the same statistics are retried on the next call.
                mxBean.addStatistics(currentStats);
                statistics.resetStatistics();
                statsTracker.advanceIntervalTime();
            } catch (Exception e) {
                System.out.print(WRITER_STRINGS[1]);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // The writer loop checks this flag on each pass, so it may run up to a poll timeout longer
        // before exiting.
        shutdown = true;
        super.finalize();
    }

}
