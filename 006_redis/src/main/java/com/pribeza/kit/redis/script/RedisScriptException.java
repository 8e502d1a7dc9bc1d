/*
 * An unchecked exception that carries a message together with its underlying cause.
 */
package com.pribeza.kit.redis.script;

public class RedisScriptException extends RuntimeException {

    public RedisScriptException(String message,Throwable cause){
        super(message,cause);
    }

}
