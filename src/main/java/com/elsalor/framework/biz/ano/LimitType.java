/*
 * Chooses what LimitAspect puts in the rate-limit key: the client IP, or else the method name.
 */
package com.elsalor.framework.biz.ano;

public enum LimitType {
    CUSTOMER,
    IP
}
