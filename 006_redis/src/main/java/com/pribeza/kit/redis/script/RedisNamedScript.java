/*
 * Holds a named Lua script, loads it into Redis to get its SHA, then runs it by SHA through
 * Redisson with a string codec. The reply is parsed with fastjson into the requested type. load
 * must succeed before eval, because eval sends only the SHA.
 */
package com.pribeza.kit.redis.script;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;

import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;

/***
 * redis 命名的lua脚本, 加载后按sha执行, 返回值用fastjson转换
 * 
 *
 */
public class RedisNamedScript {

    private String name;

    private String script;

    /**
     * Volatile, so a SHA written by load on one thread is visible to eval calls on other threads.
     */
    private volatile String sha;

    public RedisNamedScript(String name, String script) {
        this.name = name;
        this.script = script;
    }

    /***
     * 加载脚本到redis(SCRIPT LOAD)
     * 
     * @param client
     */
    public void load(RedissonClient client) {
        sha = client.getScript(StringCodec.INSTANCE).scriptLoad(script);
    }

    public <T> T eval(RedissonClient client, Class<T> returnType, RScript.Mode mode, Object... args) {
        return JSON.parseObject(evalSha(client, mode, args), returnType);
    }

    public <T> T eval(RedissonClient client, TypeReference<T> returnType, RScript.Mode mode, Object... args) {
        return JSON.parseObject(evalSha(client, mode, args), returnType);
    }

    /***
     * 按sha执行脚本, args作为ARGV; 脚本未加载时redis返回NOSCRIPT错误(RedisException)
     */
    private String evalSha(RedissonClient client, RScript.Mode mode, Object... args) {
        // Passes no KEYS, only ARGV from args. ReturnType.VALUE returns the script's single reply.
        Object result = client.getScript(StringCodec.INSTANCE).evalSha(mode, sha, RScript.ReturnType.VALUE,
                Collections.emptyList(), args);
        // A null reply stays null; any other reply is turned into text with toString before JSON
        // parsing.
        return result == null ? null : result.toString();
    }

    public String getName() {
        return name;
    }
}
