/*
 * Gives Memo the base and join queries of MPJBaseMapper.
 */
package com.elsalor.example.mapper;

import com.elsalor.example.entity.Memo;
import com.github.yulichang.base.MPJBaseMapper;

public interface MemoMapper extends MPJBaseMapper<Memo> {
}
