/*
 * Keeps one process-wide Logger per normalized name and hands it out through getters, each of
 * which only picks an entry of loggerNames by index and delegates to getLogger. The first call for
 * a key builds the Logger from the directories given and caches it. Later calls for that key
 * return the cached instance and ignore their directory arguments. normalizeName folds names with
 * one particular ending onto a single key, so several names can share one Logger.
 */
package com.esri.arcgis.discovery.logging;

import java.util.concurrent.ConcurrentHashMap;

public class LoggerFactory {
	
	public static final String	ADMIN_LOGGER = "Admin";
	public static final String	REST_LOGGER = "Rest";
	public static final String	SOAP_LOGGER = "Soap";
	public static final String	SERVER_LOGGER = "Server";
	public static final String	DATA_STORE_LOGGER = "Data Store";
	public static final String	FEATURE_SERVER = "FeatureServer";
    public static final String  PORTAL_LOGGER = "Portal";

	// Portal loggers
	public static final String PORTAL_ADMIN_LOGGER = "Portal Admin";
	public static final String PORTAL_SHARING_LOGGER = "Sharing";
	public static final String PORTAL_INDEXER_LOGGER = "Indexer";

    // Enterprise Admin Logger
    public static final String ENTERPRISE_ADMIN_LOGGER = "EnterpriseAdmin";
	
    /**
     * Cache keyed by normalized name; entries are added only in getLogger and never removed here,
     * so each Logger lasts for the life of the class.
     */
    private static final ConcurrentHashMap <String, Logger> loggers = new ConcurrentHashMap<String, Logger>();
    /**
     * Decoded once at class load; getters and the error message refer to entries by index
     * (getPortalLogger uses index 7), so reordering the array changes which logger each getter
     * returns.
     */
    private static final String[] loggerNames = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	public static Logger getPortalLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir){
		return getLogger(loggerNames[7], defaultLogHomeDir, etcDir, defaultStatsDir);
	}
	public static Logger getPortalAdminLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir){
		return getLogger(loggerNames[5], defaultLogHomeDir, etcDir, defaultStatsDir);
	}
	public static Logger getPortalSharingLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir){
		return getLogger(loggerNames[10], defaultLogHomeDir, etcDir, defaultStatsDir);
	}
	public static Logger getPortalIndexerLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir){
		return getLogger(loggerNames[0], defaultLogHomeDir, etcDir, defaultStatsDir);
	}
	
    public static Logger getAdminLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir){
        return getLogger(loggerNames[11], defaultLogHomeDir, etcDir, defaultStatsDir);
    }
	
    public static Logger getRestLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir){
        return getLogger(loggerNames[6], defaultLogHomeDir, etcDir, defaultStatsDir);
    }
	
	public static Logger getSoapLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir){
		return getLogger(loggerNames[3], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

	public static Logger getServerLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir){
		return getLogger(loggerNames[4], defaultLogHomeDir, etcDir, defaultStatsDir);
	}
	
    public static Logger getEnterpriseAdminLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir){
        return getLogger(loggerNames[2], defaultLogHomeDir, etcDir, defaultStatsDir);
    }

    /**
     * Synchronized on the class so two first calls for one key cannot build two Logger instances.
     * The null check on the directories runs only on a cache miss, so a cached logger is returned
     * even when both are null; defaultStatsDir is never checked.
     */
    public static synchronized Logger getLogger(String name, String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
       String key = normalizeName(name);
       if (loggers.containsKey(key) && loggers.get(key) != null) {
          Logger existing = loggers.get(key);
          if (existing != null) {
             return existing;
          }
       }
       if (defaultLogHomeDir == null || etcDir == null) {
          throw new RuntimeException(loggerNames[1]);
       }

       Logger logger = new Logger(key, defaultLogHomeDir, etcDir, defaultStatsDir);
       loggers.put(key, logger);

       return logger;
    }
	
	/**
	 * A null name throws NullPointerException from endsWith.
	 */
	private static String normalizeName(String name) {
	      if (name.endsWith(loggerNames[9])) {
	         return loggerNames[8];
	      }
	      return name;
	}

	// XOR-decodes an obfuscated string constant
	private static String decode(String encoded) {
		// Each char is XORed with a key picked by its index mod 5 (index 7 gives 7 % 5 = 2, key
		// 121), and the result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 111;
					break;
				case 1:
					key = 109;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 5;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
