/*
 * Cursor-style paging request: the caller sends the last id it already holds instead of a page
 * number, plus how many rows to read and the sort direction. When the client omits them, ten rows
 * are read in descending order.
 */
package com.elsalor.framework.core.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 分页请求类
 *
 */
@ApiModel(value = "OffsetReq", description = "分页请求类")
public class OffsetReq implements Serializable {

    @ApiModelProperty(value = "列表最后一个ID", required = true)
    private Long nextId;
    @ApiModelProperty(value = "读取个数", required = true)
    private Integer pageSize = 10;
    @ApiModelProperty(value = "是否倒序", required = true)
    private Boolean isDesc = true;

    public Long getNextId() {
        return this.nextId;
    }

    public Integer getPageSize() {
        return this.pageSize;
    }

    public Boolean getIsDesc() {
        return this.isDesc;
    }

    public void setNextId(final Long nextId) {
        this.nextId = nextId;
    }

    public void setPageSize(final Integer pageSize) {
        this.pageSize = pageSize;
    }

    public void setIsDesc(final Boolean isDesc) {
        this.isDesc = isDesc;
    }
}
