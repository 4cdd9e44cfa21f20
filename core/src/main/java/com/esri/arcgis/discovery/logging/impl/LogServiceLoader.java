/*
 * Manages the LogService MBean on the platform MBean server. createLogService builds it,
 * configures it when a config is given, and registers it under LogService's class name plus
 * objectNameSuffixes[0]. destroyLogService stops the service found for etcDir, then unregisters
 * the name built with objectNameSuffixes[1].
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class LogServiceLoader {
   private static final String[] objectNameSuffixes = { decode(""), decode("") };

	/**
	 * Create the log service MBean, configure it when a config is given,
	 * and register it with the platform MBean server.
	 * 
	 * @throws Exception
	 */
	public static void createLogService(LogConfig logConfig, String logConfigFilePath, String defaultLogHomeDir, String defaultStatsDir, String hostname, LogServiceType type) throws Exception {
		// create MBean
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

		LogService mbean = new LogService(logConfigFilePath, defaultLogHomeDir, defaultStatsDir, hostname, type);
		if (logConfig != null) {
			mbean.configure(logConfig);
		}
		ObjectName objectName = new ObjectName(LogService.class.getName()+objectNameSuffixes[0]);
		// The name is the same on every call, so a second createLogService without an unregister
		// in between makes registerMBean throw.
		mBeanServer.registerMBean(mbean, objectName);
	}
	
	public static void destroyLogService(String etcDir) throws Exception {
	    MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
	    ObjectName objectName = new ObjectName(LogService.class.getName() + objectNameSuffixes[1]);
	      
	    LogServiceMXBean service = LogService.getLogServiceMXBean(etcDir);
	    if (service != null) {
	       // The stop comes before unregistering; when the lookup returns null the stop is
	       // skipped, but unregisterMBean still runs and throws if nothing is registered under the
	       // name.
	       service.stop();
	    }
	    mBeanServer.unregisterMBean(objectName);
	}

	// XOR-decodes an obfuscated string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 88;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
