/*
 * Maps the dept table with a tenant id, a status and three cascaded Staff views that are not
 * columns: staffs linked through Staff.deptId, leader joined through leaderId, and members looked
 * up from the comma-separated ids in memberIds.
 */
package com.elsalor.example.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.elsalor.framework.core.base.Cascade;
import com.elsalor.framework.core.sql.SEntity;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@TableName("dept")
public class Dept extends SEntity<Dept> {

    @TableId(type = IdType.AUTO)
    private Long id;

    @NotBlank(message = "部门名称不能为空")
    private String name;

    /**
     * An 11-character code such as ABCDEFGHIJK fails this check, and the whole save is refused
     * with this message.
     */
    @Size(max = 10, message = "部门编码不能超过10个字符")
    private String code;

    private Integer status;

    private Long tid;

    private Integer orderNo;

    @TableField(fill = FieldFill.INSERT)
    private String createBy;

    @TableField(fill = FieldFill.UPDATE)
    private String updateBy;

    /**
     * Saving a dept saves these staff with deptId set; a staff member left out of the list on a
     * later save keeps its deptId but gets status 0.
     */
    @TableField(exist = false)
    @Cascade(linkField = "deptId", save = true)
    private List<Staff> staffs;

    private Long leaderId;

    /**
     * A new leader is saved with the dept, and its generated id is written into leaderId.
     */
    @TableField(exist = false)
    @Cascade(thisField = "leaderId", linkField = "id", save = true)
    private Staff leader;

    /**
     * 成员id, 逗号分隔
     */
    private String memberIds;

    @TableField(exist = false)
    @Cascade(thisField = "memberIds", linkField = "id")
    private List<Staff> members;
}
