/*
 * Maps memo with a String key; the tests see a 32-character id generated on insert, content left
 * out of default reads, and a soft delete that sets status to DELETE.
 */
package com.elsalor.example.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.elsalor.framework.core.sql.SEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * String主键(自动生成32位id)与String类型status
 */
@Getter
@Setter
@TableName("memo")
public class Memo extends SEntity<Memo> {

    @TableId
    private String id;

    /**
     * 长文本, 默认不查询
     */
    @TableField(select = false)
    private String content;

    private String status;

    private Long tid;
}
