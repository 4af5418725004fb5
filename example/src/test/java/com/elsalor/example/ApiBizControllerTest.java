/*
 * Exercises the generic /api/{action}/{bean}/ endpoints over HTTP as the tenant-1 login from
 * BaseTest. It covers paged and offset listing with suffix filters, shown fields and cascades,
 * batch saves with validation and cascading, the saveNotRestImpl switch, and error results for an
 * unknown bean or suffix. Responses are read as maps, with the rows under data and the total under
 * count.
 */
package com.elsalor.example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.map.MapUtil;

import com.elsalor.example.api.ApiController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class ApiBizControllerTest extends BaseTest {

    @Autowired
    private ApiController apiController;

    /**
     * Seeds five depts: dept 3 has status 0 and dept 4 belongs to tenant 2, so the default dept
     * list for tenant 1 is 1, 2 and 5. Staff 1 and 2 belong to dept 1, and staff 3 to dept 2.
     */
    private void insertRows() {
        jdbc.update("INSERT INTO dept(id, name, code, status, tid) VALUES (1,'研发','RD',1,1),(2,'市场','MK',1,1),"
                + "(3,'旧部门','OLD',0,1),(4,'别家','X',1,2),(5,'人事','HR',1,1)");
        jdbc.update("INSERT INTO staff(id, dept_id, name, phone, age, tid) VALUES (1,1,'张三','138',30,1),"
                + "(2,1,'李四','139',25,1),(3,2,'王五','137',40,1)");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("data");
    }

    /**
     * Picks one key from each row in row order, so containsExactly also checks the ordering.
     */
    private static List<Object> column(Map<String, Object> result, String key) {
        return Arrays.asList(data(result).stream().map(row -> row.get(key)).toArray());
    }

    @Test
    void listPageByFiltersOrdersPagesAndFillsCascades() {
        insertRows();
        // The direction follows the field after $; ids compare as Integer because the JSON map
        // decodes small numbers that way.
        Map<String, Object> all = post("/api/listPageBy/dept/", MapUtil.of("orderBy", "id$asc"));
        assertThat(column(all, "id")).containsExactly(1, 2, 5);
        assertThat(all.get("count")).isEqualTo(3);

        // With three visible depts, page 2 of size 1 holds one row while count stays 3. showFields
        // leaves code null, and staffs[name] fills dept 2's single staff member with only a name,
        // so phone is null.
        Map<String, Object> page = post("/api/listPageBy/dept/", MapUtil.builder().put("pageNum", 2).put("pageSize", 1)
                .put("orderBy", "name$asc").put("showFields", "id,name").put("showFlags", "staffs[name]").build());
        assertThat(page.get("count")).isEqualTo(3);
        assertThat(column(page, "name")).containsExactly("市场");
        assertThat(data(page).get(0).get("code")).isNull();
        List<Map<String, Object>> staffs = (List<Map<String, Object>>) data(page).get(0).get("staffs");
        assertThat(staffs).extracting(s -> s.get("name")).containsExactly("王五");
        assertThat(staffs.get(0).get("phone")).isNull();

        // All keys are ANDed: name contains 张, age is above 20, id is 1 or 2, and deptId equals 1,
        // which only staff 1 meets.
        Map<String, Object> staff = post("/api/listPageBy/staff/", MapUtil.of("params",
                MapUtil.builder().put("name$Lk", "张").put("age$Gt", 20).put("id$In", Arrays.asList(1, 2)).put("deptId", 1).build()));
        assertThat(column(staff, "name")).containsExactly("张三");

        // An underscore-joined key ORs one like over both name and code, so 'R' matches RD and HR;
        // staffs without brackets fills whole staff records, the two of dept 1.
        Map<String, Object> orGroup = post("/api/listPageBy/dept/", MapUtil.builder().put("orderBy", "id$asc")
                .put("showFlags", "staffs").put("params", MapUtil.of("name_code$Lk", "R")).build());
        assertThat(column(orGroup, "code")).containsExactly("RD", "HR");
        assertThat((List<?>) data(orGroup).get(0).get("staffs")).hasSize(2);
    }

    @Test
    void aPrefixedBeanDoesNotStandForTheBareOne() {
        insertRows();
        // The archive.dept bean names another class; after calling it, the bare dept bean must
        // still resolve to the example Dept.
        post("/api/listPageBy/archive.dept/", MapUtil.empty());
        assertThat(column(post("/api/listPageBy/dept/", MapUtil.of("orderBy", "id$asc")), "id")).containsExactly(1, 2, 5);
    }

    @Test
    void offsetByPagesByNextId() {
        insertRows();
        // With no order given, the newest ids come first. nextId is the last id of the page, 2,
        // and passing it back returns the ids below it, just 1, without count. noCount drops the
        // count on the first page as well.
        Map<String, Object> first = post("/api/offsetBy/dept/", MapUtil.of("pageSize", 2));
        assertThat(column(first, "id")).containsExactly(5, 2);
        assertThat(first.get("count")).isEqualTo(3);
        assertThat(first.get("nextId")).isEqualTo(2);

        Map<String, Object> next = post("/api/offsetBy/dept/", MapUtil.builder().put("pageSize", 2).put("nextId", 2).build());
        assertThat(column(next, "id")).containsExactly(1);
        assertThat(next.get("count")).isNull();

        Map<String, Object> noCount = post("/api/offsetBy/dept/", MapUtil.builder().put("pageSize", 2).put("noCount", true).build());
        assertThat(noCount.get("count")).isNull();
    }

    @Test
    void saveBatchInsertsUpdatesAndCascades() {
        insertRows();
        // One batch mixes an insert carrying a nested staff member with an update of dept 2. Both
        // fill their audit column with the login name, tester, and the nested staff member is
        // linked to the new dept.
        Map<String, Object> result = post("/api/saveBatch/dept/", Arrays.asList(
                MapUtil.builder().put("name", "新部门").put("code", "NEW").put("tid", 1)
                        .put("staffs", Collections.singletonList(MapUtil.of("name", "赵六"))).build(),
                MapUtil.builder().put("id", 2).put("name", "市场部").build()));
        assertThat(result.get("success")).isEqualTo(true);
        assertThat(jdbc.queryForMap("SELECT name, create_by FROM dept WHERE code = 'NEW'"))
                .containsEntry("name", "新部门").containsEntry("create_by", "tester");
        assertThat(jdbc.queryForMap("SELECT name, update_by FROM dept WHERE id = 2"))
                .containsEntry("name", "市场部").containsEntry("update_by", "tester");
        assertThat(jdbc.queryForObject("SELECT s.name FROM staff s JOIN dept d ON d.id = s.dept_id WHERE d.code = 'NEW'",
                String.class)).isEqualTo("赵六");
    }

    @Test
    void saveBatchRefusesInvalidRowsAndEmptyLists() {
        // A blank second row fails NotBlank and an 11-character code fails Size; in both cases
        // nothing is written, not even the valid first row.
        Map<String, Object> blank = post("/api/saveBatch/dept/", Arrays.asList(MapUtil.of("name", "好的"), MapUtil.of("name", " ")));
        assertThat(blank.get("msg")).isEqualTo("部门名称不能为空");
        Map<String, Object> size = post("/api/saveBatch/dept/", Collections.singletonList(
                MapUtil.builder().put("name", "长").put("code", "ABCDEFGHIJK").build()));
        assertThat(size.get("msg")).isEqualTo("部门编码不能超过10个字符");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM dept", Integer.class)).isZero();

        // An empty list is refused with success false.
        assertThat(post("/api/saveBatch/dept/", Collections.emptyList()).get("success")).isEqualTo(false);
    }

    @Test
    void saveBatchNeedsRestImplWhenConfigured() {
        // The controller is a shared bean, so the flag is restored in finally to keep the other
        // tests on the default. While the flag is off, dept has no DeptRestImpl and is refused by
        // that name, while the staff save refuses the name 'refused' with 'staff refused' and
        // stores 钱七.
        ReflectionTestUtils.setField(apiController, "saveNotRestImpl", false);
        try {
            Map<String, Object> dept = post("/api/saveBatch/dept/", Collections.singletonList(MapUtil.of("name", "研发")));
            assertThat(dept.get("success")).isEqualTo(false);
            assertThat((String) dept.get("msg")).contains("DeptRestImpl");

            assertThat(post("/api/saveBatch/staff/", Collections.singletonList(MapUtil.of("name", "refused"))).get("msg"))
                    .isEqualTo("staff refused");
            assertThat(post("/api/saveBatch/staff/", Collections.singletonList(MapUtil.of("name", "钱七"))).get("success"))
                    .isEqualTo(true);
            assertThat(jdbc.queryForList("SELECT name FROM staff", String.class)).containsExactly("钱七");
        } finally {
            ReflectionTestUtils.setField(apiController, "saveNotRestImpl", true);
        }
    }

    @Test
    void harmlessMistakesAnswerAnErrorResult() {
        // Unknown bean names and unknown suffixes such as $Xx answer success false, with a message
        // naming what was wrong.
        Map<String, Object> bean = post("/api/listPageBy/nothing/", Collections.emptyMap());
        assertThat(bean.get("success")).isEqualTo(false);
        assertThat((String) bean.get("msg")).contains("nothing");
        Map<String, Object> suffix = post("/api/listPageBy/dept/", MapUtil.of("params", MapUtil.of("name$Xx", "a")));
        assertThat(suffix.get("msg")).isEqualTo("参数错误!key=name$Xx");
    }
}
