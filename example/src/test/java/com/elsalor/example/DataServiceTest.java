/*
 * Calls ExampleProxyRest directly from Java as staff 1 of tenant 1 and checks each result against
 * the database rows. It covers saves and batches, tenant isolation, cascades, set/add/subtract
 * updates, soft and hard deletes, reads and paging, row locks, every condition type, shown fields,
 * sums and groups, joins and subqueries, other tables, list columns and argument guards.
 * insertRows seeds both tenants with nulls and empty strings, so each condition can name exactly
 * which ids pass.
 */
package com.elsalor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.elsalor.example.api.ExampleProxyRest;
import com.elsalor.example.entity.Dept;
import com.elsalor.example.entity.Memo;
import com.elsalor.example.entity.Staff;
import com.elsalor.example.entity.Visit;
import com.elsalor.framework.core.base.ResultCode;
import com.elsalor.framework.core.sql.JoinType;
import com.elsalor.framework.core.sql.SCascade;
import com.elsalor.framework.core.sql.SQuery;
import com.elsalor.framework.core.sql.SType;
import com.elsalor.framework.core.sql.SUpdate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * ApiServiceImpl through the example's ApiProxyRestImpl, logged in as tenant 1.
 */
class DataServiceTest extends BaseTest {

    /**
     * The same bean that ApiController hands out, so these calls take the HTTP tests' path without
     * the web layer.
     */
    @Autowired
    private ExampleProxyRest api;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @BeforeEach
    void login() {
        // Binds the BaseTest token to this thread's request, so calls not made over HTTP still run
        // as tester in tenant 1.
        bindLogin(token);
    }

    private static Dept dept(Long id, String name) {
        Dept dept = new Dept();
        dept.setId(id);
        dept.setName(name);
        return dept;
    }

    /**
     * Sets tid 1 explicitly, unlike dept, whose tid stays null unless a test sets it.
     */
    private static Staff staff(String name) {
        Staff staff = new Staff();
        staff.setName(name);
        staff.setTid(1L);
        return staff;
    }

    private static SQuery<Dept> depts() {
        return SQuery.build(Dept.class);
    }

    private static SQuery<Staff> staffs() {
        return SQuery.build(Staff.class);
    }

    /**
     * Sorts the ids, so the condition tests compare membership and not the query's own order.
     */
    private List<Long> ids(SQuery<Dept> query) {
        return api.listBy(query).stream().map(Dept::getId).sorted().collect(Collectors.toList());
    }

    /**
     * The visible tenant-1 depts are 1, 2, 5 and 6, since dept 3 has status 0 and dept 4 belongs
     * to tenant 2. Only depts 1 and 2 have an order_no (2 and 1); dept 5 has an empty code and
     * dept 6 a null one; dept 1 has leader 3 and member_ids '1,2'. Staff 4 sits in tenant 2, and
     * only staff 1 has dept_ids.
     */
    private void insertRows() {
        jdbc.update("INSERT INTO dept(id, name, code, status, tid, order_no, leader_id, member_ids, create_by) VALUES "
                + "(1,'研发','RD',1,1,2,3,'1,2','tester'),(2,'市场','MK',1,1,1,NULL,NULL,NULL),(3,'旧部门','OLD',0,1,NULL,NULL,NULL,NULL),"
                + "(4,'别家','X',1,2,NULL,NULL,NULL,NULL),(5,'空','',1,1,NULL,NULL,NULL,NULL),(6,'无',NULL,1,1,NULL,NULL,NULL,NULL)");
        jdbc.update("INSERT INTO staff(id, dept_id, name, age, tid, dept_ids) VALUES (1,1,'甲',20,1,'1,2'),(2,1,'乙',30,1,NULL),"
                + "(3,2,'丙',40,1,NULL),(4,2,'丁',50,2,NULL)");
    }

    @Test
    void savingInsertsUpdatesAndBatches() {
        Dept dept = dept(null, "研发");
        dept.setTid(1L);
        // saveOne inserts when the id is null and writes the generated id back into the object.
        assertThat(api.saveOne(dept)).isTrue();
        assertThat(dept.getId()).isNotNull();
        Memo memo = new Memo();
        memo.setContent("备忘");
        assertThat(api.saveOne(memo)).isTrue();
        // Memo's id is left unset and comes back 32 characters long after the insert.
        assertThat(memo.getId()).hasSize(32);
        dept.setName("研发部");
        // This second saveOne updates the row, but the tid change to 9 is ignored: the row keeps
        // tenant 1.
        dept.setTid(9L);
        assertThat(api.saveOne(dept)).isTrue();
        assertThat(jdbc.queryForMap("SELECT name, tid FROM dept WHERE id = ?", dept.getId()))
                .containsEntry("name", "研发部").containsEntry("tid", 1L);

        assertThat(api.saveBatch(Arrays.asList(dept(null, "b1"), dept(null, "b2")))).isTrue();
        assertThat(api.saveBatchIgnore(Collections.singletonList(dept(null, "b3")))).isTrue();
        assertThat(api.insertBatch(Collections.singletonList(dept(null, "b4")))).isTrue();
        assertThat(api.insertBatch(Collections.singletonList(dept(null, "b5")), true)).isTrue();
        // saveBatchTx accepts a dept and a memo in one list.
        assertThat(api.saveBatchTx(Arrays.asList(dept(null, "b6"), new Memo()))).isTrue();
        assertThat(jdbc.queryForList("SELECT name FROM dept ORDER BY id", String.class))
                .containsExactly("研发部", "b1", "b2", "b3", "b4", "b5", "b6");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM memo", Integer.class)).isEqualTo(2);

        // Dept 999 does not exist, so both batches throw, and the insert queued before it is
        // rolled back as well, leaving no 'rolled back' row.
        assertThatThrownBy(() -> api.saveBatch(Arrays.asList(dept(null, "rolled back"), dept(999L, "missing"))));
        assertThatThrownBy(() -> api.saveBatchTx(Arrays.asList(dept(null, "rolled back"), dept(999L, "missing"))));
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM dept WHERE name = 'rolled back'", Integer.class)).isZero();
    }

    @Test
    void savesByIdNeverReachAnotherTenantsRow() {
        insertRows();
        // Dept 4 belongs to tenant 2. saveOne returns false, saveBatch and saveBatchTx throw, and
        // saveBatchIgnore returns without error; in all four cases the row keeps its name and tid
        // 2.
        assertThat(api.saveOne(dept(4L, "改1"))).isFalse();
        assertThatThrownBy(() -> api.saveBatch(Collections.singletonList(dept(4L, "改2"))));
        api.saveBatchIgnore(Collections.singletonList(dept(4L, "改3")));
        assertThatThrownBy(() -> api.saveBatchTx(Collections.singletonList(dept(4L, "改4"))));
        assertThat(jdbc.queryForMap("SELECT name, tid FROM dept WHERE id = 4")).containsEntry("name", "别家").containsEntry("tid", 2L);
        // The same ignore call still updates a row of tenant 1.
        api.saveBatchIgnore(Collections.singletonList(dept(2L, "市场部")));
        assertThat(jdbc.queryForObject("SELECT name FROM dept WHERE id = 2", String.class)).isEqualTo("市场部");
    }

    @Test
    void cascadeSaveSyncsChildrenAndWritesBackOneToOneIds() {
        Dept dept = dept(null, "研发");
        dept.setTid(1L);
        dept.setStaffs(Arrays.asList(staff("甲"), staff("乙"), staff("丙")));
        // Inserts the dept and its three staff, with dept_id pointing at the new dept.
        api.saveOne(dept);
        List<Staff> saved = api.listBy(staffs().eq(Staff::getDeptId, dept.getId()).orderAsc(SQuery::idFun));
        assertThat(saved).extracting(Staff::getName).containsExactly("甲", "乙", "丙");

        // The second list keeps 甲 (age now 50) and 乙, adds 丁 and drops 丙. Afterwards 丙 keeps its
        // dept_id but has status 0, while the rest stay at 1.
        saved.get(0).setAge(50);
        dept.setStaffs(Arrays.asList(saved.get(0), saved.get(1), staff("丁")));
        api.saveOne(dept);
        assertThat(jdbc.queryForList("SELECT CONCAT(name, ':', IFNULL(age, '-'), ':', status, ':', dept_id) FROM staff ORDER BY id",
                String.class)).containsExactly("甲:50:1:" + dept.getId(), "乙:-:1:" + dept.getId(),
                "丙:-:0:" + dept.getId(), "丁:-:1:" + dept.getId());

        // The one-to-one leader is saved with the dept, and its new id is both set on the Staff
        // object and stored in leader_id.
        Dept withLeader = dept(null, "市场");
        withLeader.setLeader(staff("领导"));
        api.saveOne(withLeader);
        assertThat(withLeader.getLeader().getId()).isNotNull();
        assertThat(jdbc.queryForObject("SELECT leader_id FROM dept WHERE id = ?", Long.class, withLeader.getId()))
                .isEqualTo(withLeader.getLeader().getId());
    }

    @Test
    void updatesSetAddAndSubtractWithinTheTenant() {
        insertRows();
        // set writes a value and up adds to one: dept 2's order_no goes from 1 to 6.
        assertThat(api.updateBy(SUpdate.build(Dept.class).id(2L).set(Dept::getName, "市场部").up(Dept::getOrderNo, 5))).isTrue();
        // Dept 6's order_no is NULL, yet adding 3 yields 3, so NULL is treated as zero.
        assertThat(api.updateBy(SUpdate.build(Dept.class).id(6L).up(Dept::getOrderNo, 3))).isTrue();
        // dn subtracts and takes the amount as a string: dept 1 goes from 2 to 0.
        assertThat(api.updateBy(SUpdate.build(Dept.class).id(1L).dn(Dept::getOrderNo, "2"))).isTrue();
        // Dept 4 is outside tenant 1, so no row matches and the call returns false.
        assertThat(api.updateBy(SUpdate.build(Dept.class).id(4L).set(Dept::getName, "不许"))).isFalse();
        assertThat(jdbc.queryForList("SELECT CONCAT(name, ':', IFNULL(order_no, '-')) FROM dept WHERE id IN (1, 2, 4, 6) ORDER BY id",
                String.class)).containsExactly("研发:0", "市场部:6", "别家:-", "无:3");

        // An update needs both a condition and a field to change; if either is missing, the call
        // throws with the message shown.
        assertThatThrownBy(() -> api.updateBy(SUpdate.build(Dept.class).set(Dept::getName, "x")))
                .hasMessageStartingWith("必须含有查询条件!");
        assertThatThrownBy(() -> api.updateBy(SUpdate.build(Dept.class).id(1L))).hasMessageStartingWith("必须含有更新字段!");

        // Id 99 matches nothing, so updateBatchBy throws, and the rename of dept 1 in the same
        // batch is rolled back.
        assertThatThrownBy(() -> api.updateBatchBy(Arrays.asList(SUpdate.build(Dept.class).id(1L).set(Dept::getName, "改"),
                SUpdate.build(Dept.class).id(99L).set(Dept::getName, "无此行"))));
        assertThat(jdbc.queryForObject("SELECT name FROM dept WHERE id = 1", String.class)).isEqualTo("研发");
        // updateBatch takes updates of different entities; staff 1's age goes from 20 to 21.
        assertThat(api.updateBatch(Arrays.asList(SUpdate.build(Dept.class).id(1L).set(Dept::getName, "改"),
                SUpdate.build(Staff.class).id(1L).up(Staff::getAge, 1)))).isTrue();
        assertThat(jdbc.queryForObject("SELECT age FROM staff WHERE id = 1", Integer.class)).isEqualTo(21);
    }

    @Test
    void deletesAreSoftWithStatusAndStayInTheTenant() {
        insertRows();
        jdbc.update("INSERT INTO memo(id, tid) VALUES ('m1', 1)");
        jdbc.update("INSERT INTO visit(id, tid) VALUES (1, 1), (2, 2)");
        // Of ids 1 and 4, only dept 1 is in tenant 1, so one row is deleted by setting its status
        // to 0; dept 4 keeps status 1.
        assertThat(api.deleteBy(depts().ids(Arrays.asList(1L, 4L)))).isEqualTo(1);
        assertThat(jdbc.queryForList("SELECT status FROM dept WHERE id IN (1, 4) ORDER BY id", Integer.class)).containsExactly(0, 1);
        // Memo's status is a String, so its soft delete writes DELETE.
        assertThat(api.deleteBy(SQuery.build(Memo.class).id("m1"))).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT status FROM memo", String.class)).isEqualTo("DELETE");
        // Visit has no status, so the row is removed outright, and tenant 2's visit 2 survives.
        assertThat(api.deleteBy(SQuery.build(Visit.class).ids(Arrays.asList(1L, 2L)))).isEqualTo(1);
        assertThat(jdbc.queryForList("SELECT id FROM visit", Long.class)).containsExactly(2L);
    }

    @Test
    void readsFindPageAndCount() {
        insertRows();
        // Default reads skip dept 3 (status 0) and dept 4 (tenant 2).
        assertThat(ids(depts())).containsExactly(1L, 2L, 5L, 6L);
        assertThat(api.findById(Dept.class, 1L).getName()).isEqualTo("研发");
        assertThat(api.findOne(depts().eq(Dept::getCode, "MK")).getId()).isEqualTo(2L);
        // Without an order, findFirst and findLast give the lowest and highest visible ids, 1 and
        // 6.
        assertThat(api.findFirst(depts()).getId()).isEqualTo(1L);
        assertThat(api.findLast(depts()).getId()).isEqualTo(6L);
        assertThat(api.exists(depts().eq(Dept::getCode, "MK"))).isTrue();
        assertThat(api.exists(depts().eq(Dept::getCode, "OLD"))).isFalse();
        // Over the visible ids 1, 2, 5 and 6, limitBy(2, 2) returns the second pair, 5 and 6.
        assertThat(api.limitBy(2, 2, depts().orderAsc(SQuery::idFun))).extracting(Dept::getId).containsExactly(5L, 6L);
        // pageBy also fills the total, 4, while records holds only page 1: ids 1 and 2.
        Page<Dept> page = api.pageBy(1, 2, depts().orderAsc(SQuery::idFun));
        assertThat(page.getTotal()).isEqualTo(4);
        assertThat(page.getRecords()).extracting(Dept::getId).containsExactly(1L, 2L);
        // A null start gives the first two ids in descending order, 6 and 5. Starting from 5
        // returns the ids below it, 2 and 1, so the start itself is excluded.
        assertThat(api.offsetBy(2, null, depts().orderDesc(SQuery::idFun))).extracting(Dept::getId).containsExactly(6L, 5L);
        assertThat(api.offsetBy(2, 5L, depts().orderDesc(SQuery::idFun))).extracting(Dept::getId).containsExactly(2L, 1L);
        assertThat(api.countBy(depts())).isEqualTo(4);

        // Inserts 3001 visits from MariaDB's seq_1_to_3001 sequence table; findBy asked for 5000
        // returns 3000, fewer than both the rows present and the number asked for.
        jdbc.update("INSERT INTO visit(staff_id, tid) SELECT seq, 1 FROM seq_1_to_3001");
        assertThat(api.findBy(5000, SQuery.build(Visit.class))).hasSize(3000);
    }

    @Test
    void limitByOneRowLocksItForUpdate() {
        insertRows();
        // Inside one transaction, limitBy(1, 1) with forUpdate locks dept 1 only: a second
        // connection's NOWAIT lock on row 1 throws, while row 2 can still be locked.
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            assertThat(api.limitBy(1, 1, depts().id(1L).forUpdate())).hasSize(1);
            // A plain JDBC connection outside Spring's transaction, so it competes for row locks
            // like any other client.
            try (Connection other = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "")) {
                assertThatThrownBy(() -> other.createStatement().executeQuery("SELECT id FROM dept WHERE id = 1 FOR UPDATE NOWAIT"))
                        .isInstanceOf(SQLException.class);
                assertThat(other.createStatement().executeQuery("SELECT id FROM dept WHERE id = 2 FOR UPDATE NOWAIT").next()).isTrue();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void conditionsMatchTheirRows() {
        insertRows();
        assertThat(ids(depts().eq(Dept::getCode, "RD"))).containsExactly(1L);
        // ne drops NULL as SQL does: excluding RD leaves 2 and 5 (empty code), but not 6, whose
        // code is NULL.
        assertThat(ids(depts().ne(Dept::getCode, "RD"))).containsExactly(2L, 5L);
        // Comparisons on order_no only ever see dept 1 (2) and dept 2 (1), since NULLs never
        // compare.
        assertThat(ids(depts().lt(Dept::getOrderNo, 2))).containsExactly(2L);
        assertThat(ids(depts().gt(Dept::getOrderNo, 1))).containsExactly(1L);
        assertThat(ids(depts().le(Dept::getOrderNo, 2))).containsExactly(1L, 2L);
        assertThat(ids(depts().ge(Dept::getOrderNo, 2))).containsExactly(1L);
        // The tenant filter still applies inside in, so asking for 4 adds nothing; a comma string
        // such as '1,5' works as the list.
        assertThat(ids(depts().in(Dept::getId, Arrays.asList(1L, 2L, 4L)))).containsExactly(1L, 2L);
        assertThat(ids(depts().in(Dept::getId, "1,5"))).containsExactly(1L, 5L);
        assertThat(ids(depts().notIn(Dept::getId, Collections.singletonList(1L)))).containsExactly(2L, 5L, 6L);
        // An empty list matches no rows rather than all of them, and count and page total agree at
        // zero.
        assertThat(ids(depts().in(Dept::getId, Collections.emptyList()))).isEmpty();
        assertThat(api.countBy(depts().in(Dept::getId, Collections.emptyList()))).isZero();
        assertThat(api.pageBy(1, 10, depts().in(Dept::getId, Collections.emptyList())).getTotal()).isZero();
        assertThat(ids(depts().like(Dept::getName, "研"))).containsExactly(1L);
        // likeRight matches a prefix, so R hits RD; LIKE_LEFT matches a suffix, so K hits MK.
        assertThat(ids(depts().likeRight(Dept::getCode, "R"))).containsExactly(1L);
        assertThat(ids(depts().where(SType.LIKE_LEFT, Dept::getCode, "K"))).containsExactly(2L);
        assertThat(ids(depts().notLike(Dept::getName, "研"))).containsExactly(2L, 5L, 6L);
        // isNull finds only dept 6, while isEmpty takes both NULL and the empty string (6 and 5),
        // and notEmpty excludes both.
        assertThat(ids(depts().isNull(Dept::getCode))).containsExactly(6L);
        assertThat(ids(depts().notNull(Dept::getCode))).containsExactly(1L, 2L, 5L);
        assertThat(ids(depts().isEmpty(Dept::getCode))).containsExactly(5L, 6L);
        assertThat(ids(depts().notEmpty(Dept::getCode))).containsExactly(1L, 2L);
        // range is inclusive, so 1 to 2 keeps both depts; rangeNe is exclusive, so 1 to 3 keeps
        // only order_no 2, which is dept 1.
        assertThat(ids(depts().range(Dept::getOrderNo, 1, 2))).containsExactly(1L, 2L);
        assertThat(ids(depts().rangeNe(Dept::getOrderNo, 1, 3))).containsExactly(1L);
        // notRange(2, 5) keeps order_no 1, dept 2; with a null lower bound, notRange(null, 1)
        // keeps what lies above 1, dept 1.
        assertThat(ids(depts().notRange(Dept::getOrderNo, 2, 5))).containsExactly(2L);
        assertThat(ids(depts().notRange(Dept::getOrderNo, null, 1))).containsExactly(1L);
        // sIn looks for one value inside the comma string: member_ids '1,2' contains 2 but not 3.
        assertThat(ids(depts().sIn(Dept::getMemberIds, 2))).containsExactly(1L);
        assertThat(ids(depts().sIn(Dept::getMemberIds, 3))).isEmpty();
        // apply compares two columns, leader_id > order_no, which holds only for dept 1 with 3 >
        // 2.
        assertThat(ids(depts().apply(SType.GT, Dept::getLeaderId, Dept::getOrderNo))).containsExactly(1L);
        // The conditions inside andOr are joined with OR: code RD or MK.
        assertThat(ids(depts().andOr(or -> or.eq(Dept::getCode, "RD").eq(Dept::getCode, "MK")))).containsExactly(1L, 2L);
        // Naming status explicitly lifts the default status filter, so the deleted dept 3 is
        // found.
        assertThat(ids(depts().eq(Dept::getStatus, 0))).containsExactly(3L);
    }

    @Test
    void shownFieldsAndCascadesFillTheRows() {
        insertRows();
        jdbc.update("INSERT INTO memo(id, content, tid) VALUES ('m1', '长文本', 1)");
        // findById returns every column, create_by included. showDefault leaves it out, show(name)
        // leaves code null, and onlyShowId leaves even name null.
        Dept shown = api.findById(Dept.class, 1L);
        assertThat(shown.getCreateBy()).isEqualTo("tester");
        assertThat(api.findOne(depts().id(1L).showDefault()).getCreateBy()).isNull();
        Dept named = api.findOne(depts().id(1L).show(Dept::getName));
        assertThat(named.getName()).isEqualTo("研发");
        assertThat(named.getCode()).isNull();
        assertThat(api.findOne(depts().id(1L).onlyShowId()).getName()).isNull();
        // content is select = false, so it stays null until showText(true) adds text columns to
        // the read.
        assertThat(api.findOne(SQuery.build(Memo.class)).getContent()).isNull();
        assertThat(api.findOne(SQuery.build(Memo.class).showText(true)).getContent()).isEqualTo("长文本");

        // Staffs come by dept_id with only names shown, so age stays null. The leader comes from
        // leader_id 3, which is 丙, and the members from member_ids '1,2', which are staff 1 and 2.
        Dept filled = api.findOne(depts().id(1L)
                .cascade(Dept::getStaffs, SCascade.build(Staff.class).show(Staff::getName))
                .cascade(Dept::getLeader, SCascade.build(Staff.class))
                .cascade(Dept::getMembers, SCascade.build(Staff.class)));
        assertThat(filled.getStaffs()).extracting(Staff::getName).containsExactly("甲", "乙");
        assertThat(filled.getStaffs().get(0).getAge()).isNull();
        assertThat(filled.getLeader().getName()).isEqualTo("丙");
        assertThat(filled.getMembers()).extracting(Staff::getId).containsExactly(1L, 2L);
        // From dept_ids '1,2', the depts come back as 2 and then 1, not in list order.
        Staff fromList = api.findOne(staffs().id(1L).cascade(Staff::getDepts, SCascade.build(Dept.class)));
        assertThat(fromList.getDepts()).extracting(Dept::getId).containsExactly(2L, 1L);
    }

    @Test
    void sumsGroupAndOrderOnSelectedColumns() {
        insertRows();
        // sumBy totals age over tenant 1's staff: 20 + 30 + 40 = 90.
        assertThat(api.sumBy(staffs().sumFields(Staff::getAge))).isEqualByComparingTo("90");
        // sumsBy returns the sums in an entity: age is 90, and id reads 3, matching the three rows
        // summed, as in the grouped case below.
        Staff sums = api.sumsBy(staffs().sumFields(Staff::getAge));
        assertThat(sums.getAge()).isEqualTo(90);
        assertThat(sums.getId()).isEqualTo(3L);
        // Grouped by dept_id, dept 1 sums 20 + 30 = 50 and dept 2 sums 40. The ids read 2 and 1,
        // the row count of each group rather than any staff id, since dept 2's only row is staff
        // 3.
        SQuery<Staff> grouped = staffs().groupBy(Staff::getDeptId).sumFields(Staff::getAge)
                .orderAsc(Staff::getName).orderDesc(Staff::getAge);
        List<Staff> groups = api.groupSumBy(grouped);
        assertThat(groups).extracting(Staff::getDeptId).containsExactly(1L, 2L);
        assertThat(groups).extracting(Staff::getAge).containsExactly(50, 40);
        assertThat(groups).extracting(Staff::getId).containsExactly(2L, 1L);
        // Asking for one row with ascending sums gives the first group, dept 2 at 40.
        assertThat(api.groupSumBy(1, staffs().groupBy(Staff::getDeptId).sumFields(Staff::getAge).orderAsc(Staff::getAge)))
                .extracting(Staff::getDeptId).containsExactly(2L);
        // Page 2 of size 1 over two groups ordered by sum: the total is 2, and the row is dept 1
        // at 50.
        Page<Staff> page = api.groupSumBy(2, 1, staffs().groupBy(Staff::getDeptId).sumFields(Staff::getAge).orderAsc(Staff::getAge));
        assertThat(page.getTotal()).isEqualTo(2);
        assertThat(page.getRecords()).extracting(Staff::getDeptId).containsExactly(1L);
    }

    @Test
    void joinsAndSubqueriesFilterOnTheOtherEntity() {
        insertRows();
        // The stored name is O'Re\il, with a quote and a backslash, the same value the inSql
        // condition below passes, so the subquery must escape both.
        jdbc.update("INSERT INTO dept(id, name, tid) VALUES (7, 'O''Re\\\\il', 1)");
        jdbc.update("INSERT INTO staff(id, dept_id, name, tid) VALUES (5, 7, '戊', 1)");
        // The ON condition narrows the result to dept 1's staff, with 乙 (30) before 甲 (20) by
        // descending age.
        assertThat(api.listBy(staffs().join(JoinType.LEFT, Dept.class, Staff::getDeptId, Dept::getId,
                on -> on.eq(Dept::getCode, "RD")).orderDesc(Staff::getAge))).extracting(Staff::getName).containsExactly("乙", "甲");
        // Ordering inside the join lambda sorts by the joined dept's order_no. Dept 7's NULL sorts
        // first in ascending order, so 戊 leads, and descending order gives dept ids 1, 1, 2, 7.
        assertThat(api.listBy(staffs().join(JoinType.INNER, Dept.class, Staff::getDeptId, Dept::getId,
                on -> on.orderAsc(Dept::getOrderNo))).get(0).getName()).isEqualTo("戊");
        assertThat(api.listBy(staffs().join(JoinType.INNER, Dept.class, Staff::getDeptId, Dept::getId,
                on -> on.orderDesc(Dept::getOrderNo)))).extracting(Staff::getDeptId).containsExactly(1L, 1L, 2L, 7L);
        assertThat(api.listBy(staffs().inSql(Dept.class, Staff::getDeptId, Dept::getId, in -> in.eq(Dept::getName, "O'Re\\il"))))
                .extracting(Staff::getName).containsExactly("戊");
        // Staff of the RD dept are excluded, leaving 丙 and 戊 in id order.
        assertThat(api.listBy(staffs().notInSql(Dept.class, Staff::getDeptId, Dept::getId, in -> in.eq(Dept::getCode, "RD"))
                .orderAsc(SQuery::idFun))).extracting(Staff::getName).containsExactly("丙", "戊");
    }

    @Test
    void otherTablesAreUsedForOneCallOnly() {
        jdbc.update("INSERT INTO dept(id, name, tid) VALUES (1, '本表', 1)");
        jdbc.update("INSERT INTO dept_archive(id, name, tid) VALUES (1, '归档', 1)");
        // table applies to one call only: the next plain listBy reads dept again.
        assertThat(api.listBy(depts().table("dept_archive"))).extracting(Dept::getName).containsExactly("归档");
        assertThat(api.listBy(depts())).extracting(Dept::getName).containsExactly("本表");
        assertThat(api.pageBy(1, 10, depts().table("dept_archive")).getTotal()).isEqualTo(1);
        assertThat(api.updateBy(SUpdate.build(Dept.class).table("dept_archive").id(1L).set(Dept::getName, "归档2"))).isTrue();
        Dept archived = dept(null, "新归档");
        // table$ on the entity sends this insert to dept_archive; the next saveOne without it
        // lands in dept.
        archived.setTable$("dept_archive");
        api.saveOne(archived);
        api.saveOne(dept(null, "新本表"));
        assertThat(jdbc.queryForList("SELECT name FROM dept_archive ORDER BY id", String.class)).containsExactly("归档2", "新归档");
        assertThat(jdbc.queryForList("SELECT name FROM dept ORDER BY id", String.class)).containsExactly("本表", "新本表");
    }

    @Test
    void andOrGroupsLimitUpdatesAndDeletes() {
        insertRows();
        // The andOr group is ANDed with dept_id = 1: the update reaches only 甲, and the delete
        // only 乙, whose status becomes 0.
        assertThat(api.updateBy(SUpdate.build(Staff.class).eq(Staff::getDeptId, 1L)
                .andOr(or -> or.eq(Staff::getName, "甲").eq(Staff::getName, "无")).set(Staff::getPerms, "lab:*"))).isTrue();
        assertThat(api.deleteBy(staffs().eq(Staff::getDeptId, 1L).andOr(or -> or.eq(Staff::getName, "乙").eq(Staff::getName, "无"))))
                .isEqualTo(1);
        assertThat(jdbc.queryForList("SELECT CONCAT(name, ':', IFNULL(perms, '-'), ':', status) FROM staff WHERE dept_id = 1 ORDER BY id",
                String.class)).containsExactly("甲:lab:*:1", "乙:-:0");
    }

    @Test
    void joinedQueriesKeepTheMainTableAlias() {
        insertRows();
        jdbc.update("INSERT INTO visit(staff_id, tid) VALUES (1, 1), (3, 1)");
        // Each query joins dept on code RD, leaving staff 1 (甲) and 2 (乙); the conditions added
        // afterwards must still reach staff's own columns through the join.
        java.util.function.Supplier<SQuery<Staff>> rd = () -> staffs().join(JoinType.INNER, Dept.class, Staff::getDeptId, Dept::getId,
                on -> on.eq(Dept::getCode, "RD"));
        // Visits exist for staff 1 and 3, so among the RD staff inSql keeps 甲 and notInSql keeps
        // 乙; the empty lambda adds no filter to the subquery.
        assertThat(api.listBy(rd.get().inSql(Visit.class, Staff::getId, Visit::getStaffId, in -> { })))
                .extracting(Staff::getName).containsExactly("甲");
        assertThat(api.listBy(rd.get().notInSql(Visit.class, Staff::getId, Visit::getStaffId, in -> { })))
                .extracting(Staff::getName).containsExactly("乙");
        // Starting from id 2 in descending order leaves only 甲.
        assertThat(api.offsetBy(5, 2L, rd.get().orderDesc(SQuery::idFun))).extracting(Staff::getName).containsExactly("甲");
        // dept_id equals id only for staff 1.
        assertThat(api.listBy(rd.get().apply(SType.EQ, Staff::getDeptId, Staff::getId))).extracting(Staff::getName).containsExactly("甲");
        // 乙's dept_ids is NULL, while 甲's is '1,2'.
        assertThat(api.listBy(rd.get().isEmpty(Staff::getDeptIds))).extracting(Staff::getName).containsExactly("乙");
    }

    @Test
    void otherTablesNeitherLeakFromAFailedUpdateNorLoseTheWriteBack() {
        jdbc.update("INSERT INTO dept(id, name, tid) VALUES (1, '本表', 1), (2, '本表2', 1)");
        // The failed update had pointed at dept_archive; the next plain read still goes to dept.
        assertThatThrownBy(() -> api.updateBy(SUpdate.build(Dept.class).table("dept_archive").id(1L).up(Dept::getOrderNo, "many")));
        assertThat(api.listBy(depts())).extracting(Dept::getName).containsExactly("本表", "本表2");
        Dept one = dept(null, "归档1");
        Dept batched = dept(null, "归档2");
        // Each archived dept carries a new leader, so saveOne and saveBatch must both write the
        // leader ids into dept_archive; dept's own rows keep leader_id NULL.
        for (Dept archived : Arrays.asList(one, batched)) {
            archived.setTable$("dept_archive");
            archived.setLeader(staff("领导"));
        }
        api.saveOne(one);
        api.saveBatch(Collections.singletonList(batched));
        assertThat(jdbc.queryForList("SELECT leader_id FROM dept_archive ORDER BY id", Long.class))
                .containsExactly(one.getLeader().getId(), batched.getLeader().getId());
        assertThat(jdbc.queryForList("SELECT leader_id FROM dept", Long.class)).containsOnlyNulls();
    }

    @Test
    void listColumnsAreStoredAsCommaStrings() {
        // The type handlers work both ways: [3,4] and [a,b] are stored as '3,4' and 'a,b' and read
        // back as lists.
        Staff staff = staff("列");
        staff.setDeptIds(Arrays.asList(3L, 4L));
        staff.setTags(Arrays.asList("a", "b"));
        api.saveOne(staff);
        assertThat(jdbc.queryForMap("SELECT dept_ids, tags FROM staff")).containsEntry("dept_ids", "3,4").containsEntry("tags", "a,b");
        Staff read = api.findById(Staff.class, staff.getId());
        assertThat(read.getDeptIds()).containsExactly(3L, 4L);
        assertThat(read.getTags()).containsExactly("a", "b");
    }

    @Test
    void proxyGuardsRefuseBadCallsBeforeAnySql() {
        // Each of these calls is refused with the PARAMS_ERROR description, and the final count
        // shows that no row was written.
        assertThatThrownBy(() -> api.saveOne(null)).hasMessage(ResultCode.PARAMS_ERROR.desc());
        assertThatThrownBy(() -> api.saveBatch(Arrays.asList(dept(null, "a"), null))).hasMessage(ResultCode.PARAMS_ERROR.desc());
        assertThatThrownBy(() -> api.updateBatchBy(Collections.<SUpdate<Dept>>emptyList())).hasMessage(ResultCode.PARAMS_ERROR.desc());
        assertThatThrownBy(() -> api.listBy(null)).hasMessage(ResultCode.PARAMS_ERROR.desc());
        // Empty save and insert batches simply return true, while an empty updateBatchBy is
        // refused above.
        assertThat(api.saveBatch(Collections.<Dept>emptyList())).isTrue();
        assertThat(api.saveBatchIgnore(Collections.<Dept>emptyList())).isTrue();
        assertThat(api.insertBatch(Collections.<Dept>emptyList(), true)).isTrue();
        assertThat(api.saveBatchTx(Collections.emptyList())).isTrue();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM dept", Integer.class)).isZero();
    }
}
