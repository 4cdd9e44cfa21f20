package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent map whose entries are removed a fixed time ({@link #expirationTimeMillis}) after they
 * are put. A {@link Timer} runs a {@link PurgeTask} for each scheduled removal.
 * 
 * An optional listener is notified with each value that is removed this way.
 * 
 * Call {@link #shutdown()} to stop the Timer thread.
 *
 * @see ExpiringMap.MapElementPurgeListener
 */
public class ExpiringMap<K, V> extends ConcurrentHashMap<K, V>
{
	private static final long serialVersionUID = 1L;
	
	private static final String[] messages;
	
	static
	{
		String [] s = new String[6];
		
		s[ 0 ] = 
		"";
		s[ 1 ] = 
		"";
		s[ 2 ] = 
		"";
		s[ 3 ] = 
		"";
		s[ 4 ] = 
		"";
		s[ 5 ] = 
		""; 
		
		messages = s;
	}
	
	/**
	 * Interface used for notification of purging of a map element
	 * @param <V> the type of value
	 */
	public interface MapElementPurgeListener<V>
	{
		public void onPurge(V elem);
	}
	
	/**
	 * Timer that manages cycles and removal for {@link ExpiringMap} elements
	 */
	private Timer expiryTimer;

	/**
	 * Duration of an element in map in milliseconds
	 */
	private long expirationTimeMillis = Long.MAX_VALUE;
	
	/**
	 * Optional listener for element purging notification
	 */
	private MapElementPurgeListener<V> purgeListener = null;

	/**
	 * The pending removal of each key; putting the key again cancels it
	 */
	private final Map<K, PurgeTask> purgeTasks = new ConcurrentHashMap<K, PurgeTask>();
	
	/**
	 * Creates an ExpiringMap that delays the removal of each of its internal entries by the specified delay.
	 * @param expirationTimeInMillis the entry expiration time
	 * @param purger the optional listener. May be null.
	 */
	public ExpiringMap(long expirationTimeInMillis,
			MapElementPurgeListener<V> purger)
	{
		super();
		expiryTimer = new Timer(messages[5],true);
		configure(expirationTimeInMillis, purger);
	}

	/**
	 * Creates an ExpiringMap that delays the removal of each of its internal entries by the specified delay.
	 * @param initialCapacity the initial capacity of the map.
	 * @param expirationTimeInMillis the expiring maximum duration in milliseconds (each entry is automatically expired on this interval)
	 * @param purger listener for when a map element is to be removed
	 */
	public ExpiringMap(int initialCapacity,long expirationTimeInMillis, MapElementPurgeListener<V> purger)
	{
		super(initialCapacity);
		expiryTimer = new Timer(messages[1],true);
		configure(expirationTimeInMillis, purger);
	}

	/**
	 * Creates an ExpiringMap that delays the removal of each of its internal entries by the specified delay.
	 * @param initialCapacity the initial capacity of the map.
	 * @param loadFactor the load factor for this map.
	 * @param expirationTimeInMillis the expiring maximum duration in milliseconds (each entry is automatically expired on this interval)
	 * @param purger listener for when a map element is to be removed
	 */
	public ExpiringMap(int initialCapacity, float loadFactor, long expirationTimeInMillis, MapElementPurgeListener<V> purger)
	{
		super(initialCapacity,loadFactor);
		expiryTimer = new Timer(messages[3],true);
		configure(expirationTimeInMillis, purger);
	}

	/**
	 * Creates an ExpiringMap that delays the removal of each of its internal entries by the specified delay.
	 * @param initialCapacity the initial capacity of the map.
	 * @param loadFactor the load factor for this map.
	 * @param concurrencyLevel not used.
	 * @param expirationTimeInMillis the expiring maximum duration in milliseconds (each entry is automatically expired on this interval)
	 * @param purger listener for when a map element is to be removed
	 */
	public ExpiringMap(int initialCapacity, float loadFactor, int concurrencyLevel, long expirationTimeInMillis, MapElementPurgeListener<V> purger)
	{
		super(initialCapacity,loadFactor);
		expiryTimer = new Timer(messages[2],true);
		configure(expirationTimeInMillis, purger);
	}

	/**
	 * Creates an ExpiringMap that delays the removal of each of its internal entries by the specified delay.
	 * @param sourceMap the map that is to be copied. Can not be null.
	 * @param expirationTimeInMillis the expiring maximum duration in milliseconds (each entry is automatically expired on this interval)
	 * @param purger listener for when a map element is to be removed. Can be null.
	 */
	public ExpiringMap(Map<? extends K,? extends V> sourceMap, long expirationTimeInMillis, MapElementPurgeListener<V> purger)
	{
		super();
		expiryTimer = new Timer(messages[4],true);
		configure(expirationTimeInMillis, purger);
		putAll(sourceMap);
	}
	
	@Override
	public V put(K key, V value)
	{
		V previous = super.put(key, value);
		expiryTimer.schedule(new PurgeTask(key), expirationTimeMillis);
		return previous;
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> t)
	{
		super.putAll(t);
		for(Entry<? extends K, ? extends V> entry : t.entrySet())
		{
			expiryTimer.schedule(new PurgeTask( entry.getKey() ), expirationTimeMillis);
		}
	}
	
	@Override
	public V putIfAbsent(K key, V value)
	{
		V existing = super.putIfAbsent(key, value);
		if(existing == null)
			expiryTimer.schedule(new PurgeTask(key), expirationTimeMillis);
		return existing;
	}
	
	@Override
	public boolean replace(K key, V oldValue, V newValue)
	{
		boolean success = super.replace(key, oldValue, newValue);
		if(success)
			expiryTimer.schedule(new PurgeTask(key), expirationTimeMillis);
		return success;
	}
	
	@Override
	public V replace(K key, V value)
	{
		V rtnV = super.replace(key, value);
		expiryTimer.schedule(new PurgeTask(key), expirationTimeMillis);
		return rtnV;
	}
	
	@Override
	public void clear()
	{
		super.clear();
		purgeTasks.clear();
		expiryTimer.cancel();
		expiryTimer = new Timer(messages[0],true);
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		expiryTimer.cancel();
		expiryTimer = null;
	}
	
	/**
	 * Sets the expiration time and the listener; called from every constructor
	 * @param expirationTimeInMillis
	 * @param purger listener for when a map element is to be removed
	 */
	private void configure(long expirationTimeInMillis, MapElementPurgeListener<V> purger)
	{
		if(expirationTimeInMillis < 0)
		{
			throw new IllegalArgumentException(CommonLogCode.EXP_TIME_POS_MSG.message());
		}
		
		expirationTimeMillis = expirationTimeInMillis;
		purgeListener = purger;
	}
	
	/**
	 * Removes one key from the map when it expires and notifies the listener
	 */
	private class PurgeTask extends TimerTask
	{
		private static final String nullKeyMessage = "";
		
		private K key = null;
		
		public PurgeTask(K key)
		{
			super();
			
			if(key == null)
			{
				throw new IllegalArgumentException(nullKeyMessage);
			}
			
			this.key = key;
			PurgeTask previous = purgeTasks.put(key, this);
			if(previous != null)
				previous.cancel();
		}

		@Override
		public void run()
		{
			purgeTasks.remove(key, this);
			V removedObj = ExpiringMap.this.remove(key);
			
			if(removedObj != null && purgeListener != null)
			{
				purgeListener.onPurge(removedObj);
			}
		}		
	}
	
	/**
	 * Stops the timer thread
	 */
	public void shutdown()
	{
		if(expiryTimer != null)
			expiryTimer.cancel();
	}
}
