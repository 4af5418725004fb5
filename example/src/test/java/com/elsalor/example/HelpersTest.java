/*
 * Checks the framework's helper utilities as plain unit tests with no Spring context. It covers
 * DiffUtil comparison of bean and map lists, the list type handlers' null handling, suffix-based
 * key extraction and the builder in the framework MapUtil, BeanUtil conversion, FieldUtil
 * reflection over columns and keys, and SField resolution from getter references. The dept factory
 * feeds the diff and key checks, and the two nested classes give FieldUtil one annotated shape and
 * one shape with no key. Each test builds its own inputs, so no state is shared and the tests can
 * run in any order.
 */
package com.elsalor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.core.map.MapUtil;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.elsalor.example.entity.Dept;
import com.elsalor.example.entity.Memo;
import com.elsalor.example.entity.Staff;
import com.elsalor.framework.core.handler.ListLongTypeHandler;
import com.elsalor.framework.core.handler.ListStringTypeHandler;
import com.elsalor.framework.core.service.impl.ApiServiceImpl;
import com.elsalor.framework.core.sql.SEntity;
import com.elsalor.framework.core.sql.SField;
import com.elsalor.framework.core.sql.SQuery;
import com.elsalor.framework.core.sql.SType;
import com.elsalor.framework.core.sql.SValue;
import com.elsalor.framework.core.util.BeanUtil;
import com.elsalor.framework.core.util.DiffUtil;
import com.elsalor.framework.core.util.FieldUtil;

import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.type.JdbcType;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class HelpersTest {

    /**
     * Sets only id, name and createBy; passing a null id models a row that has no key yet.
     */
    private static Dept dept(Long id, String name, String createBy) {
        Dept dept = new Dept();
        dept.setId(id);
        dept.setName(name);
        dept.setCreateBy(createBy);
        return dept;
    }

    @Test
    void diffUtilFindsChangedNewAndRemovedBeans() {
        Dept same = dept(2L, "b", "x");
        List<Dept> old = Arrays.asList(dept(1L, "a", "x"), same, dept(3L, "c", "x"));
        Dept changed = dept(3L, "c2", "x");
        Dept added = dept(null, "d", "x");
        // The id-2 bean differs from its old copy only in createBy, yet it is not reported, so
        // that field must not count toward a change. The changed bean (id 3, name c2) and the
        // key-less added bean come back in new-list order.
        List<Dept> diff = DiffUtil.getDiff(Arrays.asList(dept(2L, "b", "other creator"), changed, added), old);
        assertThat(diff).containsExactly(changed, added);

        Dept fresh = dept(4L, "e", null);
        // With the flag true, ids found only in old (here 1) become deletes, id 4 is missing from
        // old and becomes an insert, and same is kept out of updates because it equals its old
        // copy.
        DiffUtil.Diff<Dept> byKey = DiffUtil.getDiff(old, Arrays.asList(same, changed, fresh), true);
        assertThat(byKey.deletes).extracting(Dept::getId).containsExactly(1L);
        assertThat(byKey.inserts).containsExactly(fresh);
        assertThat(byKey.updates).containsExactly(changed);
        // With the flag false, every id match becomes an update, unchanged rows included, so same
        // is listed before changed.
        assertThat(DiffUtil.getDiff(old, Arrays.asList(same, changed, fresh), false).updates).containsExactly(same, changed);
        // Null lists give a Diff whose deletes is null, not empty, so callers must null-check it.
        assertThat(DiffUtil.getDiff(null, null, true).deletes).isNull();

        Map<String, Object> gone = MapUtil.of("id", 2L);
        Map<String, Object> edited = MapUtil.builder(new HashMap<String, Object>()).put("id", "1").put("name", "a").build();
        Map<String, Object> added2 = MapUtil.of("name", "new");
        // Map rows are matched on their "id" entry: edited holds the string "1" yet pairs with the
        // old 1L, id 2 has no partner and is deleted, and the map without an id is inserted.
        DiffUtil.Diff<Map<String, Object>> maps = DiffUtil.getDiff(Arrays.asList(MapUtil.of("id", 1L), gone), Arrays.asList(edited, added2), true);
        assertThat(maps.deletes).containsExactly(gone);
        assertThat(maps.updates).containsExactly(edited);
        assertThat(maps.inserts).containsExactly(added2);
    }

    @Test
    void listTypeHandlersStoreANullListAsNull() throws Exception {
        PreparedStatement ps = Mockito.mock(PreparedStatement.class);
        // A null list must reach the statement as setString with null, not as an empty text, and
        // must not throw.
        new ListLongTypeHandler().setParameter(ps, 1, null, JdbcType.VARCHAR);
        new ListStringTypeHandler().setParameter(ps, 2, null, JdbcType.VARCHAR);
        Mockito.verify(ps).setString(1, null);
        Mockito.verify(ps).setString(2, null);
    }

    @Test
    void mapUtilTakesAndRemovesKeys() {
        Map<String, Object> map = new HashMap<>();
        map.put("age$Lt", "60");
        map.put("age$Gt", "18");
        map.put("other", 1);
        // Both age$ keys are removed, but only one SValue comes back; the test expects the $Gt
        // entry, and a repeat call finds nothing and returns null.
        SValue age = com.elsalor.framework.core.util.MapUtil.getAndClear(map, "age");
        assertThat(age.getSType()).isEqualTo(SType.GT);
        assertThat(age.getValue()).isEqualTo("18");
        assertThat(map).containsOnlyKeys("other");
        assertThat(com.elsalor.framework.core.util.MapUtil.getAndClear(map, "age")).isNull();

        map.put("a", "");
        map.put("b", "bee");
        // The first listed key with a non-empty value wins: "a" holds "" and is skipped, so "b"
        // gives "bee". The keys a and b are both removed, and the absent "c" does no harm.
        assertThat(com.elsalor.framework.core.util.MapUtil.getAndRemove(map, "a", "b", "c")).isEqualTo("bee");
        assertThat(map).containsOnlyKeys("other");
        map.put("ageMin", 1);
        map.put("ageMax", 2);
        map.put("age", 3);
        // Only prefix+suffix keys (ageMin, ageMax) are deleted; the bare "age" key stays.
        com.elsalor.framework.core.util.MapUtil.remove(map, "age", "Min", "Max");
        assertThat(map).containsOnlyKeys("other", "age");

        assertThat(com.elsalor.framework.core.util.MapUtil.put("k", 1).put("j", 2).build()).containsEntry("k", 1).containsEntry("j", 2);
        // A null key is dropped by the builder, which leaves an empty map.
        assertThat(com.elsalor.framework.core.util.MapUtil.put(null, 1).build()).isEmpty();
        // The string "5" is converted to 5L. getStrNotEmpty still returns "" for an empty value,
        // and a missing key makes getIntNotNull throw a message that names the key.
        assertThat(com.elsalor.framework.core.util.MapUtil.getLongNotNull(MapUtil.of("n", "5"), "n")).isEqualTo(5L);
        assertThat(com.elsalor.framework.core.util.MapUtil.getStrNotEmpty(MapUtil.of("s", ""), "s")).isEmpty();
        assertThatThrownBy(() -> com.elsalor.framework.core.util.MapUtil.getIntNotNull(map, "missing"))
                .hasMessageContaining("key=missing");
    }

    @Test
    void beanUtilConvertsMapsAndNamesBeans() {
        List<Dept> depts = BeanUtil.mapListToBean(Collections.singletonList(MapUtil.of("name", "研发")), Dept.class, true);
        assertThat(depts).extracting(Dept::getName).containsExactly("研发");
        assertThat(BeanUtil.beanListToMap(depts).get(0)).containsEntry("name", "研发");
        assertThat(BeanUtil.mapListToBean(null, Dept.class, true)).isNull();
        // The bean name is the simple class name with its first letter lowered.
        assertThat(BeanUtil.getBeanName(ApiServiceImpl.class)).isEqualTo("apiServiceImpl");
    }

    static class Named extends SEntity<Named> {
        @TableId("uid")
        private Long key;
        @TableField("uname")
        private String userName;
        private String createTime;
    }

    static class Keyless {
        private String name;
    }

    @Test
    void fieldUtilReadsColumnsKeysAndTypes() throws Exception {
        // Without a class the name is converted mechanically, so userName becomes user_name; with
        // Named the annotation wins and gives uname.
        assertThat(FieldUtil.getColumnByBean("userName")).isEqualTo("user_name");
        assertThat(FieldUtil.getColumnByBean(Named.class, "userName")).isEqualTo("uname");
        assertThat(FieldUtil.getColumnByBean(Named.class, "createTime")).isEqualTo("create_time");
        assertThat(FieldUtil.getPriKeyName(Named.class)).isEqualTo("key");
        assertThat(FieldUtil.getPriKeyFieldVal(dept(7L, "a", null))).isEqualTo(7L);
        // A class with no @TableId field makes the key lookup throw.
        assertThatThrownBy(() -> FieldUtil.getPriKeyName(Keyless.class)).hasMessage("请为设置@TableId字段!");
        assertThat(FieldUtil.noTextField(Dept.class)).isTrue();
        assertThat(FieldUtil.noTextField(Memo.class)).isFalse();
        // The expected classes are Staff for staffs and Long for deptIds.
        assertThat(FieldUtil.getFieldClass(Dept.class.getDeclaredField("staffs"))).isEqualTo(Staff.class);
        assertThat(FieldUtil.getFieldClass(Staff.class.getDeclaredField("deptIds"))).isEqualTo(Long.class);
        // The cascade on leader reports leaderId as its thisField.
        assertThat(FieldUtil.getCascade(Dept.class.getDeclaredField("leader")).thisField()).isEqualTo("leaderId");
    }

    @Test
    void sFieldNamesFieldsFromGetters() {
        SField<Dept> orderNo = new SField<>(Dept.class, Dept::getOrderNo);
        assertThat(orderNo.getName()).isEqualTo("orderNo");
        assertThat(orderNo.getColumnName()).isEqualTo("order_no");
        // idFun resolves to each class's primary-key property: key on Named through @TableId, and
        // id on Memo.
        assertThat(SField.getName(Named.class, SQuery::idFun)).isEqualTo("key");
        assertThat(SField.getName(Memo.class, SQuery::idFun)).isEqualTo("id");
        // A property name that the class does not declare is refused, and the message quotes it.
        assertThatThrownBy(() -> new SField<>(Dept.class, "nope")).hasMessageContaining("不存在属性:{nope}");
    }
}
