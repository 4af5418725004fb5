/*
 * Maps visit, which has no status column, so a delete through the framework removes rows instead
 * of marking them; rows carry a staff id and a tenant id.
 */
package com.elsalor.example.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.elsalor.framework.core.sql.SEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * 没有status的实体, 删除即物理删除
 */
@Getter
@Setter
@TableName("visit")
public class Visit extends SEntity<Visit> {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long staffId;

    private Long tid;
}
