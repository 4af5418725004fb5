/*
 * Checks how Param turns a request map into an SQuery over Dept. Operator suffixes after "$" map
 * to SType values, entries under "params" become AND conditions or OR groups, and top-level keys
 * set paging, ordering, shown fields and cascade flags. The helpers render each condition as "TYPE
 * field value", with a value that references a field written as "@name", so results compare as
 * plain strings. Unknown suffixes or fields make the constructor throw.
 */
package com.elsalor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.core.map.MapUtil;

import com.elsalor.example.entity.Dept;
import com.elsalor.framework.biz.base.Param;
import com.elsalor.framework.core.sql.SField;
import com.elsalor.framework.core.sql.SQuery;
import com.elsalor.framework.core.sql.SType;
import com.elsalor.framework.core.sql.SValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ParamTest {

    private static Param<Dept> param(Map<String, Object> map) {
        // The map is copied into a mutable HashMap because Param removes keys as it consumes them;
        // the "empty" entry, for example, is gone afterwards.
        return new Param<>(Dept.class, new HashMap<>(map), null, true);
    }

    private static Param<Dept> params(Map<String, Object> params) {
        // Filter conditions go under the "params" key; every other top-level key configures
        // paging, ordering or display.
        return param(MapUtil.of("params", new HashMap<>(params)));
    }

    private static String text(SValue v) {
        Object value = v.getValue() instanceof SField ? "@" + ((SField<?>) v.getValue()).getName() : v.getValue();
        return v.getSType() + " " + v.getField().getName() + " " + value;
    }

    private static List<String> texts(List<SValue> values) {
        return values.stream().map(ParamTest::text).collect(Collectors.toList());
    }

    private static List<String> orders(SQuery<Dept> query) {
        return query.getOrderByFields().stream().map(v -> v.getSType() + " " + v.getField().getName()).collect(Collectors.toList());
    }

    @Test
    void everyOperatorSuffixHasItsType() {
        // Every advertised operator suffix must resolve to a type. An "Ap" infix keeps the base
        // comparison ($ApLe gives LE), and an unknown suffix gives null.
        for (String suffix : Param.getVueLinks()) {
            assertThat(Param.getQueryType(suffix)).as(suffix).isNotNull();
        }
        assertThat(Param.getQueryType("$ApLe")).isEqualTo(SType.LE);
        assertThat(Param.getQueryType("$NotRange")).isEqualTo(SType.NOT_RANGE);
        assertThat(Param.getQueryType("$RangeNe")).isEqualTo(SType.RANGE_NE);
        assertThat(Param.getQueryType("$Lt")).isEqualTo(SType.LT);
        assertThat(Param.getQueryType("$Xx")).isNull();
    }

    @Test
    void paramsBecomeConditionsAndGroups() {
        Map<String, Object> params = new HashMap<>();
        params.put("name$Lk", "研");
        params.put("code", "RD");
        params.put("id$In", Arrays.asList(1, 2));
        params.put("orderNo$ApGt", "leaderId");
        params.put("code$Ne", new ArrayList<>(Arrays.asList("x", "y")));
        params.put("orderNo$Range", Arrays.asList(1, 5));
        params.put("name$OrEq", new ArrayList<>(Arrays.asList("a", "b")));
        params.put("leaderId$OrApLt", "orderNo");
        params.put("name_code$Lk", "R");
        params.put("empty", "");
        // Expected mapping: Lk gives LIKE; a bare key gives EQ; a list under $Ne expands into one
        // NE per element (x, y); Ap compares against the named field (GT orderNo @leaderId); and
        // $Range keeps the whole list as a single condition. Or-prefixed keys form one OR group
        // ($OrEq a and b plus LT leaderId @orderNo), and name_code splits into its fields as a
        // second OR group with a LIKE on each.
        Param<Dept> param = params(params);
        assertThat(texts(param.getSQuery().getQueryList())).containsExactlyInAnyOrder("LIKE name 研", "EQ code RD",
                "IN id [1, 2]", "GT orderNo @leaderId", "NE code x", "NE code y", "RANGE orderNo [1, 5]");
        assertThat(param.getSQuery().getAndOrList()).extracting(group -> texts(group.getQueryList()).stream().sorted()
                .collect(Collectors.toList())).containsExactlyInAnyOrder(
                Arrays.asList("EQ name a", "EQ name b", "LT leaderId @orderNo"), Arrays.asList("LIKE code R", "LIKE name R"));
        // A key whose value is the empty string produces no condition and is removed from the
        // params.
        assertThat(param.getParams()).doesNotContainKey("empty");
        assertThat(param.getSQuery().isShowDefault()).isTrue();
    }

    @Test
    void pagingOrderingAndShownFields() {
        Param<Dept> param = param(MapUtil.builder(new HashMap<String, Object>()).put("pageNum", 3).put("pageSize", 20)
                .put("nextId", 9).put("noCount", true).put("orderBy", "name$asc,code$desc").put("showFields", "id, name,")
                .put("showFlags", "staffs[name, phone],leader,members.x").put("showDefault", false).build());
        assertThat(param.getPage()).isEqualTo(3);
        assertThat(param.getSize()).isEqualTo(20);
        assertThat(param.getNextId()).isEqualTo(9L);
        assertThat(param.isNoCount()).isTrue();
        // The orderBy pairs are applied in order, and a descending id tie-break is appended after
        // them.
        assertThat(orders(param.getSQuery())).containsExactly("ORDER_BY_ASC name", "ORDER_BY_DESC code", "ORDER_BY_DESC id");
        // Spaces are trimmed and the blank piece after the trailing comma is skipped.
        assertThat(param.getSQuery().getShowFields()).extracting(SField::getName).containsExactly("id", "name");
        // Bracketed lists are stripped from the flags and become the cascade's field list. leader,
        // which has no brackets, is still a cascade key, while the dotted members.x stays a flag
        // but is not a cascade.
        assertThat(param.getShowFlag()).containsExactly("staffs", "leader", "members.x");
        Map<String, List<String>> cascades = param.getCascadeMap().entrySet().stream().collect(Collectors.toMap(
                e -> e.getKey().getName(), e -> e.getValue().stream().map(SField::getName).collect(Collectors.toList())));
        assertThat(cascades).containsOnlyKeys("staffs", "leader").containsEntry("staffs", Arrays.asList("name", "phone"));
        assertThat(param.getSQuery().isShowDefault()).isFalse();

        // When the ordering is already on id, no tie-break is added. "Desc" is accepted in mixed
        // case, and idAsc true makes the tie-break ascending.
        assertThat(orders(param(MapUtil.of("orderBy", "id$asc")).getSQuery())).containsExactly("ORDER_BY_ASC id");
        assertThat(orders(param(MapUtil.builder(new HashMap<String, Object>()).put("orderBy", "name$Desc").put("idAsc", true).build())
                .getSQuery())).containsExactly("ORDER_BY_DESC name", "ORDER_BY_ASC id");
        // "NULL" turns ordering off entirely, while an empty map gets only the default id
        // descending order.
        assertThat(orders(param(MapUtil.of("orderBy", "NULL")).getSQuery())).isEmpty();
        assertThat(orders(param(new HashMap<>()).getSQuery())).containsExactly("ORDER_BY_DESC id");
    }

    @Test
    void unknownSuffixesAndFieldsAreRefused() {
        // An unknown suffix is refused with the full key, even after an Or prefix, and an unknown
        // field is refused in params and showFlags alike.
        assertThatThrownBy(() -> params(MapUtil.of("name$Xx", "a"))).hasMessage("参数错误!key=name$Xx");
        assertThatThrownBy(() -> params(MapUtil.of("name$OrXx", "a"))).hasMessage("参数错误!key=name$OrXx");
        assertThatThrownBy(() -> params(MapUtil.of("nope$Eq", "a"))).hasMessageContaining("不存在属性:{nope}");
        assertThatThrownBy(() -> param(MapUtil.of("showFlags", "nope"))).hasMessageContaining("不存在属性:{nope}");
    }
}
