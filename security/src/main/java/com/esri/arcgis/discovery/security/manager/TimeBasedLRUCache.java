package com.esri.arcgis.discovery.security.manager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * This class implement a cache to hold the tokens information.
 * The clean policy for this cache is based as follow:
 * 	- Remove the eldest inserted entry when the cache size goes past MAX_ENTRIES
 * 	- check every key before get an object and compare the current time against the token expiration time, then remove the token id
 * 
 * 
 * 
 */
@SuppressWarnings("serial")
public class TimeBasedLRUCache 
{
	protected int MAX_ENTRIES = 100;  // cache size
	
	protected LruMap<String, TimeStampCache> cache = null;
	protected static final int DEFAULT_CACHE_EXPIRATION_TIME = 1000*60*10;
	
	private long expirationTime = DEFAULT_CACHE_EXPIRATION_TIME;
	
	public TimeBasedLRUCache()
	{
		cache = new LruMap<String, TimeStampCache>(MAX_ENTRIES);
	}
	
	public TimeBasedLRUCache(int MAX_ENTRIES)
	{
		super();
		this.MAX_ENTRIES = MAX_ENTRIES;
		cache = new LruMap<String, TimeStampCache>(MAX_ENTRIES);
	}
		
	/**
	 * @return the expirationTime
	 */
	public long getCacheExpirationTime()
	{
		return expirationTime;
	}

	/**
	 * Set the cache value expiration time
	 * @param CacheExpirationTime the expirationTime to set
	 */
	public void setCacheExpirationTime(long CacheExpirationTime)
	{
		this.expirationTime = CacheExpirationTime;
	}

	/**
	 * Add a new object to the cache
	 * @param key
	 * @param object
	 */
	public synchronized void add(String key, Object object)
	{
		cache.put(key, new TimeStampCache(object, System.currentTimeMillis()));
	}
	
	public synchronized void remove(String key)
	{
		cache.remove(key);
	}
	
	public synchronized void clear()
	{
		cache.clear();
	}
	
	/**
	 * Retrieves the object connected to the given key
	 * @param key the id that will allows to retrieves the related object
	 * @return return the object when it was found and hasn't expired, otherwise will remove it and return null
	 */
	public synchronized Object get(String key)
	{
		TimeStampCache timedCache = cache.get(key);
		if(timedCache == null)
			return null;
		
		if(timedCache.timestamp + expirationTime < System.currentTimeMillis())
		{
			cache.remove(key);
			return null;
		}
		
		return timedCache.getObject();
	}
	
	/**
	 * Class to hold the object when it is cached, also saves the cached object when it was added
	 * 
	 */
	protected class TimeStampCache
	{
		Object object = null;
		long timestamp;
		
		public TimeStampCache(Object object, long timestamp)
		{
			super();
			this.object = object;
			this.timestamp = timestamp;
		}
		public Object getObject()
		{
			return object;
		}
		public void setObject(Object object)
		{
			this.object = object;
		}
		public long getTimestamp()
		{
			return timestamp;
		}
		public void setTimestamp(long timestamp)
		{
			this.timestamp = timestamp;
		}
	}
	
	/**
	 * Class to hold the Map that will act as the cache
	 * @param <K>
	 * @param <V>
	 */
	@SuppressWarnings("hiding")
	private class LruMap<K,V> extends LinkedHashMap<K,V>
	{
		static final long serialVersionUID = 1L;
		private int maxEntries;

		public LruMap(int maxEntries)
		{
			super(maxEntries * 10 / 7 + 1, 0.7f, false);
			this.maxEntries = maxEntries;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
		{
			return size() > maxEntries;
		}
	}
}
