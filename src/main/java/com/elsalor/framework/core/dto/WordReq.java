/*
 * Search request that adds a type filter, a search word and a recommended flag to the fields
 * inherited from PageReq. None of the three is marked required and none has a default, so each
 * stays null when the client omits it.
 */
package com.elsalor.framework.core.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "WordReq", description = "搜索请求")
public class WordReq extends PageReq {

    @ApiModelProperty("类型")
    private String type;

    @ApiModelProperty("搜索名字")
    private String word;

    @ApiModelProperty("是否推荐")
    private Boolean isTop;

    public String getType() {
        return this.type;
    }

    public String getWord() {
        return this.word;
    }

    public Boolean getIsTop() {
        return this.isTop;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setWord(final String word) {
        this.word = word;
    }

    public void setIsTop(final Boolean isTop) {
        this.isTop = isTop;
    }
}
