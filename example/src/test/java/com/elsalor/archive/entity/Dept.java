package com.elsalor.archive.entity;

/**
 * A Dept in another package, which the bean "archive.dept" names.
 */
public class Dept {
}
