/*
 * Applies the framework's ErrorHandler as advice to this application's REST controllers.
 */
package com.elsalor.example.api;

import com.elsalor.framework.core.exception.ErrorHandler;

import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ExampleErrorHandler extends ErrorHandler {
}
