/*
 * Base for entities that can start their own query or update builders. Each builder is bound to
 * the runtime class of the instance, so a subclass instance yields builders typed to that subclass
 * through the self-referencing type parameter.
 */
package com.elsalor.framework.core.sql;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.annotation.TableField;

import java.io.Serializable;
import java.util.Collection;

public abstract class SEntity<SE extends SEntity<?>> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 用于对非实体字段的 查询、修改，
     * 若修改或查询对象和数据库操作对象一致，则不需赋值
     */
    @TableField(exist = false)
    private String table$;

    @SuppressWarnings("all")
    public final SQuery<SE> show(SFunc<SE, ?>... sFunctions) {
        // The cast is unchecked: the builder is correct only when SE names the subclass itself, as
        // in class User extends SEntity<User>.
        return new SQuery<SE>((Class<SE>) this.getClass()).show(sFunctions);
    }

    public SQuery<SE> query() {
        return new SQuery<SE>((Class<SE>) this.getClass());
    }

    public SQuery<SE> query(Serializable id) {
        // The single id is wrapped in a one-element list and passed to the same ids filter that
        // the collection overload uses.
        return new SQuery<SE>((Class<SE>) this.getClass()) {
        }.ids(CollUtil.toList(id));
    }

    public SQuery<SE> query(Collection<Serializable> ids) {
        return new SQuery<SE>((Class<SE>) this.getClass()) {
        }.ids(ids);
    }

    public SUpdate<SE> update() {
        return new SUpdate<SE>((Class<SE>) this.getClass()) {
        };
    }

    public SUpdate<SE> update(Serializable id) {
        return new SUpdate<SE>((Class<SE>) this.getClass()) {
        }.id(id);
    }

    public String getTable$() {
        return this.table$;
    }

    public void setTable$(final String table$) {
        this.table$ = table$;
    }
}
