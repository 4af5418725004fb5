/*
 * Implements login by SMS code over two calls: /sms/{phone} returns an SMS token, then /login
 * checks phone, code and that token, finds the staff row by phone and returns a login token
 * carrying its id, tenant, name and permissions. /me is guarded by the staff:info permission and
 * reads the user info back from the request's token through ExampleProxyRest.
 */
package com.elsalor.example.api;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elsalor.example.entity.Staff;
import com.elsalor.example.mapper.StaffMapper;
import com.elsalor.framework.biz.ano.Limit;
import com.elsalor.framework.biz.ano.LimitType;
import com.elsalor.framework.biz.ano.PermAuth;
import com.elsalor.framework.biz.holder.SmsHolder;
import com.elsalor.framework.biz.util.LoginUtil;
import com.elsalor.framework.core.base.Result;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 短信验证码登录
 */
@RestController
@RequestMapping("/api")
public class LoginController {

    @Value("${aliyun.sms.sign-name:}")
    private String signName;

    @Value("${aliyun.sms.template-code:}")
    private String templateCode;

    @Resource
    private StaffMapper staffMapper;

    @Resource
    private ExampleProxyRest exampleProxyRest;

    /**
     * 发送验证码, 返回短信token
     */
    @Limit(period = 60, count = 1, limitType = LimitType.IP)
    @PostMapping("/sms/{phone}")
    public Result<String> sms(@PathVariable("phone") String phone) {
        return Result.ok(SmsHolder.getHolder().sendBackToken(signName, templateCode, phone));
    }

    /**
     * 手机号+验证码+短信token登录, 返回登录token
     */
    @PostMapping("/login")
    public Result<String> login(@RequestBody Map<String, String> body) {
        String phone = body.get("phone");
        // A key missing from the body gives null, which is passed to validSmsCode unchanged; a
        // failed check answers an error before the database is queried.
        if (!SmsHolder.getHolder().validSmsCode(phone, body.get("code"), body.get("token"))) {
            return Result.error("验证码错误");
        }
        // last appends LIMIT 1 to the SQL, so selectOne sees at most one row when several staff
        // share a phone, and the first row the database returns wins; the read goes through
        // StaffMapper's Redis-backed cache.
        Staff staff = staffMapper.selectOne(new LambdaQueryWrapper<Staff>().eq(Staff::getPhone, phone).last("LIMIT 1"));
        if (staff == null) {
            return Result.error("用户不存在");
        }
        // perms is split on ';' with trimming and empty parts dropped, so 'staff:info,list;dept:*'
        // becomes the two entries staff:info,list and dept:*.
        return Result.ok(LoginUtil.login(MapUtil.<String, Object>builder("id", staff.getId()).put("tid", staff.getTid())
                .put("name", staff.getName()).put("perms", StrUtil.split(staff.getPerms(), ";", true, true)).build()));
    }

    @PermAuth("staff:info")
    @GetMapping("/me")
    public Result<Map<String, Object>> me() {
        return Result.ok(exampleProxyRest.getUserInfoByToken());
    }
}
