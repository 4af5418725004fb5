package com.elsalor.example.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.elsalor.framework.core.sql.SEntity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@TableName("staff")
public class Staff extends SEntity<Staff> {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long deptId;

    private String name;

    private String phone;

    private Integer age;

    /**
     * 权限, 多个用;分隔, 如 staff:info,list;dept:*
     */
    private String perms;

    private Integer status;

    private Long tid;
}
