/*
 * Builds one sentinel-mode Redisson client from Spring environment properties and publishes it as
 * a bean. The same client is then wrapped in a key-value client, the lock helper and a Lua script
 * scanner. The whole configuration is skipped unless redis.sentinel.address is set.
 */
package com.pribeza.kit.redis.springboot;

import com.pribeza.kit.redis.lock.RedisDistributLock;
import com.pribeza.kit.redis.script.RedisScriptScanner;
import com.pribeza.kit.redis.util.RedisClient;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnProperty(name={"redis.sentinel.address"})
public class RedisAutoConfiguration {

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	private static final String REDIS_MASTER_NAME				= "redis.master.name";
	private static final String REDIS_SENTINEL_ADDRESS				= "redis.sentinel.address";
	private static final String REDIS_PASSWORD						= "redis.password";
	private static final String REDIS_DBINDEX						= "redis.dbindex";
	private static final String REDIS_MASTER_MIN_IDLE_SIZE			= "redis.master.min.idle.size";
	private static final String REDIS_MASTER_POOL_SIZE				= "redis.master.pool.size";
	private static final String REDIS_SLAVE_POOL_SIZE				= "redis.slave.pool.size";
	private static final String REDIS_SLAVE_MIN_IDLE_SIZE			= "redis.slave.min.idle.size";
	private static final String REDIS_NETTY_THREAD                  = "redis.netty.thread";

	@Bean
	public RedissonClient redissonClient(Environment environment) {
		log.info("开始redis的自动初始化,哨兵地址{}",environment.getProperty(REDIS_SENTINEL_ADDRESS));

		Config config = new Config();
		// Netty threads are set only when the property exists; otherwise Redisson keeps its own
		// default.
		if(environment.containsProperty(REDIS_NETTY_THREAD)){
		    config.setNettyThreads(Integer.parseInt(environment.getProperty(REDIS_NETTY_THREAD, "32")));
        }
        
		// The database index and the four pool sizes must be present and numeric, because
		// Integer.parseInt throws on a missing or malformed value and stops context startup. The
		// address property is added as a single sentinel address, and the password is null when it
		// is unset.
		config.useSentinelServers()
				.setMasterName(environment.getProperty(REDIS_MASTER_NAME))
				.addSentinelAddress(environment.getProperty(REDIS_SENTINEL_ADDRESS))
				.setDatabase(Integer.parseInt(environment.getProperty(REDIS_DBINDEX)))
				.setPassword(environment.getProperty(REDIS_PASSWORD))
				.setMasterConnectionPoolSize(Integer.parseInt(environment.getProperty(REDIS_MASTER_POOL_SIZE)))
				.setMasterConnectionMinimumIdleSize(Integer.parseInt(environment.getProperty(REDIS_MASTER_MIN_IDLE_SIZE)))
				.setSlaveConnectionPoolSize(Integer.parseInt(environment.getProperty(REDIS_SLAVE_POOL_SIZE)))
				.setSlaveConnectionMinimumIdleSize(Integer.parseInt(environment.getProperty(REDIS_SLAVE_MIN_IDLE_SIZE)));

		RedissonClient redisson = Redisson.create(config);

		return redisson;
	}

	@Bean
	public RedisClient redisClient(RedissonClient redissonClient){
		// Each helper bean below receives the same client bean, so all of them share its
		// connections.
		RedisClient redisClient = new RedisClient(redissonClient);
		return redisClient;
	}
	
	@Bean
	public RedisDistributLock redisDistributLock(RedissonClient redissonClient){
		RedisDistributLock redisDistributLock = new RedisDistributLock(redissonClient);
		return redisDistributLock;
	}

	@Bean
	public RedisScriptScanner redisScriptScanner(RedissonClient client){
		// The classpath*: prefix makes Spring match .lua files in a lua folder on every classpath
		// root, not just the first.
		RedisScriptScanner redisScriptScanner = new RedisScriptScanner(client, "classpath*:lua/*.lua");
		return redisScriptScanner;
	}
}
