/*
 * A Serializable Function, so its lambdas expose the method name that SLambda reads back.
 */
package com.elsalor.framework.core.sql;

import java.io.Serializable;
import java.util.function.Function;

@FunctionalInterface
public interface SFunc<T, R> extends Function<T, R>, Serializable {
}
