/*
 * Turns exceptions raised while handling web requests into Result.error bodies, all sent with HTTP
 * status 200, so callers read the failure from the body rather than from the status. Spring picks
 * a handler by exception type. The handler whose annotation names no type takes Exception, so it
 * gets any exception that no more specific handler here covers. Every handler logs the failure
 * except the ConstraintViolationException one, which only returns its message.
 */
package com.elsalor.framework.core.exception;

import com.elsalor.framework.core.base.Result;

import java.util.Objects;

import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;

import org.apache.catalina.connector.ClientAbortException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

public class ErrorHandler {

    private static final Logger log = LoggerFactory.getLogger(ErrorHandler.class);

    @ResponseBody
    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(value = HttpStatus.OK)
    public Result<String> MethodArgumentNotValidExceptionHandler(MethodArgumentNotValidException e) {
        // Only the first binding error is used. With Spring's default message-code resolver, the
        // second code of a field error looks like NotNull.name, so codeParts[1] is the field name.
        String[] codeParts = Objects.requireNonNull(e.getBindingResult().getAllErrors().get(0).getCodes())[1].split("\\.");
        String defaultMessage = e.getBindingResult().getAllErrors().get(0).getDefaultMessage();
        // The field is prefixed only when the message is exactly 不能为空, giving for example
        // name:不能为空. Any other message is returned unchanged.
        defaultMessage = "不能为空".equals(defaultMessage) ? codeParts[1] + ":" + defaultMessage : defaultMessage;
        log.error("MethodArgumentNotValidException!e={}", e.getMessage(), e);
        return Result.error(defaultMessage);
    }

    @ResponseBody
    @ExceptionHandler(HttpMessageNotReadableException.class)
    @ResponseStatus(value = HttpStatus.OK)
    public Result<String> httpMessageNotReadableException(HttpMessageNotReadableException e) {
        log.error("HttpMessageNotReadableException!msg={}", e.getMessage(), e);
        return Result.error("Request params is incorrect!");
    }

    @ResponseBody
    @ExceptionHandler(MsgException.class)
    @ResponseStatus(value = HttpStatus.OK)
    public Result<String> msgExceptionHandler(MsgException e, HttpServletResponse resp) {
        // 设置响应类型
        resp.setContentType("application/json");
        if (e.getRestStatus() == null) {
            log.error("MsgException!msg=" + e.getMessage(), e);
        } else {
            log.error("MsgException!code=" + e.getRestStatus().code() + ",msg=" + e.getRestStatus().desc(), e);
        }

        // With a ResultCode the response carries its toString(); otherwise it carries the
        // exception message.
        return Result.error(e.getRestStatus() == null ? e.getMessage() : e.getRestStatus().toString());
    }

    @ResponseBody
    @ExceptionHandler
    @ResponseStatus(value = HttpStatus.OK)
    public Result<String> runtimeExceptionHandler(Exception e, HttpServletResponse resp) {
        // 设置响应类型
        resp.setContentType("application/json");
        // An aborted client connection with exactly this message is logged as one line with no
        // stack trace. Everything else is logged in full.
        if (e.getClass() == ClientAbortException.class && e.getMessage().equals("java.io.IOException: Connection reset by peer")) {
            log.error("java.io.IOException: Connection reset by peer");
        } else {
            log.error("Exception!", e);
        }
        // The exception's own message is only logged, never sent back to the caller.
        return Result.error("Service running error!");
    }

    @ResponseBody
    @ExceptionHandler(value=ConstraintViolationException.class)
    @ResponseStatus(value = HttpStatus.OK)
    public Result<String> handleConstraintViolationException(ConstraintViolationException e) {
        // The violation message goes back to the caller as it is, without being logged.
        return Result.error(e.getMessage());
    }

}
