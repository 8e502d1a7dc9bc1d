/*
 * Acquires and releases Redisson locks by string key, one key or a batch at a time. Each method
 * looks up a fresh RLock for its key from the shared redissonClient, which must be set through the
 * constructor or the setter before any call. Failures are printed and become false or are ignored,
 * except in lock, which rethrows. A batch is all or nothing: if one key cannot be taken, the keys
 * already taken in that call are unlocked again.
 */
package com.pribeza.kit.redis.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;

/***
 * redis 分布式锁工具类
 * 
 *
 */
public class RedisDistributLock {

    private final Log log = LogFactory.getLog(getClass());
    
    
    /**
     * The lease used by the tryLock overloads that take no lease of their own. It is read in
     * whatever unit the caller passes.
     */
    private int defaultSingleExpireTime = 3;
    private int defaultBatchExpireTime  = 6;
    private RedissonClient redissonClient;
    
    public RedisDistributLock(){}
    public RedisDistributLock(RedissonClient redissonClient){
        this.redissonClient = redissonClient;
    }
    
    
    
    /***
     * 获取锁,锁的过期时间为defaultSingleExpireTime
     * 
     * @param key
     * @return
     */
    public boolean tryLock(String key) {
        // A zero wait returns at once, and a lock that is won lasts 3 seconds unless the default
        // lease has been changed.
        return this.tryLock(key, 0, TimeUnit.SECONDS);
    }
    
    /***
     * 获取锁,锁的过期时间为defaultSingleExpireTime
     * 
     * @param key
     * @return
     */
    public  boolean tryLock(String key,long timeout,TimeUnit unit){
        boolean lockResult  = false;
        
        RLock rLock = this.redissonClient.getLock(key);
        
        try {
            // Both the wait and the lease use unit, so tryLock(key, 2, TimeUnit.MILLISECONDS)
            // waits 2 ms and holds the lock for 3 ms. An interruption or a client error gives
            // false.
            lockResult = rLock.tryLock(timeout, this.defaultSingleExpireTime, unit);
        } catch (Exception e) {
            e.printStackTrace();
            
            lockResult = false;
        }
        return lockResult;
    }
    
    /***
     * 获取锁,锁的过期时间为expireTime
     * 
     * @param key
     * @return
     */
    public  boolean tryLock(String key,long timeout,long expireTime,TimeUnit unit){
        boolean lockResult  = false;
        
        RLock rLock = this.redissonClient.getLock(key);
        
        try {
            // The lock is released automatically after expireTime, even if unLock is never called.
            lockResult = rLock.tryLock(timeout, expireTime, unit);
        } catch (Exception e) {
            e.printStackTrace();
            lockResult = false;
        }
        return lockResult;
    }
    
    /***
     * 获取多个锁,每个锁的过期时间为defaultSingleExpireTime
     * 
     * @param keyList
     * @return
     */
    public  boolean tryLock(List<String> keyList,long timeout,TimeUnit unit){
        boolean lockResult = false;
        RLock lock = null;
        // 已获取的锁, 未能全部获取时释放
        List<String> lockedKeyList = new ArrayList<String>();
        try {
            for (String key : keyList) {
                lock = this.redissonClient.getLock(key);
                // Each key gets the full wait, so a list of n keys can block for up to n times
                // timeout in all.
                lockResult = lock.tryLock(timeout, this.defaultSingleExpireTime, unit);
                
                // Keys are locked in list order, and the first refusal releases only the keys
                // locked so far. An empty list locks nothing and returns true.
                if(!lockResult){
                    unLock(lockedKeyList);
                    return false;
                }
                // A key is recorded only after it is won, so a refused key is never unlocked here.
                lockedKeyList.add(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            unLock(lockedKeyList);
            lockResult = false;
            return false;
        }
        
        return true;
    }
    
    
    /**
     * 强制获取锁
     * 
     * @param key
     */
    public void lock(String key) {
        RLock lock = this.redissonClient.getLock(key);
        try {
            // Blocks until the lock is free. No lease is passed, so Redisson's default lease
            // handling applies.
            lock.lock();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    
    /**
     * 强制释放锁
     * 
     * @param key
     */
    public  void unLock(String key) {
        RLock rLock = this.redissonClient.getLock(key);
        try {
            // Redisson rejects an unlock by a thread that does not hold the lock, and that
            // exception is only printed here.
            rLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 强制释放所有锁
     * 
     * @param keyList
     */
    public  void unLock(List<String> keyList) {
        RLock rLock = null;
        // One try covers the whole loop, so an exception on one key ends the loop and later keys
        // in the list are not unlocked.
        try {
            for (String key : keyList) {
                rLock = this.redissonClient.getLock(key);
                rLock.unlock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /***
     * 检测是否锁定
     * 
     * @param key
     * @return
     */
    public  boolean isLock(String key){
        boolean lockResult = false;
        RLock rLock = this.redissonClient.getLock(key);
        try {
            // True if any thread or process holds the key, and false when the check itself fails.
            lockResult = rLock.isLocked();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lockResult;
    }
    
    /***
     * 当前线程是否持有锁
     * 
     * @param key
     * @return
     */
    public  boolean isHeldByCurrThread(String key){
        boolean lockResult = false;
        RLock rLock = this.redissonClient.getLock(key);
        try {
            // True only when the calling thread holds the key, and false when the check fails.
            lockResult = rLock.isHeldByCurrentThread();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lockResult;
    }
    
    public int getDefaultSingleExpireTime() {
        return defaultSingleExpireTime;
    }
    
    public void setDefaultSingleExpireTime(int defaultSingleExpireTime) {
        this.defaultSingleExpireTime = defaultSingleExpireTime;
    }
    
    public int getDefaultBatchExpireTime() {
        return defaultBatchExpireTime;
    }
    
    public void setDefaultBatchExpireTime(int defaultBatchExpireTime) {
        this.defaultBatchExpireTime = defaultBatchExpireTime;
    }
    
    public RedissonClient getRedissonClient() {
        return redissonClient;
    }
    
    public void setRedissonClient(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }
}
