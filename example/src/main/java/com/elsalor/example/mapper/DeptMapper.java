/*
 * Gives Dept the base and join queries of MPJBaseMapper.
 */
package com.elsalor.example.mapper;

import com.elsalor.example.entity.Dept;
import com.github.yulichang.base.MPJBaseMapper;

public interface DeptMapper extends MPJBaseMapper<Dept> {
}
