/*
 * Wraps a Redisson client with helpers for plain keys, hashes, counters, queues, Lua scripts and
 * WATCH/MULTI/EXEC transactions. Most reads and writes open a CAT transaction and log the key as
 * an event. On failure they log the error, record it on the transaction and rethrow it wrapped in
 * RuntimeException, always completing the transaction in finally. Values are JSON-encoded by
 * Jackson by default, while the string/integer/long helpers use the plain string codec and the
 * byte helpers use Kryo, so a key must be read with the same codec family it was written with.
 * Clients for other database indexes are built lazily from a copy of the main client's sentinel
 * config, and transactions run on a per-thread raw connection to the current master.
 */
package com.pribeza.kit.redis.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.google.common.collect.Lists;
import com.pribeza.kit.redis.lock.RedisDistributLock;
import com.pribeza.kit.redis.script.RedisNamedScript;
import com.pribeza.kit.redis.script.RedisScriptManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.Redisson;
import org.redisson.api.LocalCachedMapOptions;
import org.redisson.api.Node;
import org.redisson.api.NodeType;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RBatch;
import org.redisson.api.RBucket;
import org.redisson.api.RBucketAsync;
import org.redisson.api.RKeys;
import org.redisson.api.RLocalCachedMap;
import org.redisson.api.RMap;
import org.redisson.api.RMapAsync;
import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisClientConfig;
import org.redisson.client.RedisConnection;
import org.redisson.client.RedisException;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.RedisCommands;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.codec.KryoCodec;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisClient {

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Main client behind almost every method; the no-argument constructor leaves it null, so
	 * setRedissonClient must run before any cache call.
	 */
	private RedissonClient redissonClient;

	/**
	 * Registry of named Lua scripts that executeNamedScript looks up by name before evaluating.
	 */
	private RedisScriptManager redisScriptManager = RedisScriptManager.scriptManager();

	/**
	 * Extra clients keyed by database index, filled on first use by initOtherRedissonClient; index
	 * 0 serves all the "Comm" methods.
	 */
	private Map<Integer, RedissonClient> otherRedissClientMap = new HashMap<Integer, RedissonClient>();

	/**
	 * 用于事务的redis原生连接, 每个线程一个 (WATCH/MULTI/EXEC作用于连接)
	 */
	private ThreadLocal<RedisConnection> redisConnection = new ThreadLocal<RedisConnection>();

	/**
	 * 连接master的redis原生客户端, 为各线程创建事务连接
	 */
	private org.redisson.client.RedisClient masterRedisClient;

	private RedisDistributLock redisDistributLock;

	public RedisClient() {
	}

	/**
	 * Takes an already configured client; nothing is connected or validated here.
	 */
	public RedisClient(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}

	/**
	 * 判断key是否存在于redis
	 * 
	 * @param key
	 * @return
	 */
	public boolean hasKey(String key) {
		// Existence is decided from the key alone, so the codec passed here does not matter for
		// keys written by the string or Kryo helpers.
		return redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).isExists();
	}

	public <T> Map<String, T> mutiGet(List<String> keys) {
		// One multi-get for all keys, every value decoded as Jackson JSON, so keys written with
		// the string or Kryo helpers do not decode correctly here.
		return redissonClient.getBuckets(JsonJacksonCodec.INSTANCE).get(keys.toArray(new String[keys.size()]));
	}

	public <T> Map<String, T> mutiGet(String... keys) {
		// Varargs form that copies the keys into a list and delegates to the list overload.
		return mutiGet(Lists.newArrayList(keys));
	}

	public RedisConnection getRedisConnection() {
		// Opens this thread's transaction connection lazily, so the first call on each thread also
		// creates the shared master client if needed.
		if (redisConnection.get() == null) {
			initRedisCommondConnection();
		}
		return redisConnection.get();
	}

	/**
	 * The timeout is taken in seconds; a null timeout stores the value without expiry.
	 */
	public <T> void putCache(String key, T t, Long timeOut) {
		putCache(key, t, timeOut, TimeUnit.SECONDS, JsonJacksonCodec.INSTANCE);
	}

	public <T> void putCache(String key, T t, Long timeOut, TimeUnit unit) {
		putCache(key, t, timeOut, unit, JsonJacksonCodec.INSTANCE);
	}

	/**
	 * Both timeout and unit are null, so the private putCache takes its no-expiry branch.
	 */
	public <T> void putCache(String key, T t) {
		putCache(key, t, null, null, JsonJacksonCodec.INSTANCE);
	}

	public void putStringCache(String key, String value) {
		// Stored as raw text, so getStringCache and getSimpleJsonCache can read it back but
		// getCache (Jackson) may not.
		putCache(key, value, null, null, StringCodec.INSTANCE);
	}

	public void putIntegerCache(String key, Integer value) {
		// Integer is written through the string codec as its text form, which getIntegerCache
		// parses back with Integer.valueOf.
		putCache(key, value, null, null, StringCodec.INSTANCE);
	}

	public void putLongCache(String key, Long value) {
		// Same text storage as integers; getLongCache parses the stored text with Long.valueOf.
		putCache(key, value, null, null, StringCodec.INSTANCE);
	}

	public <T> void putByteCache(String key, T t) {
		// A new KryoCodec is built on every call; values must be read back with getByteCache,
		// which also uses Kryo.
		putCache(key, t, null, null, new KryoCodec());
	}

	public <T> void putByteCache(String key, T t, Long timeout, TimeUnit unit) {
		// Kryo-encoded write with expiry; timeout and unit are passed through, so a non-null
		// timeout needs a non-null unit.
		putCache(key, t, timeout, unit, new KryoCodec());
	}

	public <T> void putCommCache(String key, T t) {
		// Writes to database index 0 without expiry.
		putCommCache(key, t, null, null);
	}

	public <T> void putCommCache(String key, T t, Long timeout, TimeUnit unit) {
		// Lazily creates the index-0 client on first use; later calls reuse the map entry.
		if (otherRedissClientMap.get(0) == null) {
			initOtherRedissonClient(0);
		}
		Transaction trans = Cat.newTransaction("Redis", "set");
		Cat.logEvent("RedisKey", key);
		try {
			RBucket<T> bucket = otherRedissClientMap.get(0).getBucket(key, JsonJacksonCodec.INSTANCE);
			// A null timeout means a plain set with no expiry; otherwise the value expires after
			// timeout in the given unit.
			if (timeout == null) {
				bucket.set(t);
			} else {
				bucket.set(t, timeout, unit);
			}
			trans.setSuccessStatus();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public <T> void putCacheWithDbIndex(Integer dbIndex, String key, T t, Long timeout, TimeUnit unit) {
		// Each distinct dbIndex gets its own full Redisson client the first time it is used.
		if (otherRedissClientMap.get(dbIndex) == null) {
			initOtherRedissonClient(dbIndex);
		}
		Transaction trans = Cat.newTransaction("Redis", "set");
		Cat.logEvent("RedisKey", key);
		try {
			// Values are Jackson JSON, matching getCacheWithDbIndex which reads the same index
			// with the same codec.
			RBucket<T> bucket = otherRedissClientMap.get(dbIndex).getBucket(key, JsonJacksonCodec.INSTANCE);
			if (timeout == null) {
				bucket.set(t);
			} else {
				bucket.set(t, timeout, unit);
			}
			trans.setSuccessStatus();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public <T> void putHashCacheWithDbIndex(Integer dbIndex, String key, String hashKey, T t) {
		// Client for this index is created on first use, exactly as in putCacheWithDbIndex.
		if (otherRedissClientMap.get(dbIndex) == null) {
			initOtherRedissonClient(dbIndex);
		}
		Transaction trans = Cat.newTransaction("Redis", "hset");
		Cat.logEvent("RedisKey", key);
		try {
			RMap<String, T> rmap = otherRedissClientMap.get(dbIndex).getMap(key, JsonJacksonCodec.INSTANCE);
			// fastPut writes the field without fetching the previous value, so nothing is returned
			// to the caller.
			rmap.fastPut(hashKey, t);
			trans.setSuccessStatus();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	/**
	 * Every single-key synchronous setter on the main client funnels here; the codec chosen by the
	 * caller decides how the value is encoded.
	 */
	private <T> void putCache(String key, T t, Long timeOut, TimeUnit unit, Codec codec) {
		Transaction trans = Cat.newTransaction("Redis", "set");
		Cat.logEvent("RedisKey", key);
		try {
			RBucket<T> bucket = redissonClient.getBucket(key, codec);
			// A null timeOut stores without expiry; a non-null timeOut is applied together with
			// unit.
			if (timeOut == null) {
				bucket.set(t);
			} else {
				bucket.set(t, timeOut, unit);
			}
			trans.setSuccessStatus();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}

	}

	public <T> void putCacheAsyn(String key, T t) {
		putCacheAsyn(key, t, null, null);
	}

	/**
	 * Same as putCache but asynchronous; the returned future is discarded, so the CAT transaction
	 * is marked successful once the command is issued, and later server errors never reach this
	 * catch block.
	 */
	public <T> void putCacheAsyn(String key, T t, Long timeOut, TimeUnit unit) {
		Transaction trans = Cat.newTransaction("Redis", "set");
		Cat.logEvent("RedisKey", key);
		try {
			RBucket<T> bucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
			if (timeOut == null) {
				bucket.setAsync(t);
			} else {
				bucket.setAsync(t, timeOut, unit);
			}
			trans.setSuccessStatus();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}

	}

	/**
	 * Queues one set-with-expiry per entry in a batch and sends them together on execute; every
	 * key gets the same liveTimeSec seconds. Unlike the single-key methods, no CAT transaction is
	 * recorded.
	 */
	public <T> void putAllCache(Map<String, T> map, Long liveTimeSec) {
		try {
			RBatch batch = redissonClient.createBatch();
			RBucketAsync<T> rMapAsync = null;
			for (Map.Entry<String, T> entry : map.entrySet()) {
				// Each entry gets its own bucket view inside the batch; the variable is simply
				// reused across iterations.
				rMapAsync = batch.getBucket(entry.getKey(), JsonJacksonCodec.INSTANCE);
				rMapAsync.setAsync(entry.getValue(), liveTimeSec, TimeUnit.SECONDS);
			}
			// Nothing reaches Redis until execute; an exception here wraps whatever the batch
			// reported.
			batch.execute();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}

	}

	/**
	 * Batch write where each item carries its own TTL, for example two items with 60 and 3600
	 * seconds expire independently.
	 */
	public <T> void putAllCache(List<RedisKVInstance<T>> list) {
		try {
			RBatch batch = redissonClient.createBatch();
			RBucketAsync<T> rMapAsync = null;
			for (RedisKVInstance<T> item : list) {
				rMapAsync = batch.getBucket(item.getKey(), JsonJacksonCodec.INSTANCE);
				rMapAsync.setAsync(item.getValue(), item.getLiveTimeSec(), TimeUnit.SECONDS);
			}
			batch.execute();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}

	}

	/**
	 * Holder of one key, its value and its TTL in seconds, consumed by the list form of
	 * putAllCache.
	 */
	public static class RedisKVInstance<T> {
		private String key;
		private T value;
		private Long liveTimeSec;

		public RedisKVInstance(String key, T value, Long liveTimeSec) {
			super();
			this.key = key;
			this.value = value;
			this.liveTimeSec = liveTimeSec;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public T getValue() {
			return value;
		}

		public void setValue(T value) {
			this.value = value;
		}

		public Long getLiveTimeSec() {
			return liveTimeSec;
		}

		public void setLiveTimeSec(Long liveTimeSec) {
			this.liveTimeSec = liveTimeSec;
		}

	}

	/**
	 * Batch write with no expiry; keys keep any value semantics of a plain set.
	 */
	public <T> void putAllCache(Map<String, T> map) {
		try {
			RBatch batch = redissonClient.createBatch();
			RBucketAsync<T> rMapAsync = null;
			for (Map.Entry<String, T> entry : map.entrySet()) {
				rMapAsync = batch.getBucket(entry.getKey(), JsonJacksonCodec.INSTANCE);
				rMapAsync.setAsync(entry.getValue());
			}
			batch.execute();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}

	}

	/**
	 * String-codec batch write with one shared TTL in seconds; a new StringCodec is created per
	 * entry.
	 */
	public void putAllStringCache(Map<String, String> map, Long liveTimeSec) {
		try {
			RBatch batch = redissonClient.createBatch();
			RBucketAsync<String> rMapAsync = null;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				rMapAsync = batch.getBucket(entry.getKey(), new StringCodec());
				rMapAsync.setAsync(entry.getValue(), liveTimeSec, TimeUnit.SECONDS);
			}
			batch.execute();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}

	}

	/**
	 * String-codec batch write without expiry, readable afterwards with getStringCache.
	 */
	public void putAllStringCache(Map<String, String> map) {
		try {
			RBatch batch = redissonClient.createBatch();
			RBucketAsync<String> rMapAsync = null;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				rMapAsync = batch.getBucket(entry.getKey(), new StringCodec());
				rMapAsync.setAsync(entry.getValue());
			}
			batch.execute();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}

	}

	/**
	 * Jackson JSON read; an absent key yields null, which callers cannot tell apart from a stored
	 * null.
	 */
	public <T> T getCache(String key) {
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try {
			RBucket<T> rBucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
			T t = rBucket.get();
			trans.setSuccessStatus();
			return t;
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}

	}

	/**
	 * Reads the raw string and parses it with fastjson into clazz, so it suits values stored as
	 * plain JSON text, such as those written by putStringCache.
	 */
	public <T> T getSimpleJsonCache(String key, Class<T> clazz) {
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try {
			RBucket<String> bucket = redissonClient.getBucket(key, new StringCodec());
			String str = bucket.get();
			T t = JSONObject.parseObject(str, clazz);
			trans.setSuccessStatus();
			return t;
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public String getStringCache(String key) {
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try {
			// Raw string read; null when the key does not exist.
			String str = redissonClient.<String>getBucket(key, new StringCodec()).get();
			trans.setSuccessStatus();
			return str;
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public Integer getIntegerCache(String key) {
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try {
			String str = redissonClient.<String>getBucket(key, new StringCodec()).get();
			trans.setSuccessStatus();
			// Missing key gives null; text such as "42" gives 42, while non-numeric text throws
			// inside the try and surfaces as the wrapped RuntimeException.
			return str == null ? null : Integer.valueOf(str);
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public Long getLongCache(String key) {
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try {
			String str = redissonClient.<String>getBucket(key, new StringCodec()).get();
			trans.setSuccessStatus();
			// Same parsing rule as getIntegerCache but into a Long, so "9000000000" is accepted
			// here.
			return str == null ? null : Long.valueOf(str);
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public <T> T getByteCache(String key) {
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try {
			// Decodes with Kryo, matching putByteCache; a new codec instance is made for every
			// read.
			T t = redissonClient.<T>getBucket(key, new KryoCodec()).get();
			trans.setSuccessStatus();
			return t;
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public <T> T getCommCache(String key) {
		// Lazily creates the index-0 client before reading.
		if (otherRedissClientMap.get(0) == null) {
			initOtherRedissonClient(0);
		}
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try {
			// Reads without an explicit codec, so the index-0 client's configured default codec
			// decodes the value.
			T t = (T) otherRedissClientMap.get(0).getBucket(key).get();
			trans.setSuccessStatus();
			return t;
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public <T> T getCacheWithDbIndex(Integer dbIndex, String key) {
		if (otherRedissClientMap.get(dbIndex) == null) {
			initOtherRedissonClient(dbIndex);
		}
		Transaction trans = Cat.newTransaction("Redis", "get");
		Cat.logEvent("RedisKey", key);
		try {
			// Jackson JSON read from the given database index; the client for that index is
			// created on first use.
			T t = (T) otherRedissClientMap.get(dbIndex).getBucket(key, JsonJacksonCodec.INSTANCE).get();
			trans.setSuccessStatus();
			return t;
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public <T> T getCache(String key, DataGetter<T> dataGetter) {
		// Loader variant with no TTL: on a miss the loaded value is stored without expiry.
		return getCache(key, dataGetter, null, null);
	}

	public <T> T getCache(String key, DataGetter<T> dataGetter, Long ttl, TimeUnit unit) {
		// Cache-aside: read first, and only on a null result call the loader and write its value
		// back.
		T t = getCache(key);

		// A miss and a stored null look the same, so a loader returning null runs again on every
		// call for that key.
		if (t == null) {
			log.info("key[{}] is not exist,get data and put into redis", key);
			t = dataGetter.getData();
			// The TTL and unit go to putCache; null ttl means no expiry, and a write failure
			// throws even though the value was already loaded.
			putCache(key, t, ttl, unit);
		}
		return t;
	}

	/**
	 * All fields are queued in one batch against the same hash and sent together; existing fields
	 * not in the map are left untouched.
	 */
	public <T> void putAllHashCache(String key, Map<String, T> map) {
		Transaction trans = Cat.newTransaction("Redis", "setHash");
		Cat.logEvent("RedisKey", key);
		try {
			RBatch batch = redissonClient.createBatch();
			RMapAsync<String, T> rMapAsync = batch.getMap(key, JsonJacksonCodec.INSTANCE);
			for (Map.Entry<String, T> entry : map.entrySet()) {
				rMapAsync.fastPutAsync(entry.getKey(), entry.getValue());
			}
			batch.execute();
			trans.setSuccessStatus();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	/**
	 * Same as putAllHashCache, but an expire for the whole hash is queued after the field writes,
	 * so the TTL covers the key rather than individual fields.
	 */
	public <T> void putAllHashCache(String key, Map<String, T> map, Long liveTimeSec) {
		Transaction trans = Cat.newTransaction("Redis", "setHash");
		Cat.logEvent("RedisKey", key);
		try {
			RBatch batch = redissonClient.createBatch();
			RMapAsync<String, T> rmapAsync = batch.getMap(key, JsonJacksonCodec.INSTANCE);
			for (Map.Entry<String, T> entry : map.entrySet()) {
				rmapAsync.fastPutAsync(entry.getKey(), entry.getValue());
			}
			// Queued last so that it runs after the hash exists, even when the key was absent
			// before this batch.
			rmapAsync.expireAsync(liveTimeSec, TimeUnit.SECONDS);
			batch.execute();
			trans.setSuccessStatus();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public <T> void putHashCache(String key, String hashKey, T t) {
		Transaction trans = Cat.newTransaction("Redis", "setHash");
		Cat.logEvent("RedisKey", key);
		try {
			// Single-field write through a JSON-coded map view; other fields of the hash are kept.
			RMap<String, T> rmap = redissonClient.getMap(key, JsonJacksonCodec.INSTANCE);
			rmap.fastPut(hashKey, t);
			trans.setSuccessStatus();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public void deleteHashCache(String key, String hashKey) {
		Transaction trans = Cat.newTransaction("Redis", "deleteHash");
		Cat.logEvent("RedisKey", key);
		try {
			// Removes only the given field; the hash key itself disappears only when Redis finds
			// it empty.
			RMap rmap = redissonClient.getMap(key, JsonJacksonCodec.INSTANCE);
			rmap.remove(hashKey);
			trans.setSuccessStatus();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public <T> T getHashCache(String key, String hashKey) {
		Transaction trans = Cat.newTransaction("Redis", "getHash");
		Cat.logEvent("RedisKey", key);
		try {
			// Field value decoded as Jackson JSON; a missing field or hash yields null.
			RMap rmap = redissonClient.getMap(key, JsonJacksonCodec.INSTANCE);
			T t = (T) rmap.get(hashKey);
			trans.setSuccessStatus();
			return t;
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	public <T> Map<String, T> getHashCache(String key) {
		Transaction trans = Cat.newTransaction("Redis", "getHash");
		Cat.logEvent("RedisKey", key);
		try {
			RMap<String, T> rmap = redissonClient.getMap(key, JsonJacksonCodec.INSTANCE);
			// Loads every field of the hash in one call; a missing key gives an empty map.
			Map<String, T> map = rmap.readAllMap();
			trans.setSuccessStatus();
			return map;
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	/**
	 * Issues one read per field and keeps the result aligned with hashKeyList, e.g. fields [a, b]
	 * with b missing give [valueOfA, null].
	 */
	public <T> List<T> mutiHashGet(String key, List<String> hashKeyList) {
		Transaction trans = Cat.newTransaction("Redis", "mutiGetHash");
		Cat.logEvent("RedisKey", key);
		try {
			RMap<String, T> rmap = redissonClient.getMap(key, JsonJacksonCodec.INSTANCE);
			List<T> result = new ArrayList<T>();
			for (String hashKey : hashKeyList) {
				result.add(rmap.get(hashKey));
			}
			trans.setSuccessStatus();
			return result;
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw new RuntimeException("redis操作出现异常", th);
		} finally {
			trans.complete();
		}
	}

	/**
	 * 原子增加
	 * 
	 * @param key
	 * @return
	 */
	public long incr(String key) {
		// Uses Redis atomic increment, so a missing key starts at 0 and the first call returns 1.
		try {
			RAtomicLong atomicLong = redissonClient.getAtomicLong(key);
			return atomicLong.incrementAndGet();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}
	}

	/**
	 * 原子增加
	 * 
	 * @param key
	 * @param step
	 * @return
	 */
	public long incr(String key, int step) {
		try {
			RAtomicLong atomicLong = redissonClient.getAtomicLong(key);
			// Adds step atomically and returns the new value, e.g. 10 with step 5 returns 15; a
			// negative step decrements.
			return atomicLong.addAndGet(step);
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}
	}

	/**
	 * 原子减少
	 * 
	 * @param key
	 * @return
	 */
	public long decr(String key) {
		// Atomic decrement; a missing key starts at 0, so the first call returns -1.
		try {
			RAtomicLong atomicLong = redissonClient.getAtomicLong(key);
			return atomicLong.decrementAndGet();
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}
	}

	/**
	 * 原子减少
	 * 
	 * @param key
	 * @param step
	 * @return
	 */
	public long decr(String key, int step) {
		try {
			RAtomicLong atomicLong = redissonClient.getAtomicLong(key);
			// Implemented as adding -step, e.g. 10 with step 3 returns 7.
			return atomicLong.addAndGet(-step);
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}
	}

	/**
	 * 设置key过期时间
	 * 
	 * @param key
	 * @param timeToLive
	 */
	public void expire(String key, long timeToLive) {
		// The bucket view is only a handle; the expiry in seconds applies to the key whatever type
		// it holds.
		try {
			RBucket bucket = redissonClient.getBucket(key);
			bucket.expire(timeToLive, TimeUnit.SECONDS);
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}
	}

	/**
	 * 设置key在某个时间点之后过期
	 * 
	 * @param key
	 * @param date
	 */
	public void expire(String key, Date date) {
		// Sets an absolute expiry instant instead of a relative TTL.
		try {
			RBucket bucket = redissonClient.getBucket(key);
			bucket.expireAt(date);
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			throw new RuntimeException("redis操作出现异常", th);
		}
	}

	public <T> RLocalCachedMap<String, T> getLocalCacheMap(String key, Integer cacheSize, Long timeToLiveSec) {
		// Defaults to no cross-instance sync, so local copies stay until their TTL or eviction.
		return getLocalCacheMap(key, cacheSize, timeToLiveSec, false);
	}

	public <T> RLocalCachedMap<String, T> getLocalCacheMap(String key, Integer cacheSize, Long timeToLiveSec, boolean syncOnChange) {
		// Local entries are evicted least-frequently-used once cacheSize is reached, expire after
		// timeToLiveSec seconds, and maxIdle 0 disables idle-based expiry.
		LocalCachedMapOptions options = LocalCachedMapOptions
			.defaults()
			.evictionPolicy(LocalCachedMapOptions.EvictionPolicy.LFU)
			.cacheSize(cacheSize)
			.syncStrategy(syncOnChange ? LocalCachedMapOptions.SyncStrategy.INVALIDATE : LocalCachedMapOptions.SyncStrategy.NONE).timeToLive(timeToLiveSec, TimeUnit.SECONDS)
			.maxIdle(0L);
		RLocalCachedMap<String, T> map = redissonClient.getLocalCachedMap(key, options);
		return map;
	}

	public <T> BlockingQueue<T> getReddisonQueue(String queueName) {
		// Queue elements are encoded as Jackson JSON, so producers and consumers must share
		// element types.
		return redissonClient.getBlockingQueue(queueName, JsonJacksonCodec.INSTANCE);
	}

	/**
	 * 删除
	 * 
	 * @param key
	 * @return
	 */
	public boolean delCache(String key) {
		// Deletes the key whatever its type and returns whether something was removed.
		return redissonClient.getBucket(key).delete();
	}

	/**
	 * 按模式批量删除
	 * 
	 * @param pattern
	 * @return 删除条目
	 */
	public long delCacheByPattern(String pattern) {
		// Blank patterns are refused and report 0 deleted keys.
		if (StringUtils.isBlank(pattern)) {
			return 0;
		}
		// For example "ab*" (length 3) or "*" return 0 without touching Redis, while "user:*" is
		// passed on.
		if (pattern.equals("*") || pattern.length() <= 3) {
			// 不允许直接删除所有key以及长度不超过3位的模式
			return 0;
		}
		RKeys rKeys = redissonClient.getKeys();
		// Returns how many matching keys were deleted.
		return rKeys.deleteByPattern(pattern);
	}

	/**
	 * 删除
	 * 
	 * @param key
	 * @return
	 */
	public boolean delCommCache(String key) {
		if (otherRedissClientMap.get(0) == null) {
			initOtherRedissonClient(0);
		}
		// Deletes the key from database index 0, creating that client first if needed.
		return otherRedissClientMap.get(0).getBucket(key).delete();
	}

	public <T> T executeScript(String scriptStr) {
		// Evaluated read-only with no keys and a single value returned, cast unchecked to the
		// caller's type.
		return (T) redissonClient.getScript().eval(RScript.Mode.READ_ONLY, scriptStr, RScript.ReturnType.VALUE);
	}

	public Future<Object> executeScriptAsync(String scriptStr) {
		RScript s = redissonClient.getScript();
		// Loads the script synchronously to obtain its SHA, then runs EVALSHA asynchronously with
		// no keys and no arguments.
		String sha = s.scriptLoad(scriptStr);
		return s.evalShaAsync(RScript.Mode.READ_ONLY, sha, RScript.ReturnType.VALUE, Collections.emptyList(), new Object[0]);
	}

	/**
	 * count is the number of retries left after a NOSCRIPT error; the public overloads pass 2, so
	 * a script can be tried up to three times. An unknown name returns null, and a returnType that
	 * is neither Class nor TypeReference also yields null.
	 */
	private <T, V> T executeNamedScript(String name, Object returnType, RScript.Mode mode, int count, Object... args) {
		Transaction trans = Cat.newTransaction("Redis", "exec-lua " + name);
		Cat.logEvent("luaName", name);
		Cat.logEvent("luaArg", JSON.toJSONString(args));
		RedisNamedScript namedScript = null;
		try {
			namedScript = redisScriptManager.getNamedScript(name);
			if (namedScript == null) {
				return null;
			}
			T ret = null;
			if (returnType instanceof Class) {
				ret = namedScript.eval(redissonClient, (Class<T>) returnType, mode, args);
			} else if (returnType instanceof TypeReference) {
				ret = namedScript.eval(redissonClient, (TypeReference<T>) returnType, mode, args);
			}
			trans.setSuccessStatus();
			return ret;
		} catch (RedisException ex) {
			// NOSCRIPT means Redis no longer caches the script, so it is reloaded and the call
			// retried with one less attempt; once count reaches 0 the error is rethrown.
			if (ex.getMessage().indexOf("NOSCRIPT") > -1) {
				// 脚本未加载时重新加载后重试
				namedScript.load(redissonClient);
				if (count > 0) {
					// The retry opens its own CAT transaction, while this one is still completed
					// by the finally block.
					return executeNamedScript(name, returnType, mode, count - 1, args);
				} else {
					throw ex;
				}
			} else {
				log.error("redis操作异常", ex);
				Cat.logError(ex);
				trans.setStatus(ex);
				throw ex;
			}
		} catch (Throwable th) {
			log.error("redis操作异常", th);
			Cat.logError(th);
			trans.setStatus(th);
			throw th;
		} finally {
			trans.complete();
		}
	}

	public <T> T executeNamedScript(String name, Class<T> returnType, Object... args) {
		// Read-write mode with the default retry budget of 2.
		return executeNamedScript(name, returnType, RScript.Mode.READ_WRITE, 2, args);
	}

	public <T> T executeNamedScript(String name, TypeReference<T> returnType, Object... args) {
		return executeNamedScript(name, returnType, RScript.Mode.READ_WRITE, 2, args);
	}

	public <T> T executeNamedScriptReadOnly(String name, Class<T> returnType, Object... args) {
		// Read-only mode, for scripts that perform no writes.
		return executeNamedScript(name, returnType, RScript.Mode.READ_ONLY, 2, args);
	}

	public <T> T executeNamedScriptReadOnly(String name, TypeReference<T> returnType, Object... args) {
		return executeNamedScript(name, returnType, RScript.Mode.READ_ONLY, 2, args);
	}

	/**
	 * 为了支持redis的事务，初始化一个连接master的redis原生连接
	 */
	public void initRedisCommondConnection() {
		// The lock ensures only one master client is created even when several threads open their
		// first connection at the same time.
		synchronized (this) {
			if (masterRedisClient == null) {
				String address = getMasterAddress(redissonClient);
				// Password and database come from the sentinel server settings of the main
				// client's config.
				String password = redissonClient.getConfig().useSentinelServers().getPassword();
				int database = redissonClient.getConfig().useSentinelServers().getDatabase();
				RedisClientConfig config = new RedisClientConfig();
				// The address is the current master found through getMasterAddress, because
				// transactions must run against the master.
				config.setAddress(address).setPassword(password).setDatabase(database).setClientName("redisClient");
				masterRedisClient = org.redisson.client.RedisClient.create(config);
			}
		}
		// Each call opens a new connection for the calling thread and replaces any connection that
		// thread already had.
		redisConnection.set(masterRedisClient.connect());
	}

	/**
	 * 事务第一步，通过watch指定key监听变化
	 * 
	 * @param keys
	 */
	public void watch(String... keys) {
		// WATCH is bound to this thread's connection, so the following putAllCacheInTx must run on
		// the same thread.
		if (redisConnection.get() == null) {
			initRedisCommondConnection();
		}
		redisConnection.get().sync(StringCodec.INSTANCE, RedisCommands.WATCH, keys);
	}

	/**
	 * 事务第二步提交事务，开启事务之后将变更存进事务队列中再执行
	 * 
	 * @param map
	 */
	public void putAllCacheInTx(Map<String, ?> map) {
		if (redisConnection.get() == null) {
			initRedisCommondConnection();
		}
		// After MULTI, Redis queues each SET instead of running it.
		redisConnection.get().sync(StringCodec.INSTANCE, RedisCommands.MULTI); // MULTI
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			// Values are sent through the string codec, one SET per entry.
			redisConnection.get().sync(StringCodec.INSTANCE, RedisCommands.SET, entry.getKey(), entry.getValue());
		}
		// EXEC runs the queue, or returns no result when a watched key changed after WATCH.
		List<Object> result = redisConnection.get().sync(StringCodec.INSTANCE, RedisCommands.EXEC); // EXEC
		// An empty result is treated as aborted; this includes an empty map, where EXEC has
		// nothing to return.
		if (CollectionUtils.isEmpty(result)) {
			throw new RuntimeException("事务被中断");
		}
	}

	public String getMasterAddress(RedissonClient client) {
		for (Node redisNode : redissonClient.getNodesGroup().getNodes()) {
			if (redisNode.getType().equals(NodeType.MASTER)) {
				return "redis://" + redisNode.getAddr().getHostName() + ":" + redisNode.getAddr().getPort();
			}
		}
		return null;
	}

	private void initOtherRedissonClient(int dbIndex) {
		// 按dbIndex初始化其他库的客户端
		Config oldConfig = this.redissonClient.getConfig();
		// Copies the main config so that only the database index differs for the new client.
		Config config = new Config(oldConfig);
		config.useSentinelServers().setDatabase(dbIndex);
		// A complete new Redisson instance with its own connection pools is created for each
		// index.
		RedissonClient redissonClient = Redisson.create(config);
		otherRedissClientMap.put(dbIndex, redissonClient);
	}

	public RedissonClient getRedissonClient() {
		return redissonClient;
	}

	/**
	 * Replaces only the main client; clients already in the index map and an existing master
	 * connection keep the settings they were built from.
	 */
	public void setRedissonClient(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}

}
