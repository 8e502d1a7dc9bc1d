/*
 * Process-wide registry of loaded named scripts, kept in a concurrent map keyed by script name.
 */
package com.pribeza.kit.redis.script;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***
 * redis 命名脚本的管理器
 * 
 *
 */
public class RedisScriptManager {

    private static final RedisScriptManager SCRIPT_MANAGER = new RedisScriptManager();

    /**
     * <脚本名, 脚本>
     */
    private Map<String, RedisNamedScript> namedScriptMap = new ConcurrentHashMap<String, RedisNamedScript>();

    public static RedisScriptManager scriptManager() {
        return SCRIPT_MANAGER;
    }

    public void addNamedScript(RedisNamedScript namedScript) {
        // A script whose name is already present replaces the earlier one.
        namedScriptMap.put(namedScript.getName(), namedScript);
    }

    /***
     * 按名称获取脚本,不存在时返回null
     * 
     * @param name
     * @return
     */
    public RedisNamedScript getNamedScript(String name) {
        return namedScriptMap.get(name);
    }
}
