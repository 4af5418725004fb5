/*
 * Tests the framework's enums, the Limits dictionary parser, and EnumValid and DetailReq bean
 * validation. The first test covers several things: lookups by name or code, descriptions, and the
 * is() check of a "key:desc" list against an enum. The second covers how Limits splits
 * comma-separated text into keys and values. The third runs the shared Validator over sample beans
 * and compares their sorted violation messages.
 */
package com.elsalor.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.elsalor.framework.biz.base.Limits;
import com.elsalor.framework.core.dto.DetailReq;
import com.elsalor.framework.core.enums.AuditStatus;
import com.elsalor.framework.core.enums.EnumValid;
import com.elsalor.framework.core.enums.LanguageEnum;
import com.elsalor.framework.core.enums.PriorityEnum;
import com.elsalor.framework.core.enums.ProcessStatus;
import com.elsalor.framework.core.enums.ShowStatus;
import com.elsalor.framework.core.enums.ShowStrStatus;
import com.elsalor.framework.core.enums.StatusEnum;
import com.elsalor.framework.core.enums.StrStatus;
import com.elsalor.framework.core.sql.JoinType;

import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

class EnumsAndValidationTest {

    /**
     * One Validator from the default factory serves every test through messages().
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    @Test
    void enumsFindDescribeAndCheckLimits() {
        assertThat(AuditStatus.find("Doing")).isEqualTo(AuditStatus.Doing);
        assertThat(AuditStatus.find(9)).isEqualTo(AuditStatus.Cancel);
        assertThat(AuditStatus.desc("Failed")).isEqualTo("审核失败");
        // Name lookup is case-sensitive here: "Doing" matches but "doing" finds nothing.
        assertThat(AuditStatus.find("doing")).isNull();
        assertThat(PriorityEnum.desc("Urgent")).isEqualTo("紧急");
        // is() holds only when the text lists the enum's own entries. Dropping one, as in the next
        // line, or adding one, as with StatusEnum below, makes it false.
        assertThat(PriorityEnum.is("General:一般,Important:重要,Urgent:紧急")).isTrue();
        assertThat(PriorityEnum.is("General:一般,Urgent:紧急")).isFalse();
        assertThat(ProcessStatus.find("Cancel").desc()).isEqualTo("已取消");
        assertThat(ShowStatus.desc(2)).isEqualTo("显示");
        assertThat(ShowStatus.find(null)).isNull();
        assertThat(ShowStrStatus.find("HIDE")).isEqualTo(ShowStrStatus.HIDE);
        assertThat(StatusEnum.find(0)).isEqualTo(StatusEnum.DELETE);
        assertThat(StatusEnum.is("0:删除,1:正常")).isTrue();
        assertThat(StatusEnum.is("0:删除,1:正常,2:别的")).isFalse();
        assertThat(StrStatus.desc("NORMAL")).isEqualTo("正常");
        assertThat(StrStatus.is("NORMAL:正常")).isFalse();

        assertThat(LanguageEnum.find("en_us")).isEqualTo(LanguageEnum.EN_US);
        // Unlike the other find methods, LanguageEnum falls back to ZH_CN for null and unknown
        // codes instead of returning null. Its lookup also accepts lowercase "en_us".
        assertThat(LanguageEnum.find(null)).isEqualTo(LanguageEnum.ZH_CN);
        assertThat(LanguageEnum.find("xx")).isEqualTo(LanguageEnum.ZH_CN);
        assertThat(JoinType.find("left")).isEqualTo(JoinType.LEFT);
        assertThat(JoinType.isJoin(JoinType.INNER)).isTrue();
        // INSQL is a JoinType that isJoin does not count as a join.
        assertThat(JoinType.isJoin(JoinType.INSQL)).isFalse();
    }

    @Test
    void limitsParseKeysAndValues() {
        // Each comma-separated item becomes a Dict. Text before the first colon is the key: a
        // numeric key goes to intKey and any other to strKey. An item with no colon uses itself as
        // both key and value. For example, "2:a:b" gives intKey 2 and value "a:b", while "b" gives
        // strKey "b" and value "b".
        Limits limits = new Limits("1:On,x:Yes,b,2:a:b");
        assertThat(limits.getArray()).containsExactly("1:On", "x:Yes", "b", "2:a:b");
        assertThat(limits.getDictList()).extracting(Limits.Dict::getIntKey).containsExactly(1, null, null, 2);
        assertThat(limits.getDictList()).extracting(Limits.Dict::getStrKey).containsExactly(null, "x", "b", null);
        assertThat(limits.getDictList()).extracting(Limits.Dict::getValue).containsExactly("On", "Yes", "b", "a:b");
        // Empty text yields no entries, not one empty entry.
        assertThat(new Limits("").getDictList()).isEmpty();
    }

    /**
     * Bean for EnumValid: status is checked against StatusEnum with its own message, and strStatus
     * against StrStatus with the annotation's default message.
     */
    static class Checked {
        @EnumValid(target = StatusEnum.class, message = "状态错误")
        Integer status;

        @EnumValid(target = StrStatus.class)
        String strStatus;

        Checked(Integer status, String strStatus) {
            this.status = status;
            this.strStatus = strStatus;
        }
    }

    /**
     * validate returns a Set with no defined order, so sorting keeps the asserted order stable.
     */
    private <T> java.util.List<String> messages(T bean) {
        return validator.validate(bean).stream().map(ConstraintViolation::getMessage).sorted().collect(Collectors.toList());
    }

    @Test
    void enumValidAndDetailReqRejectWhatTheyMust() {
        assertThat(messages(new Checked(1, "DELETE"))).isEmpty();
        // Null fields pass EnumValid; only values outside the enum are rejected.
        assertThat(messages(new Checked(null, null))).isEmpty();
        // 5 is not a StatusEnum code and "delete" misses the case-sensitive StrStatus name, so
        // both fields fail. Sorting puts the default message first.
        assertThat(messages(new Checked(5, "delete"))).containsExactly("枚举值错误", "状态错误");

        DetailReq req = new DetailReq();
        // An unset id fails the not-null rule, zero fails the greater-than-zero rule, and 1 passes
        // both.
        assertThat(messages(req)).containsExactly("id不能为空");
        req.setId(0L);
        assertThat(messages(req)).containsExactly("id必须大于零");
        req.setId(1L);
        assertThat(messages(req)).isEmpty();
    }
}
