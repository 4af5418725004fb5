/*
 * Carries the page number and page size that a client sends for a paged query. Each defaults to
 * page 1 with 10 items when the request leaves it out.
 */
package com.elsalor.framework.core.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 分页请求类
 */
@ApiModel(value = "PageReq", description = "分页请求类")
public class PageReq implements Serializable {

    /**
     * The defaults apply only when the field is absent. The setters store whatever value they are
     * given, including null or zero.
     */
    @ApiModelProperty(value = "页码", required = true)
    private Integer pageNum = 1;
    @ApiModelProperty(value = "每页个数", required = true)
    private Integer pageSize = 10;

    public Integer getPageNum() {
        return this.pageNum;
    }

    public Integer getPageSize() {
        return this.pageSize;
    }

    public void setPageNum(final Integer pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(final Integer pageSize) {
        this.pageSize = pageSize;
    }
}
