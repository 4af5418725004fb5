/*
 * Unchecked exception that carries either a ResultCode or a plain message, which ErrorHandler
 * turns into an error Result.
 */
package com.elsalor.framework.core.exception;

import com.elsalor.framework.core.base.ResultCode;

/**
 * 自定义异常类
 */
public class MsgException extends RuntimeException {
    private static final long serialVersionUID = 8623281894642117252L;

    private ResultCode restStatus;

    public ResultCode getRestStatus() {
        return restStatus;
    }

    public void setRestStatus(ResultCode restStatus) {
        this.restStatus = restStatus;
    }

    /**
     * Only this constructor and the setter fill restStatus. The other constructors leave it null,
     * which ErrorHandler checks to choose between message and code.
     */
    public MsgException(ResultCode restStatus) {
        super(restStatus.desc());
        this.restStatus = restStatus;
    }

    public MsgException(String message) {
        super(message);
    }

    public MsgException(String format, Object... args) {
        super(String.format(format, args));
    }

    public MsgException(String message, Throwable cause) {
        super(message, cause);
    }
}
