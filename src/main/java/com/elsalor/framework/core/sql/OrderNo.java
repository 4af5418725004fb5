/*
 * The two sort directions, ascending and descending.
 */
package com.elsalor.framework.core.sql;

import java.io.Serializable;

public enum OrderNo implements Serializable {
    ASC, DESC,
}
