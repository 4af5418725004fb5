package com.elsalor.framework.core.service;

import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.elsalor.framework.core.sql.SEntity;
import com.elsalor.framework.core.sql.SQuery;
import com.elsalor.framework.core.sql.SUpdate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * Title: ApiService
 */
public interface ApiService {

    /**
     * ormList组装查询时的最大值
     */
    int FIND_BY_MAX_SIZE = 3000;
    /**
     * 默认批量处理长度
     */
    int DEFAULT_BATCH_SIZE = 1000;

    /**
     * 保存一个实体
     *
     * @param entity 实体
     * @return true
     */
    <SE extends SEntity<SE>> boolean saveOne(@NotNull SE entity);

    /**
     * 批量保存实体集合 注: 底层使用非事务任务循环插入
     *
     * @param entityList 实体集合
     * @return true
     */
    <SE extends SEntity<SE>> boolean saveBatch(@NotNull Collection<SE> entityList);

    /**
     * 批量保存实体集合 (忽略重复数据) 注: 底层使用非事务任务循环插入
     *
     * @param entityList 实体集合
     * @return true
     */
    <SE extends SEntity<SE>> boolean saveBatchIgnore(@NotNull Collection<SE> entityList);


    /**
     * 批量插入 只能相同表和相同字段的集合 内部构建SQL，主键重复报异常
     *
     * @param entityList      entityList
     * @param <SE>            <SE>
     * @return boolean
     */
    default <SE extends SEntity<SE>> boolean insertBatch(@NotNull Collection<SE> entityList) {
        // Defaults to throwing on a duplicate primary key rather than skipping the row.
        return insertBatch(entityList, false);
    }

    /**
     * 批量插入 只能相同表和相同字段的集合 内部构建SQL
     *
     * @param entityList      entityList
     * @param ignoreDuplicate ignoreDuplicate true 忽略重复，false 主键重复报异常
     * @param <SE>            <SE>
     * @return boolean
     */
    <SE extends SEntity<SE>> boolean insertBatch(@NotNull Collection<SE> entityList, boolean ignoreDuplicate);

    /**
     * 批量保存实体集合 (忽略重复数据) 注: 底层使用事务批量插入
     *
     * @param entityList 实体集合
     * @return true
     */
    boolean saveBatchTx(@NotNull Collection<Object> entityList);

    /**
     * 根据实体字段值更新
     *
     * @param updateChain 要更新的内容
     * @param <SE>        实体
     * @return true 操作成功
     */
    <SE extends SEntity<SE>> boolean updateBy(@NotNull SUpdate<SE> updateChain);

    /**
     * 批量执行更新操作
     *
     * @param updateList 更新集合
     * @return boolean
     */
    <SE extends SEntity<SE>> boolean updateBatchBy(@NotNull Collection<SUpdate<SE>> updateList);

    /**
     * 批量执行更新操作（独立)
     *
     * @param updateList updateList
     * @return true
     */
    boolean updateBatch(@NotNull Collection<SUpdate<?>> updateList);

    /**
     * 根据 entity 条件，删除记录
     *
     * @param queryChain 实体对象封装操作类
     */
    <SE extends SEntity<SE>> int deleteBy(@NotNull SQuery<SE> queryChain);

    /**
     * 通过ID查询
     *
     * @param clazz 实体类
     * @param pk    主键ID
     * @return SE
     */
    default <SE extends SEntity<SE>> SE findById(@NotNull Class<SE> clazz, @NotNull Serializable pk) {
        // Goes through findOne, so at most one row is fetched.
        return findOne(new SQuery<>(clazz).id(pk));
    }

    /**
     * 查找集合第一个元素
     *
     * @param queryChain 查询条件
     */
    default <SE extends SEntity<SE>> SE findFirst(@NotNull SQuery<SE> queryChain) {
        // 根据id正序查找一条
        return findOne(queryChain.orderAsc(SQuery::idFun));
    }

    /**
     * 查询集合最后一个元素
     *
     * @param queryChain 查询条件
     */
    default <SE extends SEntity<SE>> SE findLast(@NotNull SQuery<SE> queryChain) {
        // 根据id倒序查找一条
        return findOne(queryChain.orderDesc(SQuery::idFun));
    }

    /**
     * 查询符合条件的第一条
     *
     * @param queryChain 查询条件
     * @return r
     */
    default <SE extends SEntity<SE>> SE findOne(@NotNull SQuery<SE> queryChain) {
        // Asks for a single row. A null or empty result gives null, never an exception.
        List<SE> list = findBy(1, queryChain);
        return null != list && list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 根据 entity 条件，查找多条记录（最多FIND_BY_MAX_SIZE条）
     *
     * @param size       查询条数
     * @param queryChain 查询条件
     */
    default <SE extends SEntity<SE>> List<SE> findBy(int size, @NotNull SQuery<SE> queryChain) {
        // The requested size is capped at FIND_BY_MAX_SIZE, so findBy(5000, q) returns at most
        // 3000 rows. The start passed to limitBy is always 1.
        return limitBy(1, Math.min(size, ApiService.FIND_BY_MAX_SIZE), queryChain);
    }

    /**
     * 判断数据是否存在
     *
     * @param queryChain 查询条件
     * @return true 存在
     */
    default <SE extends SEntity<SE>> boolean exists(@NotNull SQuery<SE> queryChain) {
        // Only the id column is selected, and existence means findOne returned non-null.
        return null != findOne(queryChain.onlyShowId());
    }

    /**
     * 根据 entity 条件，查询全部记录
     *
     * @param queryChain 查询条件
     */
    <SE extends SEntity<SE>> List<SE> listBy(@NotNull SQuery<SE> queryChain);


    /**
     * 根据 entity 条件，查询全部记录（并翻页）
     *
     * @param pageNum    页号
     * @param pageSize   单页大小
     * @param queryChain 查询条件
     */
    <SE extends SEntity<SE>> Page<SE> pageBy(int pageNum, int pageSize, @NotNull SQuery<SE> queryChain);

    /**
     * 根据数据库limit查询
     *
     * @param start      起始位置
     * @param limit      查询数量
     * @param queryChain 查询条件
     * @return List<SE>
     */
    <SE extends SEntity<SE>> List<SE> limitBy(int start, int limit, @NotNull SQuery<SE> queryChain);

    /**
     * 使用带有 WHERE 子句的limit查询
     *
     * @param limit      限制数量
     * @param offset     偏移量
     * @param queryChain 查询条件
     * @return List<SE>
     */
    <SE extends SEntity<SE>> List<SE> offsetBy(int limit, Long offset, @NotNull SQuery<SE> queryChain);

    /**
     * 根据 entity条件，查询数量
     *
     * @param queryChain 查询条件
     */
    <SE extends SEntity<SE>> long countBy(@NotNull SQuery<SE> queryChain);


    /**
     * 根据 entity条件，对第一个求和字段求和
     *
     * @param queryChain 查询条件
     */
    default <SE extends SEntity<SE>> BigDecimal sumBy(@NotNull SQuery<SE> queryChain) {
        // Only the first sum field is read, so the query needs at least one sum field, or get(0)
        // throws.
        SE entity = sumsBy(queryChain);
        String sumField = queryChain.getSumFields().get(0).getName();
        Object obj = ReflectUtil.getFieldValue(entity, sumField);
        // A null sum, as when no rows match, becomes BigDecimal.ZERO. Other values convert through
        // toString, so a Long 12 gives 12 and a Double 1.5 gives 1.5.
        return obj == null ? BigDecimal.ZERO : new BigDecimal(obj.toString());
    }

    /**
     * 根据 entity条件，对求和字段求和
     *
     * @param queryChain 查询条件
     */
    <SE extends SEntity<SE>> SE sumsBy(@NotNull SQuery<SE> queryChain);

    /**
     * 根据 entity 条件，使用组求和，等同limit
     *
     * @param queryChain 查询条件
     * @return List<SE>
     */
    <SE extends SEntity<SE>> List<SE> groupSumBy(@NotNull SQuery<SE> queryChain);

    /**
     * 根据 entity 条件，使用组求和
     *
     * @param limit      限制个数
     * @param queryChain 查询条件
     * @return List<SE>
     */
    <SE extends SEntity<SE>> List<SE> groupSumBy(int limit, @NotNull SQuery<SE> queryChain);

    /**
     * 根据 entity 条件，使用组求和，等同表+翻页
     *
     * @param pageNum    页码
     * @param pageSize   每页记录数
     * @param queryChain 查询条件
     */
    <SE extends SEntity<SE>> Page<SE> groupSumBy(int pageNum, int pageSize, @NotNull SQuery<SE> queryChain);
}
