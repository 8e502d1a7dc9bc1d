/*
 * An unchecked exception that carries only a message and no underlying cause.
 */
package com.pribeza.kit.redis.script;

/***
 * 提供给redis脚本解析失败时的异常
 * 
 *
 */
public class RedisScriptParserError extends RuntimeException{
    
    public RedisScriptParserError(String message){
        super(message);
    }
}
