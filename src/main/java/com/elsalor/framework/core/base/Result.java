/*
 * Wraps every API reply as a code, a message and data, with an optional total count and a cursor
 * for reading the next page. The constructor is private, so instances come only from the static ok
 * and error factories. ok always uses ResultCode.SUCCESS. error takes its code from
 * ResultCode.ERROR, from a given ResultCode, or from the caller. isSuccess compares the stored
 * code with SUCCESS.
 */
package com.elsalor.framework.core.base;

import cn.hutool.core.annotation.PropIgnore;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 接口返回结果
 */
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer code;
    private String msg;
    private T data;
    /**
     * 总条数, 未统计时为null
     */
    private Long count;
    /**
     * offsetBy读取下一页的id
     */
    private Object nextId;

    private Result(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> Result<T> ok(T data) {
        return new Result<>(ResultCode.SUCCESS.code(), ResultCode.SUCCESS.desc(), data);
    }

    public static <T> Result<List<T>> ok(IPage<T> page) {
        // The page's records become data and its total becomes count.
        Result<List<T>> result = ok(page.getRecords());
        result.count = page.getTotal();
        return result;
    }

    public static <T> Result<List<T>> ok(List<T> list, Long count, String idName) {
        Result<List<T>> result = ok(list);
        result.count = count;
        // nextId is the idName field of the last element, read by reflection. For example, with
        // idName "id" and a last item whose id is 42, nextId is 42. An empty or null list gives
        // null.
        result.nextId = CollUtil.isEmpty(list) ? null : ReflectUtil.getFieldValue(CollUtil.getLast(list), idName);
        return result;
    }

    public static <T> Result<T> error(String msg) {
        return error(ResultCode.ERROR.code(), msg);
    }

    public static <T> Result<T> error(int code, String msg) {
        // Error results never carry data.
        return new Result<>(code, msg, null);
    }

    public static <T> Result<T> error(ResultCode code) {
        return error(code.code(), code.desc());
    }

    public boolean isSuccess() {
        // The check uses equals on the Integer, so a null code is never a success.
        return ResultCode.SUCCESS.code().equals(code);
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /**
     * data为Map时返回, 否则null
     */
    @JsonIgnore
    @PropIgnore
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMapData() {
        // Ignored by Jackson and by Hutool bean copying, so this Map view is not written out as an
        // extra property next to data.
        return data instanceof Map ? (Map<String, Object>) data : null;
    }

    public Long getCount() {
        return count;
    }

    public Object getNextId() {
        return nextId;
    }

    @Override
    public String toString() {
        return "Result(code=" + code + ", msg=" + msg + ", data=" + data + ", count=" + count + ", nextId=" + nextId + ")";
    }
}
