/*
 * Request body carrying one record id; bean validation rejects a null id and any value below 1, so
 * an id of 0 or a negative id fails before the value is used.
 */
package com.elsalor.framework.core.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

@ApiModel(value = "DetailReq", description = "详情请求类")
public class DetailReq implements Serializable {

    private static final long serialVersionUID = 1L;
    @ApiModelProperty(value = "自增ID", required = true)
    @NotNull(message = "id不能为空")
    @Min(value = 1, message = "id必须大于零")
    private Long id;

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }
}
