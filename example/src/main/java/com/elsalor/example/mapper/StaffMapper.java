package com.elsalor.example.mapper;

import com.elsalor.example.entity.Staff;
import com.github.yulichang.base.MPJBaseMapper;

public interface StaffMapper extends MPJBaseMapper<Staff> {
}
