/*
 * Process-wide singleton that owns a Jedis pool built from the configured host and port, and
 * registers with EventBus so that destroy closes the pool. borrow hands out authenticated
 * connections and rebuilds the pool once when that fails. The public operations each borrow a
 * connection and close it in a finally block, which returns it to the pool. They cover random
 * per-key tokens with a three-day expiry, edition and client lists, and plain values with a
 * sliding expiry.
 */
package app.publish;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisException;

import app.command.Destroyable;
import app.command.EventBus;
import app.config.AccessChecker;
import app.config.ConfigSettings;

public class RedisStore implements Destroyable {
	
	public static final RedisStore instance = new RedisStore();
	
	/**
	 * volatile so that a pool replaced in borrow is visible to other threads without taking the
	 * lock.
	 */
	private volatile JedisPool pool;
	
	private RedisStore() {
		createPool();
		EventBus.register(this);
	}
	
	private void createPool() {
		ConfigSettings cfg = AccessChecker.getInstance().getConfig();
		pool = new JedisPool(cfg.getRedisHost(), cfg.getRedisPort());
	}
	
	/**
	 * On failure, the broken connection is closed. The pool is closed and rebuilt only if no other
	 * thread has already replaced it, which is checked under the lock by comparing it with the
	 * snapshot. One more attempt follows: a failure in getResource propagates, and a failed auth
	 * closes the connection and rethrows. The caller must close the returned connection.
	 */
	public Jedis borrow() {
		JedisPool current = pool;
		Jedis jedis = null;
		try {
			jedis = current.getResource();
			jedis.auth(AccessChecker.getInstance().getConfig().getRedisPassword());
			return jedis;
		} catch (JedisException ex) {
			if (jedis != null) jedis.close();
			synchronized (this) {
				if (pool == current) {
					current.close();
					createPool();
				}
			}
			jedis = pool.getResource();
			try {
				jedis.auth(AccessChecker.getInstance().getConfig().getRedisPassword());
			} catch (JedisException ex2) {
				jedis.close();
				throw ex2;
			}
			return jedis;
		}
	}
	
	/**
	 * Each character is drawn uniformly from 64 symbols, so 16 characters carry 96 random bits.
	 */
	private String randomString(int len) {
		SecureRandom r = new SecureRandom();
		StringBuilder s = new StringBuilder();
		final String STR = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		for (int i = 0; i < len; i++)
		   s.append(STR.charAt(r.nextInt(STR.length())));
		return s.toString();
	}
	
	public String getOrCreateValue(String key) {
		
		String v = randomString(16);
		String k = "rtc:" + key;
		
		Jedis jedis = null;
		try {
			jedis = borrow();
			
			// setnx stores the fresh value only when the key is absent; a result of 0 means
			// another value already exists and is read back instead.
			Long x = jedis.setnx(k, v);
			if (x == 0) {
				v = jedis.get(k);
			}
			// The expiry is reset on every call, so a key requested at least once every three days
			// never lapses.
			jedis.expire(k, 60*60*24*3); // three days
			
		} finally {
			if (jedis != null) jedis.close();
		}
		
		return v;
	}
	
	/**
	 * Reads the whole list stored under "editions:" plus the hash, where each entry is
	 * "buildId,percentage". It returns the highest build id and the highest value mapped from a
	 * percentage. Non-numeric or short entries throw.
	 */
	public int[] getEditions(String hash) {

    String k = "editions:" + hash;
    
    Jedis jedis = null;
    List<String> lstEds;
    try {
      jedis = borrow();
      lstEds = jedis.lrange(k, 0, -1);
    } finally {
      if (jedis != null) jedis.close();
    }
    
    int maxId = 0;
    int lowestMv = 1;
    for (String ed : lstEds) {
      
      String[] partials = ed.split(",");
      
      int buildId = Integer.parseInt(partials[0]);
      if (buildId > maxId) maxId = buildId;
      
      int percentage = Integer.parseInt(partials[1]);
      int mv;
      // 20/40/60/80/100 map to 2/5/7/12/14 and any other percentage maps to 1, e.g. entries "3,40"
      // and "7,20" give {7, 5}, and an empty list gives {0, 1}.
      switch (percentage) {
      case 20:
        mv = 2;
        break;
      case 40:
        mv = 5;
        break;
      case 60:
        mv = 7;
        break;
      case 80:
        mv = 12;
        break;
      case 100:
        mv = 14;
        break;
      default:
        mv = 1;
      }
      if (mv > lowestMv) lowestMv = mv;
    }
    
		return new int[]{maxId, lowestMv};
	}
	
	/**
	 * Counts the distinct entries in the "clients:" list for the hash plus the given client,
	 * without writing anything back. E.g. [a, b, a] with client c gives 3, and the result is at
	 * least 1.
	 */
	public long countDistinctClients(String hash, String client) {

    String k = "clients:" + hash;
    
    Jedis jedis = null;
    Integer count;
    try {
      jedis = borrow();
			List<String> lst = jedis.lrange(k, 0, -1);
			lst.add(client);
			count = new HashSet<String>(lst).size();
    } finally {
      if (jedis != null) jedis.close();
    }
    
		return count == null ? 0 : count.intValue();
	}
	
	public void setWithExpiry(String key, int seconds, String value) {
	  Jedis jedis = null;
	  try {
	    jedis = borrow();
	    jedis.setex(key, seconds, value);
	  } finally {
	    if (jedis != null) jedis.close();
	  }
	}
	
	/**
	 * Sliding expiry: the timeout is reset only when the key exists, and a missing key returns
	 * null.
	 */
	public String getAndRefresh(String key, int seconds) {
	  Jedis jedis = null;
	  try {
	    jedis = borrow();
	    String v = jedis.get(key);
	    if (v != null) jedis.expire(key, seconds);
	    return v;
	  } finally {
	    if (jedis != null) jedis.close();
	  }
	}
	
	@Override
	public void destroy() {
		pool.close();
	}
	
	

}
