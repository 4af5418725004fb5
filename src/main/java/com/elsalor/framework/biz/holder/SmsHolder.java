/*
 * Sends text messages through the Aliyun SMS SDK and runs a one-time code flow on Redis.
 * sendBackToken draws a six-digit code and sends it as the template parameter. It then stores the
 * code for 300 seconds under a key built from a new JWT that carries the phone, and returns that
 * token. validSmsCode later takes the phone, the entered code and the same token, counts wrong
 * guesses on a side key, and deletes the code after a correct match. A list of numbers is sent in
 * batches of 1000, joined with commas.
 */
package com.elsalor.framework.biz.holder;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.jwt.JWTUtil;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsResponse;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.holder.SpringHolder;
import com.elsalor.framework.core.util.MapUtil;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 短信发送以及发送验证码与校验操作
 */
@Component("fxuSmsHolder")
@Slf4j
public final class SmsHolder {
    /**
     * Credentials and the default sign name for the SDK; each defaults to empty.
     */
    @Value("${aliyun.access-key:}")
    private String accessKey;
    @Value("${aliyun.secret-key:}")
    private String secretKey;
    @Value("${aliyun.sms.sign-name:}")
    private String signName;
    @Resource
    private RedisTemplate<String, Object> redisTemplate;
    private static final String SMS_CODE = "SMS_CODE";
    /**
     * Number of wrong entries allowed before a stored code is dropped.
     */
    private static final int MAX_TRIES = 5;
    private static SmsHolder holder = null;

    /**
     * Resolves the Spring bean by name on first call and caches it in the static field, for
     * callers outside injection.
     */
    public static SmsHolder getHolder() {
        if (holder == null) {
            holder = SpringHolder.getBean("fxuSmsHolder");
        }
        return holder;
    }

    private boolean send(String accessKey, String secretKey, String signName, String tplId, String phone, String json) {
        // 发短信
        // 设置超时时间-可自行调整
        System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
        System.setProperty("sun.net.client.defaultReadTimeout", "10000");
        // 初始化ascClient需要的几个参数
        // 短信API产品名称（短信产品名固定，无需修改）
        final String product = "Dysmsapi";
        // 短信API产品域名（接口地址固定，无需修改）
        final String domain = "dysmsapi.aliyuncs.com";
        // Region and endpoint are fixed; only the credentials vary by caller.
        IClientProfile profile = DefaultProfile.getProfile("cn-hangzhou", accessKey, secretKey);
        try {
            DefaultProfile.addEndpoint("cn-hangzhou", "cn-hangzhou", product, domain);
            // 初始化ascClient
            IAcsClient acsClient = new DefaultAcsClient(profile);
            // 组装请求对象
            SendSmsRequest request = new SendSmsRequest();
            // 使用post提交
            request.setMethod(MethodType.POST);
            // 必填:待发送手机号，多个手机号以逗号分隔
            request.setPhoneNumbers(phone);
            // 必填:短信签名-可在短信控制台中找到
            request.setSignName(signName);
            // 必填:短信模板-可在短信控制台中找到
            request.setTemplateCode(tplId);
            request.setTemplateParam(json);
            // 模板中的变量替换JSON串
            // 请求失败这里会抛ClientException异常
            SendSmsResponse sendSmsResponse = acsClient.getAcsResponse(request);
            // Only the response code "OK" counts as success; anything else, including a null
            // response, becomes a MsgException, so this method either returns true or throws.
            if (sendSmsResponse != null && sendSmsResponse.getCode() != null && sendSmsResponse.getCode().equals("OK")) {
                // 请求成功
                return true;
            } else {
                // 请求成功但错误
                throw new MsgException("类型选择错误!tplId="+tplId + ",errorCode=" + (sendSmsResponse == null ? null : sendSmsResponse.getCode()));
            }
        } catch (ClientException e) {
            log.info("发送短信错误", e);
            // SDK failures are logged and rethrown as MsgException carrying the template id and
            // the SDK message.
            throw new MsgException("类型选择错误!tplId="+tplId + ",e=" + e.getErrMsg());
        }
    }

    private boolean defaultSend(String tplId, String phone, String json) {
        return this.send(accessKey, secretKey, signName, tplId, phone,json);
    }

    private int defaultSendBackCode(String tplId, String phone) {
        return this.sendBackCode(accessKey, secretKey, signName, tplId, phone);
    }

    public int sendBackCode(String sign, String tplId, String phone) {
        return this.sendBackCode(accessKey, secretKey, sign, tplId, phone);
    }

    private int sendBackCode(String accessKey, String secretKey, String signName, String tplId, String phone) {
        int code = getCode();
        // The code goes into the template as {"code":"123456"}, so the template must use a
        // variable named code.
        boolean ret = this.send(accessKey, secretKey, signName, tplId, phone, "{\"code\":\"" + code + "\"}");
        // Since send returns true or throws, callers get either the code or an exception; 0 is the
        // only failure value.
        return ret ? code : 0;
    }

    public String sendBackToken(String accessKey, String secretKey, String sign, String tplId, String phone) {
        int code = this.sendBackCode(accessKey, secretKey, sign, tplId, phone);
        if (code > 0) {
            // The token holds the phone and a random nonce, so two sends to one phone get
            // different tokens and Redis keys.
            String token = JWTUtil.createToken(MapUtil.put("phone", phone).put("nonce", IdUtil.fastSimpleUUID()).build(), "sendBackToken".getBytes());
            // The code is stored as a number and compared as a string in validSmsCode; it expires
            // after 300 seconds.
            this.redisTemplate.opsForValue().set(getRedisKey(token), code, 300, TimeUnit.SECONDS);
            return token;
        }
        return null;
    }

    private boolean defaultSend(String tplId, List<String> phones, String json) {
        return this.send(accessKey, secretKey, signName, tplId, phones,json);
    }

    /**
     * Same as the overload above, but with the configured credentials and a sign name chosen by
     * the caller.
     */
    public String sendBackToken(String sign, String tplId, String phone) {
        int code = this.sendBackCode(accessKey, secretKey, sign, tplId, phone);
        if (code > 0) {
            String token = JWTUtil.createToken(MapUtil.put("phone", phone).put("nonce", IdUtil.fastSimpleUUID()).build(), "sendBackToken".getBytes());
            this.redisTemplate.opsForValue().set(getRedisKey(token), code, 300, TimeUnit.SECONDS);
            return token;
        }
        return null;
    }


    private boolean send(String accessKey, String secretKey, String signName, String tplId, List<String> phones, String json) {
        // 分批发送，一次 1000个号
        int batchSize = 1000;
        // The batch count is a ceiling division: 2500 numbers give 2, plus 1 for the remainder of
        // 500, sliced as 0-1000, 1000-2000 and 2000-2500. An empty list sends nothing and returns
        // true.
        int batches = phones.size()/batchSize;
        int rest = phones.size()%batchSize;
        if (rest > 0) {
            batches = batches + 1;
        }
        boolean isOk = true;
        for (int i = 0; i < batches; i++) {
            // CollUtil.sub clamps the end index to the list size, so the last slice may be short.
            String phone = CollUtil.join(CollUtil.sub(phones, i * batchSize, (i + 1) * batchSize), ",");
            isOk = isOk && this.send(accessKey, secretKey, signName, tplId, phone, json);
        }
        return isOk;
    }


    private static int getCode() {
        Random rand = new SecureRandom();
        // nextInt yields 0 to 999998; lifting values under 100000 by 100000 keeps six digits, e.g.
        // 42 becomes 100042, so the result lies in 100000..999998.
        int code = rand.nextInt(999999);
        if (code < 100000) {
            code += 100000;
        }
        return code;
    }

    public boolean validSmsCode(String phone, String code, String token) {
        if (StrUtil.isEmpty(phone)) throw new MsgException("手机号不能为空");
        if (StrUtil.isEmpty(code)) throw new MsgException("验证码不能为空");
        if (StrUtil.isEmpty(token)) throw new MsgException("token错误!");
        // A missing value means the code expired, was already used, or was dropped after too many
        // tries.
        Object value = this.redisTemplate.opsForValue().get(getRedisKey(token));
        if (null == value || !code.equals(String.valueOf(value))) {
            // 错误次数达到上限后验证码作废
            if (null != value) {
                String triesKey = getRedisKey(token) + "_TRIES";
                // INCR starts the counter at 1; the fifth wrong entry reaches MAX_TRIES and
                // deletes the code, after which even a correct code fails.
                if (this.redisTemplate.opsForValue().increment(triesKey) >= MAX_TRIES) {
                    this.redisTemplate.delete(getRedisKey(token));
                }
                // The counter's expiry is reset on each wrong entry, matching the code's
                // 300-second life.
                this.redisTemplate.expire(triesKey, 300, TimeUnit.SECONDS);
            }
            return false;
        }
        Object tokenPhone;
        try {
            // A token that cannot be parsed yields false rather than an exception.
            tokenPhone = JWTUtil.parseToken(token).getPayload("phone");
        } catch (RuntimeException e) {
            return false;
        }
        // The phone in the token must equal the submitted phone, so a code sent to one number
        // cannot confirm another. After this check, true is returned only if this call's delete
        // removed the key, so of two concurrent correct submissions only one succeeds.
        if (tokenPhone == null || !phone.equals(String.valueOf(tokenPhone))) {
            return false;
        }
        // 验证码只能使用一次
        return Boolean.TRUE.equals(this.redisTemplate.delete(getRedisKey(token)));
    }

    /**
     * The Redis key is "SMS_CODE_" followed by the whole token; the tries counter appends "_TRIES"
     * to it.
     */
    public static final String getRedisKey(String token) {
        return SmsHolder.SMS_CODE + "_" + token;
    }
}
