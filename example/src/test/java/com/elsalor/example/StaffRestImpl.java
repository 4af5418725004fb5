package com.elsalor.example;

import com.elsalor.example.entity.Staff;
import com.elsalor.framework.biz.rest.ApiBizRest;
import com.elsalor.framework.core.base.Result;

import org.springframework.stereotype.Component;

/**
 * The caller's Rest hooks for Staff: a staff named "refused" is not saved.
 */
@Component("staffRestImpl")
public class StaffRestImpl implements ApiBizRest<Staff> {

    @Override
    public Result<Staff> saveBefore(Staff dbBean, Staff bean) {
        return "refused".equals(bean.getName()) ? Result.error("staff refused") : Result.ok(bean);
    }
}
