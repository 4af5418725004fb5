/*
 * Gives Visit the base and join queries of MPJBaseMapper.
 */
package com.elsalor.example.mapper;

import com.elsalor.example.entity.Visit;
import com.github.yulichang.base.MPJBaseMapper;

public interface VisitMapper extends MPJBaseMapper<Visit> {
}
