/*
 * Unchecked exception for failed workflow operations that always carries a message and a cause.
 */
package com.pribeza.kit.flowable.Exceptions;

/**
 * 工作流操作异常
 */
public class FlowableException extends RuntimeException {

    public FlowableException(String message, Throwable cause) {
        super(message, cause);
    }
}
