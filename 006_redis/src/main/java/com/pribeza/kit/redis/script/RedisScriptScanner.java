/*
 * In the constructor, reads every resource that matches a location pattern as a UTF-8 Lua script,
 * names it by its file name without ".lua", loads it into Redis and registers it with
 * RedisScriptManager. The first failure stops the scan with an exception. Scripts handled before
 * that failure stay registered.
 */
package com.pribeza.kit.redis.script;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.StreamUtils;

/***
 * 扫描lua脚本, 以文件名(不含.lua)命名, 加载到redis并注册到RedisScriptManager
 * 
 *
 */
public class RedisScriptScanner {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final String SCRIPT_SUFFIX = ".lua";

    public RedisScriptScanner(RedissonClient client, String locationPattern) {
        Resource[] resources;
        try {
            resources = new PathMatchingResourcePatternResolver().getResources(locationPattern);
        } catch (IOException e) {
            throw new RedisScriptException("redis脚本扫描失败:" + locationPattern, e);
        }

        for (Resource resource : resources) {
            // For example, "rate_limit.lua" becomes "rate_limit", and a name without the suffix is
            // kept as is. Files with the same name in different folders register under one name,
            // and the later one wins.
            String name = StringUtils.removeEnd(resource.getFilename(), SCRIPT_SUFFIX);
            String script;
            try {
                script = StreamUtils.copyToString(resource.getInputStream(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RedisScriptException("redis脚本读取失败:" + name, e);
            }

            RedisNamedScript namedScript = new RedisNamedScript(name, script);
            // A Redis error during SCRIPT LOAD, such as a Lua syntax error, is rethrown with the
            // script name and the Redis message.
            try {
                namedScript.load(client);
            } catch (RedisException e) {
                throw new RedisScriptParserError("redis脚本[" + name + "]加载失败:" + e.getMessage());
            }
            // A script is registered only after it loads successfully, so each script in the
            // manager has a SHA.
            RedisScriptManager.scriptManager().addNamedScript(namedScript);
            log.info("redis脚本[{}]已加载", name);
        }
    }
}
