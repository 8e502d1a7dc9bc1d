/*
 * Exercises the Redis kit's RedisClient and RedisDistributLock on the server configured for the
 * test context. It covers plain, typed, byte and hash caches, counters and expiry, pattern
 * deletion, named scripts, WATCH-based transactions and locks. setUp flushes every database before
 * each test, so no test depends on keys left by another.
 */
package com.pribeza.kit.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.pribeza.kit.redis.lock.RedisDistributLock;
import com.pribeza.kit.redis.util.RedisClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest
public class RedisClientTest {

    @Autowired
    private RedisClient redisClient;

    @Autowired
    private RedisDistributLock redisDistributLock;

    @Before
    public void setUp() {
        // FLUSHALL clears every database, including database 1 used by putCacheWithDbIndex.
        redisClient.getRedissonClient().getKeys().flushall();
    }

    @Test
    public void values() throws Exception {
        Map<String, Object> item = new HashMap<>(ImmutableMap.of("name", "kit", "count", 3));
        redisClient.putCache("item", item);
        assertEquals(item, redisClient.getCache("item"));
        redisClient.putStringCache("str", "text");
        redisClient.putIntegerCache("int", 7);
        redisClient.putLongCache("long", 8L);
        assertEquals("text", redisClient.getStringCache("str"));
        assertEquals(Integer.valueOf(7), redisClient.getIntegerCache("int"));
        assertEquals(Long.valueOf(8), redisClient.getLongCache("long"));
        assertNull(redisClient.getIntegerCache("missing"));
        assertNull(redisClient.getLongCache("missing"));
        redisClient.putStringCache("json", "{\"a\":1,\"b\":2}");
        // getSimpleJsonCache parses the stored string as JSON into Pair's public fields.
        assertEquals(2, redisClient.getSimpleJsonCache("json", Pair.class).b);

        // Expires after 1 second; the 1.5-second sleep below waits past that.
        redisClient.putByteCache("bytes", Lists.newArrayList("a", "b"), 1L, TimeUnit.SECONDS);
        assertEquals(Lists.newArrayList("a", "b"), redisClient.getByteCache("bytes"));
        Thread.sleep(1500);
        assertNull(redisClient.getByteCache("bytes"));

        AtomicInteger calls = new AtomicInteger();
        // The loader runs only on a miss. The first call stores "loaded"; the second finds it and
        // never calls its loader, so calls stays at 1.
        assertEquals("loaded", redisClient.getCache("lazy", () -> { calls.incrementAndGet(); return "loaded"; }));
        assertEquals("loaded", redisClient.getCache("lazy", () -> "again" + calls.incrementAndGet()));
        assertEquals(1, calls.get());

        assertTrue(redisClient.hasKey("item"));
        // delCache returns true when it removed the key.
        assertTrue(redisClient.delCache("item"));
        assertFalse(redisClient.hasKey("item"));

        // Written to database 1, so hasKey, which looks in the default database, does not see it.
        redisClient.putCacheWithDbIndex(1, "other", "db1", null, null);
        assertEquals("db1", redisClient.getCacheWithDbIndex(1, "other"));
        assertFalse(redisClient.hasKey("other"));
    }

    @Test
    public void hashesCountersAndExpiry() throws Exception {
        redisClient.putHashCache("hash", "a", 1);
        redisClient.putAllHashCache("hash", ImmutableMap.of("b", 2, "c", 3));
        // Hash values keep their Integer type through the round trip.
        assertEquals(Integer.valueOf(2), redisClient.getHashCache("hash", "b"));
        assertEquals(ImmutableMap.of("a", 1, "b", 2, "c", 3), redisClient.getHashCache("hash"));
        // mutiHashGet returns values in the order of the fields asked for.
        assertEquals(Lists.newArrayList(1, 3), redisClient.mutiHashGet("hash", Lists.newArrayList("a", "c")));
        redisClient.deleteHashCache("hash", "a");
        assertNull(redisClient.getHashCache("hash", "a"));

        // Worked sequence: 1, then +5 gives 6, -1 gives 5, and -3 gives 2.
        assertEquals(1, redisClient.incr("counter"));
        assertEquals(6, redisClient.incr("counter", 5));
        assertEquals(5, redisClient.decr("counter"));
        assertEquals(2, redisClient.decr("counter", 3));

        // The key must be gone 1.5 seconds later.
        redisClient.expire("counter", 1);
        Thread.sleep(1500);
        assertFalse(redisClient.hasKey("counter"));
    }

    @Test
    public void deleteByPattern() {
        redisClient.putStringCache("user:1", "a");
        redisClient.putStringCache("user:2", "b");
        redisClient.putStringCache("u1", "c");
        // delCacheByPattern deletes nothing for * and u*, as the key count of 3 confirms, while
        // user:* removes the two user keys.
        assertEquals(0, redisClient.delCacheByPattern("*"));
        assertEquals(0, redisClient.delCacheByPattern("u*"));
        assertEquals(3, redisClient.getRedissonClient().getKeys().count());
        assertEquals(2, redisClient.delCacheByPattern("user:*"));
        assertEquals(Lists.newArrayList("u1"), Lists.newArrayList(redisClient.getRedissonClient().getKeys().getKeys()));
    }

    @Test
    public void namedScriptIsReloadedAfterFlush() {
        // The named script returns a map built from its two arguments; the TypeReference keeps the
        // map's generic types.
        assertEquals(ImmutableMap.of("a", 1, "b", 2),
                redisClient.executeNamedScript("pair", new TypeReference<Map<String, Integer>>() {}, 1, 2));
        // After SCRIPT FLUSH the server no longer holds the script, so the next call succeeds only
        // if the client loads it again.
        redisClient.getRedissonClient().getScript().scriptFlush();
        assertEquals(4, redisClient.executeNamedScript("pair", Pair.class, 3, 4).b);
    }

    @Test
    public void transaction() throws Exception {
        // WATCH followed by a transaction with no change in between commits both keys.
        redisClient.watch("tx:a");
        redisClient.putAllCacheInTx(ImmutableMap.of("tx:a", "1", "tx:b", "2"));
        assertEquals("2", redisClient.getStringCache("tx:b"));

        redisClient.watch("tx:a");
        // Changing the watched key after WATCH must make the next transaction abort with the
        // expected message, leaving the new value in place.
        redisClient.putStringCache("tx:a", "changed");
        try {
            redisClient.putAllCacheInTx(ImmutableMap.of("tx:a", "3"));
            fail();
        } catch (RuntimeException e) {
            assertEquals("事务被中断", e.getMessage());
        }
        assertEquals("changed", redisClient.getStringCache("tx:a"));

        // each thread's WATCH and transaction stay on its own connection
        redisClient.watch("tx:a");
        redisClient.putStringCache("tx:a", "changed again");
        // The other thread's WATCH and transaction succeed even though this thread's watched key
        // has changed.
        CompletableFuture.runAsync(() -> {
            redisClient.watch("tx:c");
            redisClient.putAllCacheInTx(ImmutableMap.of("tx:c", "1"));
        }).get();
        assertEquals("1", redisClient.getStringCache("tx:c"));
        // This thread's transaction still fails, so its WATCH survived the other thread's
        // transaction.
        try {
            redisClient.putAllCacheInTx(ImmutableMap.of("tx:a", "4"));
            fail();
        } catch (RuntimeException e) {
            assertEquals("事务被中断", e.getMessage());
        }
    }

    @Test
    public void locks() throws Exception {
        // The lock is held per thread: another thread's tryLock fails at once, while this thread
        // is reported as the holder.
        assertTrue(redisDistributLock.tryLock("lock:a"));
        assertFalse(CompletableFuture.supplyAsync(() -> redisDistributLock.tryLock("lock:a")).get());
        assertTrue(redisDistributLock.isLock("lock:a"));
        assertTrue(redisDistributLock.isHeldByCurrThread("lock:a"));
        redisDistributLock.unLock("lock:a");
        assertFalse(redisDistributLock.isLock("lock:a"));

        // Takes both keys with a wait of 0; unLock with the same list releases them together.
        assertTrue(redisDistributLock.tryLock(Lists.newArrayList("lock:b", "lock:c"), 0, TimeUnit.SECONDS));
        assertTrue(redisDistributLock.isLock("lock:c"));
        redisDistributLock.unLock(Lists.newArrayList("lock:b", "lock:c"));

        // a key held elsewhere: the keys taken before it are released
        CompletableFuture.runAsync(() -> redisDistributLock.tryLock("lock:e")).get();
        // lock:e stays held by the finished thread, so with a wait of 0 the multi-key attempt
        // fails at once on lock:e.
        assertFalse(redisDistributLock.tryLock(Lists.newArrayList("lock:d", "lock:e"), 0, TimeUnit.SECONDS));
        assertFalse(redisDistributLock.isLock("lock:d"));

        // a lock that fails is not taken silently
        redisClient.putStringCache("lock:f", "a value, not a lock");
        try {
            redisDistributLock.lock("lock:f");
            fail();
        } catch (RuntimeException expected) {
            // WRONGTYPE: the key holds a string
        }
    }

    /**
     * The target for JSON mapping in getSimpleJsonCache and executeNamedScript, with public fields
     * and no setters.
     */
    public static class Pair {
        public int a;
        public int b;
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }
}
