/*
 * MyBatis type handler that stores a List<Long> in a VARCHAR column as comma-separated numbers and
 * parses it back. The three JDBC read paths fetch the column as a string and all go through
 * getResult(String).
 */
package com.elsalor.framework.core.handler;

import cn.hutool.core.util.StrUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;
import org.apache.ibatis.type.TypeHandler;
import org.jetbrains.annotations.NotNull;

/**
 * list<Long>类型转换
 */
@MappedTypes(value = List.class)
@MappedJdbcTypes(value = JdbcType.VARCHAR)
public class ListLongTypeHandler implements TypeHandler<List<Long>> {

    /**
     * Separator used both to join values on write and to split them on read.
     */
    private final static String DOT = ",";

    @Override
    public void setParameter(PreparedStatement ps, int i, List<Long> vals, JdbcType jdbcType) throws SQLException {
        // Null elements are dropped and the rest joined with commas: [1, null, 2] is stored as
        // "1,2". An empty list is stored as "", which reads back as null, and a null list as NULL.
        ps.setString(i, vals == null ? null : vals.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(DOT)));
    }

    @Override
    public List<Long> getResult(@NotNull ResultSet resultSet, String columnName) throws SQLException {
        return this.getResult(resultSet.getString(columnName));
    }

    @Override
    public List<Long> getResult(ResultSet resultSet, int columnIndex) throws SQLException {
        return this.getResult(resultSet.getString(columnIndex));
    }

    @Override
    public List<Long> getResult(CallableStatement callableStatement, int columnIndex) throws SQLException {
        return this.getResult(callableStatement.getString(columnIndex));
    }

    public List<Long> getResult(String resultString) {
        // A NULL column and an empty string both read back as null, never as an empty list.
        if (StrUtil.isEmpty(resultString)) {
            return null;
        }
        // Each piece must be a plain long. "1,2" gives [1, 2], and "1,2," also gives [1, 2]
        // because split drops trailing empty pieces. "1,,2" or "1, 2" throws
        // NumberFormatException.
        return Arrays.stream(resultString.split(DOT)).map(Long::parseLong).collect(Collectors.toList());
    }
}
