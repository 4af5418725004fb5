package com.elsalor.example.mapper;

import com.elsalor.example.entity.Staff;
import com.elsalor.framework.core.redis.MybatisRedis;
import com.github.yulichang.base.MPJBaseMapper;

import org.apache.ibatis.annotations.CacheNamespace;

/**
 * 查询结果缓存在Redis的hash中(名为本Mapper的全名), 经本Mapper写入时清空
 */
@CacheNamespace(implementation = MybatisRedis.class)
public interface StaffMapper extends MPJBaseMapper<Staff> {
}
