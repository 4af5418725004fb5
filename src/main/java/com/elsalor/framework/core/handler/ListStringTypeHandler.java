/*
 * MyBatis type handler that stores a List<String> in a VARCHAR column as one comma-joined string
 * and splits it back on read. The JDBC getters all delegate to getResult(String).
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
 * list<String> 类型转换
 */
@MappedTypes(value = List.class)
@MappedJdbcTypes(value = JdbcType.VARCHAR)
public class ListStringTypeHandler implements TypeHandler<List<String>> {

    private final static String DOT = ",";

    @Override
    public void setParameter(PreparedStatement ps, int i, List<String> vals, JdbcType jdbcType) throws SQLException {
        // Null elements are dropped, and ASCII commas inside an element become full-width commas
        // so they cannot split it on read. ["a,b", "c"] is stored as "a，b,c" and reads back as
        // ["a，b", "c"].
        ps.setString(i, vals == null ? null : vals.stream().filter(Objects::nonNull).map(v -> v.replace(DOT, "，")).collect(Collectors.joining(DOT)));
    }

    @Override
    public List<String> getResult(@NotNull ResultSet resultSet, String columnName) throws SQLException {
        return this.getResult(resultSet.getString(columnName));
    }

    @Override
    public List<String> getResult(ResultSet resultSet, int columnIndex) throws SQLException {
        return this.getResult(resultSet.getString(columnIndex));
    }

    @Override
    public List<String> getResult(CallableStatement callableStatement, int columnIndex) throws SQLException {
        return this.getResult(callableStatement.getString(columnIndex));
    }

    public List<String> getResult(String resultString) {
        // NULL or empty reads as null. Otherwise the list comes from Arrays.asList, so its size is
        // fixed, and split loses any trailing empty pieces.
        return StrUtil.isEmpty(resultString) ? null : Arrays.asList(resultString.split(DOT));
    }
}
