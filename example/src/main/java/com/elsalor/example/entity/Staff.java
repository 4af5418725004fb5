/*
 * Maps staff with autoResultMap on, which MyBatis-Plus needs to apply the field type handlers when
 * reading rows back; deptIds and tags are stored as comma strings, [3,4] becoming '3,4', and
 * deptIds drives the depts cascade.
 */
package com.elsalor.example.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.elsalor.framework.core.base.Cascade;
import com.elsalor.framework.core.handler.ListLongTypeHandler;
import com.elsalor.framework.core.handler.ListStringTypeHandler;
import com.elsalor.framework.core.sql.SEntity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@TableName(value = "staff", autoResultMap = true)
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

    /**
     * 兼任的部门id, 存为逗号分隔的字符串
     */
    @TableField(typeHandler = ListLongTypeHandler.class)
    private List<Long> deptIds;

    /**
     * Filled from the ids in deptIds; for '1,2' the tests expect dept 2 and then dept 1, so list
     * order is not kept.
     */
    @TableField(exist = false)
    @Cascade(thisField = "deptIds", linkField = "id")
    private List<Dept> depts;

    @TableField(typeHandler = ListStringTypeHandler.class)
    private List<String> tags;
}
