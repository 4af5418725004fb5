/*
 * Turns SEntity beans and SQuery/SUpdate chains into MyBatis-Plus and MPJ join wrappers and runs
 * them through mappers looked up as Spring beans. Saves pick insert or update per entity through
 * checkAndSetId, which makes an empty String key a UUID and pins the tenant id from the login
 * token on updates. @Cascade fields are then saved, synced or deleted, and may hand back link
 * values that need a second update of the parent. Queries go through getQueryWrapper, which adds
 * tenant and not-deleted defaults, joins or IN subqueries, grouping and ordering; fillBean then
 * loads linked rows for any cascade fields the query asked for. The mapper caches and the dynamic
 * table name in STable are shared, so a table name must be set right before the mapper call it is
 * meant for.
 */
package com.elsalor.framework.core.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.dynamic.datasource.annotation.DSTransactional;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;
import com.elsalor.framework.biz.util.LoginUtil;
import com.elsalor.framework.biz.util.TokenUtil;
import com.elsalor.framework.core.base.Cascade;
import com.elsalor.framework.core.base.Constant;
import com.elsalor.framework.core.enums.BaseEnum;
import com.elsalor.framework.core.holder.RequestHolder;
import com.elsalor.framework.core.holder.SpringHolder;
import com.elsalor.framework.core.service.ApiService;
import com.elsalor.framework.core.sql.JoinType;
import com.elsalor.framework.core.sql.OrderNo;
import com.elsalor.framework.core.sql.SApply;
import com.elsalor.framework.core.sql.SEntity;
import com.elsalor.framework.core.sql.SField;
import com.elsalor.framework.core.sql.SQuery;
import com.elsalor.framework.core.sql.STable;
import com.elsalor.framework.core.sql.SType;
import com.elsalor.framework.core.sql.SUpdate;
import com.elsalor.framework.core.sql.SValue;
import com.elsalor.framework.core.util.BeanUtil;
import com.elsalor.framework.core.util.DiffUtil;
import com.elsalor.framework.core.util.FieldUtil;
import com.github.yulichang.base.MPJBaseMapper;
import com.github.yulichang.query.MPJQueryWrapper;
import com.github.yulichang.toolkit.JoinWrappers;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class ApiServiceImpl implements ApiService {

    /**
     * Used for error logging here and also handed to SqlHelper.executeBatch for its batch
     * sessions.
     */
    protected Log log = LogFactory.getLog(ApiServiceImpl.class);

    /**
     * Filled lazily by getBaseMapper, keyed by entity class; once a class is in, later calls skip
     * the Spring lookup.
     */
    private static final Map<Class<?>, BaseMapper<?>> BASE_MAPPER_CACHE = new ConcurrentHashMap<>();
    /**
     * Kept apart from BASE_MAPPER_CACHE because join queries need the MPJBaseMapper type; both
     * caches resolve the same bean names.
     */
    private static final Map<Class<?>, MPJBaseMapper<?>> MPJ_MAPPER_CACHE = new ConcurrentHashMap<>();

    /**
     * Position i in a query's apply list takes aliases[i], both in setApplyWrapper and in the
     * apply ordering of getQueryWrapper, so the two must walk the list in the same order; the main
     * table is always "t", which is not in this list.
     */
    private static final String[] aliases = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s".split(",");

    /**
     * Looks up the bean "<SimpleName>Mapper" first and falls back to the lower-first form, e.g.
     * entity User tries "UserMapper", then "userMapper"; the result is cached per class.
     */
    private <T> BaseMapper<T> getBaseMapper(Class<T> clazz) {
        if (BASE_MAPPER_CACHE.containsKey(clazz)) {
            return (BaseMapper<T>) BASE_MAPPER_CACHE.get(clazz);
        }
        String mapperName = clazz.getSimpleName() + "Mapper";
        boolean hasMapper = SpringHolder.hasBean(mapperName);
        BaseMapper<T> mapper = SpringHolder.getBean(hasMapper ? mapperName : StrUtil.lowerFirst(mapperName));
        BASE_MAPPER_CACHE.put(clazz, mapper);
        return mapper;
    }

    /**
     * Sets the dynamic table name before handing out the mapper, so the statement run right after
     * uses that table; a null or empty name leaves STable as it was.
     */
    private <T> BaseMapper<T> getBaseMapper(Class<T> clazz, String table) {
        setDynamicTableName(table);
        return getBaseMapper(clazz);
    }

    /**
     * Same bean-name rule and caching as getBaseMapper, but the table name is set even on a cache
     * hit because it belongs to the coming call, not to the cached mapper.
     */
    private <T> MPJBaseMapper<T> getMPJMapper(Class<T> clazz, String table) {
        setDynamicTableName(table);
        if (MPJ_MAPPER_CACHE.containsKey(clazz)) {
            return (MPJBaseMapper<T>) MPJ_MAPPER_CACHE.get(clazz);
        }
        String mapperName = clazz.getSimpleName() + "Mapper";
        boolean hasMapper = SpringHolder.hasBean(mapperName);
        MPJBaseMapper<T> mapper = SpringHolder.getBean(hasMapper ? mapperName : StrUtil.lowerFirst(mapperName));
        MPJ_MAPPER_CACHE.put(clazz, mapper);
        return mapper;
    }

    /**
     * Builds a sparse bean holding only the primary key and the re-update fields, so the follow-up
     * updateById is aimed at the saved row and carries just the link values cascade produced;
     * every other field stays at its default.
     */
    private <T> T copyNewBean(Class<T> clazz, T entity, List<ReUpdate> reUpdateList) {
        T newBean = ReflectUtil.newInstance(clazz);
        String idName = FieldUtil.getPriKeyName(clazz);
        BeanUtil.setFieldValue(newBean, idName, BeanUtil.getFieldValue(entity, idName));
        for (ReUpdate reUpdate : reUpdateList) {
            BeanUtil.setFieldValue(newBean, reUpdate.fieldName, reUpdate.fieldValue);
        }
        return newBean;
    }

    /**
     * Returns true when the row must be inserted because the id is empty. A String key without
     * IdType.AUTO gets a 32-character hex UUID with the dashes stripped. When an id is present,
     * the entity's tid is overwritten with the token's tenant, and the update reaches only a row
     * of that tenant.
     */
    private <T> boolean checkAndSetId(Class<T> clazz, T entity) {
        Field keyField = FieldUtil.getPriKeyField(clazz);
        Object idVal = ReflectUtil.getFieldValue(entity, keyField);
        // An id that checkValNull counts as empty marks the entity for insert, whatever the key
        // type.
        if (StringUtils.checkValNull(idVal)) {
            // Only String keys get a generated value here; an empty non-String key is inserted as
            // is.
            if (keyField.getType() == String.class) {
                TableId tableId = keyField.getAnnotation(TableId.class);
                // IdType.AUTO leaves the key to the database, so no UUID is written in that case.
                if (tableId == null || tableId.type() != IdType.AUTO) {
                    // 自动生成UUID，唯一ID
                    String uuid = UUID.randomUUID().toString().replace("-", "");
                    ReflectUtil.setFieldValue(entity, keyField.getName(), uuid);
                }
            }
            // Insert path: the tenant field is not touched here, so an inserted entity keeps the
            // tid it came with.
            return true;
        } else {
            resetTidForEntity(entity);
        }
        return false;
    }

    @DSTransactional
    @Override
    public <T extends SEntity<T>> boolean saveOne(T entity) {
        // Null input is logged and reported as false instead of throwing, so no transaction
        // rollback is forced.
        if (null == entity) {
            log.error("参数错误!entity=" + entity);
            return false;
        }
        Class<T> clazz = (Class<T>) entity.getClass();
        // The mapper and table name are set before checkAndSetId so the insert or update below
        // runs against the entity's table$.
        BaseMapper<T> mapper = getBaseMapper(clazz, entity.getTable$());
        boolean isInsert = checkAndSetId(clazz, entity);
        // retBool is true only for a count of at least one, so an update that matches no row of
        // this tenant returns false and skips cascading.
        if (!SqlHelper.retBool(isInsert ? mapper.insert(entity) : mapper.update(entity, idInTenant(entity)))) {
            return false;
        }

        // 级联操作
        List<ReUpdate> reUpdateList = cascade(clazz, entity, isInsert ? Save.Insert : Save.Update, false);
        if (CollUtil.isNotEmpty(reUpdateList)) {
            // The mapper is fetched again because cascade saves other entities and can change the
            // dynamic table name; re-fetching restores the parent's table$ before the second
            // update.
            return SqlHelper.retBool(getBaseMapper(clazz, entity.getTable$()).updateById(copyNewBean(clazz, entity, reUpdateList)));
        }
        return true;
    }

    @DSTransactional
    public <T extends SEntity<?>> boolean saveBatch(Collection<T> entityList, boolean doCascade) {
        if (CollUtil.isEmpty(entityList) || BaseEnum.hasAny(entityList, Objects::isNull)) {
            log.error("entity为空!entityList=" + entityList);
            return false;
        }
        // The first element's class stands for all elements, so the batch must hold one entity
        // type; the mapper is resolved once for it.
        Class<T> clazz = (Class<T>) CollUtil.get(entityList, 0).getClass();
        BaseMapper<T> mapper = getBaseMapper(clazz);
        if (CollUtil.hasNull(entityList)) {
            log.error("参数错误entity=null!entityList=" + entityList);
            return false;
        }
        for (T entity : entityList) {
            boolean isInsert = checkAndSetId(clazz, entity);
            // Set per entity and after checkAndSetId, because each entity may carry its own table$
            // and a cascade of the previous entity may have changed STable.
            setDynamicTableName(entity.getTable$());
            int back = isInsert ? mapper.insert(entity) : mapper.update(entity, idInTenant(entity));
            if (!SqlHelper.retBool(back)) {
                throw new RuntimeException("执行失败!back=" + back + ",entity=" + entity);
            }
            if (doCascade) {
                // 级联操作
                List<ReUpdate> reList = cascade(clazz, entity, isInsert ? Save.Insert : Save.Update, false);
                if (CollUtil.isNotEmpty(reList)) {
                    // Re-resolved with the entity's table so the re-update of link fields goes
                    // back to the parent's table after cascade changed it.
                    int result = getBaseMapper(clazz, entity.getTable$()).updateById(copyNewBean(clazz, entity, reList));
                    if (!SqlHelper.retBool(result)) {
                        throw new RuntimeException("执行失败!back=" + result);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes the current token's tenant into a field literally named "tid"; with no tid in the
     * login info this is 0, so an update then targets tenant 0.
     */
    private <T> void resetTidForEntity(T entity) {
        if (entity == null) return;
        if (ReflectUtil.hasField(entity.getClass(), "tid")) {
            ReflectUtil.setFieldValue(entity, "tid", getTidByToken());
        }
    }

    /**
     * Matches the entity's id and, when it has a tid, the tid that checkAndSetId gave it, so an
     * update by id never reaches a row of another tenant.
     */
    private <T> UpdateWrapper<T> idInTenant(T entity) {
        Class<?> clazz = entity.getClass();
        // Example: id "a1" on an entity with tid 7 gives WHERE id = 'a1' AND tid = 7, with column
        // names taken from FieldUtil rather than the field names.
        UpdateWrapper<T> wrapper = new UpdateWrapper<T>().eq(FieldUtil.getColumnByBean(clazz, FieldUtil.getPriKeyName(clazz)), FieldUtil.getPriKeyFieldVal(entity));
        return ReflectUtil.hasField(clazz, "tid") ? wrapper.eq(FieldUtil.getColumnByBean(clazz, "tid"), ReflectUtil.getFieldValue(entity, "tid")) : wrapper;
    }

    /**
     * 批量保存
     * <p>
     * 没有主键:String类型主键会默认使用唯一ID作为主键.
     *
     * @param entityList 实体集合
     * @param doCascade  是否级联保存
     * @param <T>        实体类型
     * @return 结果
     */
    @DSTransactional
    <T> boolean saveBatchIgnore(Collection<T> entityList, boolean doCascade) {
        if (CollUtil.isEmpty(entityList) || BaseEnum.hasAny(entityList, Objects::isNull)) {
            log.error("entity为空!entityList=" + entityList);
            return false;
        }
        // The first element's class is used for every element, and its mapper type is found by the
        // lower-first bean name only, e.g. "userMapper", unlike getBaseMapper which tries
        // "UserMapper" first.
        Class<T> clazz = (Class<T>) CollUtil.get(entityList, 0).getClass();
        Class<?> mapperClass = SpringHolder.getType(StrUtil.lowerFirst(clazz.getSimpleName()) + "Mapper");
        List<T> insertList = new ArrayList<>();
        List<T> updateList = new ArrayList<>();
        // Entities are split up front because inserts and updates use different mapped statements
        // in separate batch runs; checkAndSetId also fills UUIDs and tids here.
        for (T entity : entityList) {
            if (checkAndSetId(clazz, entity)) {
                insertList.add(entity);
            } else {
                updateList.add(entity);
            }
        }
        String insertSqlStatement = SqlHelper.getSqlStatement(mapperClass, SqlMethod.INSERT_ONE);
        // Batch-session insert: no dynamic table name is set per item, so each item's table$ is
        // not applied on this path.
        boolean insertOk = SqlHelper.executeBatch(clazz, log, insertList, DEFAULT_BATCH_SIZE,
                (sqlSession, item) -> sqlSession.insert(insertSqlStatement, item));

        // One ParamMap is shared; its entity and wrapper entries are replaced for each item before
        // the update runs.
        MapperMethod.ParamMap<Object> param = new MapperMethod.ParamMap<>();
        // Used only for the cascade re-update below, which writes by primary key alone.
        String updateSqlStatement = SqlHelper.getSqlStatement(mapperClass, SqlMethod.UPDATE_BY_ID);
        // The generic UPDATE statement is used for the main updates so that the idInTenant wrapper
        // adds the tenant condition to each row.
        String tenantUpdateStatement = SqlHelper.getSqlStatement(mapperClass, SqlMethod.UPDATE);
        boolean updateOk = SqlHelper.executeBatch(clazz, log, updateList, DEFAULT_BATCH_SIZE, (sqlSession, item) -> {
            param.put(Constants.ENTITY, item);
            param.put(Constants.WRAPPER, idInTenant(item));
            sqlSession.update(tenantUpdateStatement, param);
        });

        // 级联操作
        if ((insertOk || updateOk) && doCascade) {
            List<T> newUpdateList = new ArrayList<>();
            for (T bean : insertList) {
                List<ReUpdate> reUpdateList = cascade(clazz, bean, Save.Insert, true);
                if (CollUtil.isNotEmpty(reUpdateList)) {
                    newUpdateList.add(copyNewBean(clazz, bean, reUpdateList));
                }
            }
            for (T bean : updateList) {
                List<ReUpdate> reUpdateList = cascade(clazz, bean, Save.Update, true);
                if (CollUtil.isNotEmpty(reUpdateList)) {
                    newUpdateList.add(copyNewBean(clazz, bean, reUpdateList));
                }
            }
            if (CollUtil.isNotEmpty(newUpdateList)) {
                // On this path the method returns the re-update result rather than insertOk ||
                // updateOk.
                return SqlHelper.executeBatch(clazz, log, newUpdateList, DEFAULT_BATCH_SIZE, (sqlSession, item) -> {
                    param.put(Constants.ENTITY, item);
                    sqlSession.update(updateSqlStatement, param);
                });
            }
        }

        // Without cascades, either batch succeeding counts as success.
        return insertOk || updateOk;
    }

    @DSTransactional
    @Override
    public <SE extends SEntity<SE>> boolean saveBatch(Collection<SE> entityList) {
        // Cascades are always on through this entry point.
        return saveBatch(entityList, true);
    }

    @Override
    public <SE extends SEntity<SE>> boolean saveBatchIgnore(Collection<SE> entityList) {
        // Delegates with cascading on; transaction handling is on the package-level method it
        // calls.
        return saveBatchIgnore(entityList, true);
    }

    @DSTransactional
    @Override
    public <SE extends SEntity<SE>> boolean insertBatch(@NotNull Collection<SE> entityList, boolean ignore) {
        if (CollUtil.isEmpty(entityList) || BaseEnum.hasAny(entityList, Objects::isNull)) {
            log.error("entity为空!entityList=" + entityList);
            return false;
        }
        Class<SE> clazz = (Class<SE>) CollUtil.get(entityList, 0).getClass();
        // The ignore path writes through one batch session and does not run checkAndSetId, so keys
        // are not generated here; only tids are reset to the token's tenant.
        if (ignore) {
            Class<?> mapperClass = SpringHolder.getType(StrUtil.lowerFirst(clazz.getSimpleName()) + "Mapper");
            for (SE entity : entityList) {
                resetTidForEntity(entity);
            }
            String insertSqlStatement = SqlHelper.getSqlStatement(mapperClass, SqlMethod.INSERT_ONE);
            // No dynamic table name is set per entity on this path.
            return SqlHelper.executeBatch(clazz, log, entityList, DEFAULT_BATCH_SIZE,
                    (sqlSession, item) -> sqlSession.insert(insertSqlStatement, item));
        } else {
            // Plain path: one insert per entity with its own table$, throwing on the first failure
            // so the transaction rolls back; tids are left as given.
            BaseMapper<SE> mapper = getBaseMapper(clazz);
            for (SE entity : entityList) {
                setDynamicTableName(entity.getTable$());
                if (!SqlHelper.retBool(mapper.insert(entity))) {
                    throw new RuntimeException("执行失败!entity=" + entity);
                }
            }
            return true;
        }
    }

    /**
     * 动态表名取自实体的table$字段
     */
    @DSTransactional
    @Override
    public boolean saveBatchTx(Collection<Object> entityList) {
        if (CollUtil.isEmpty(entityList) || BaseEnum.hasAny(entityList, Objects::isNull)) {
            log.error("entity为空!entityList=" + entityList);
            return false;
        }
        // Entities may be of different classes, since class, mapper and table are resolved per
        // element; cascade saves child lists through this method and nothing here cascades
        // further.
        for (Object entity : entityList) {
            Class<Object> clazz = (Class<Object>) entity.getClass();
            BaseMapper<Object> mapper = getBaseMapper(clazz);
            Object table$ = BeanUtil.getFieldValue(entity, "table$");
            // A null or empty table$ sets nothing, so STable keeps whatever name it last held.
            setDynamicTableName(table$ == null ? null : table$.toString());
            // Same insert-or-update rule as saveOne: empty id inserts, otherwise update limited to
            // id plus the token's tenant.
            int back = checkAndSetId(clazz, entity) ? mapper.insert(entity) : mapper.update(entity, idInTenant(entity));
            if (!SqlHelper.retBool(back)) {
                throw new RuntimeException("执行失败!back=" + back + ",entity=" + entity);
            }
        }
        return true;
    }

    @Override
    public <SE extends SEntity<SE>> boolean updateBy(SUpdate<SE> chain) {
        // Validation problems are logged and returned as false, while updateBatchBy and
        // updateBatch throw on the same message.
        String result = checkUpdateChain(chain);
        if (null != result) {
            log.error(result);
            return false;
        }
        // retBool turns an update matching zero rows into false.
        return SqlHelper.retBool(updateByChain(chain));
    }

    /**
     * The update is built before the mapper sets the dynamic table name, so a chain that fails to
     * build leaves no table name behind for the next statement.
     */
    private <SE extends SEntity<?>> int updateByChain(SUpdate<SE> chain) {
        UpdateWrapper<SE> wrapper = getUpdateWrapper(chain);
        // A null entity means only the SET clauses and conditions of the wrapper shape the
        // statement.
        return getBaseMapper(chain.getClazz(), chain.getTable()).update(null, wrapper);
    }

    /**
     * Returns an error message, or null when the chain has a class, at least one query condition
     * and at least one field to set; the condition rule keeps the update from relying on the
     * tenant filter alone.
     */
    private String checkUpdateChain(SUpdate<?> chain) {
        if (null == chain || null == chain.getClazz()) {
            return "参数错误!updateChain=" + chain;
        }
        if (CollUtil.isEmpty(chain.getQueryList())) {
            return "必须含有查询条件!updateChain=" + chain;
        }
        if (CollUtil.isEmpty(chain.getUpdateList())) {
            return "必须含有更新字段!updateChain=" + chain;
        }
        return null;
    }

    @DSTransactional
    @Override
    public <SE extends SEntity<SE>> boolean updateBatchBy(Collection<SUpdate<SE>> chains) {
        if (CollUtil.isEmpty(chains) || BaseEnum.hasAny(chains, e -> null == e || null == e.getClazz())) {
            log.error("参数错误!updateChainList=" + chains);
            return false;
        }
        for (SUpdate<SE> chain : chains) {
            String result = checkUpdateChain(chain);
            if (null != result) {
                throw new RuntimeException(result);
            }
            int back = updateByChain(chain);
            // Any chain matching no row throws, so one stale condition rolls back the whole batch.
            if (!SqlHelper.retBool(back)) {
                throw new RuntimeException("运行错误!updateChain=" + chain + ",back=" + back);
            }
        }
        return true;
    }

    @DSTransactional
    @Override
    public boolean updateBatch(Collection<SUpdate<?>> chains) {
        if (CollUtil.isEmpty(chains) || BaseEnum.hasAny(chains, e -> null == e || null == e.getClazz())) {
            log.error("参数错误!updateChainList=" + chains);
            return false;
        }
        for (SUpdate<?> chain : chains) {
            String result = checkUpdateChain(chain);
            if (null != result) {
                throw new RuntimeException(result);
            }
            int back = updateByChain(chain);
            if (!SqlHelper.retBool(back)) {
                throw new RuntimeException("运行错误!updateChain=" + chain + ",back=" + back);
            }
        }
        return true;
    }

    @Override
    public <SE extends SEntity<SE>> int deleteBy(SQuery<SE> query) {
        Class<SE> clazz = getClazz(query);
        QueryWrapper<SE> deleteWrapper = getDeleteWrapper(query);
        // A class with a "status" field is soft-deleted: only the status is written, using the
        // delete marker for its type.
        if (ReflectUtil.hasField(clazz, "status")) {
            // A blank entity carries just the status value into update(entity, wrapper), so the
            // other columns are left as they are.
            SE entity = ReflectUtil.newInstance(clazz);
            Field field = ReflectUtil.getField(clazz, "status");

            if (String.class == field.getType()) {
                BeanUtil.setFieldValue(entity, "status", Constant.DELETE_STATUS_STR);
            } else if (Integer.class == field.getType()) {
                BeanUtil.setFieldValue(entity, "status", Constant.DELETE_STATUS);
            } else {
                throw new RuntimeException("status类型错误!type=" + field.getType());
            }
            // Returns the affected row count, so 0 means no match; cascade treats only a negative
            // count as an error.
            return getBaseMapper(clazz, query.getTable()).update(entity, deleteWrapper);
        } else {
            // Without a status field rows are removed; the delete wrapper still adds the tenant
            // condition when the class has tid.
            return getBaseMapper(clazz, query.getTable()).delete(deleteWrapper);
        }
    }

    /**
     * Throws instead of returning null so callers can use the class directly; the query methods
     * call it before touching the mapper.
     */
    private <T extends SEntity<?>> Class<T> getClazz(SQuery<T> query) {
        if (null == query || null == query.getClazz()) {
            throw new RuntimeException("参数错误!query=null或者query.getClazz()=null");
        }
        return query.getClazz();
    }

    public <SE extends SEntity<SE>> List<SE> getList(Class<SE> clazz, String table, AbstractWrapper<SE, String, ?> wrapper) {
        // getQueryWrapper builds an MPJQueryWrapper only when the query has a join apply, and the
        // exact class is compared to pick the join mapper.
        if (wrapper.getClass() == MPJQueryWrapper.class) {
            return getMPJMapper(clazz, table).selectJoinList(clazz, (MPJQueryWrapper<SE>) wrapper);
        } else {
            return getBaseMapper(clazz, table).selectList(wrapper);
        }
    }

    @Override
    public <SE extends SEntity<SE>> List<SE> listBy(SQuery<SE> query) {
        // An IN condition with an empty collection means nothing can match, so an empty list is
        // returned without running SQL.
        if (this.hasNoQuery(query)) return new ArrayList<>();

        AbstractWrapper<SE, String, ?> wrapper = getQueryWrapper(query, true);
        List<SE> list = getList(getClazz(query), query.getTable(), wrapper);
        // fillBean fills @Cascade fields in place and returns the same list when there is
        // something to fill.
        return fillBean(list, query);
    }

    @Override
    public <SE extends SEntity<SE>> Page<SE> pageBy(int page, int size, SQuery<SE> query) {
        // Page is raised to at least 1 and a size below 1 becomes 10, e.g. pageBy(0, 0, q) asks
        // for page 1 of 10 rows.
        page = page < 1 ? 1 : page;
        size = size < 1 ? 10 : size;
        // Empty page with total 0 and searchCount false, so no count query runs.
        if (this.hasNoQuery(query)) return new Page<>(page, size, 0, false);
        AbstractWrapper<SE, String, ?> wrapper = getQueryWrapper(query, true);
        Page<SE> pageInfo;
        if (wrapper.getClass() == MPJQueryWrapper.class) {
            pageInfo = getMPJMapper(getClazz(query), query.getTable())
                    .selectJoinPage(new Page<>(page, size), query.getClazz(), (MPJQueryWrapper<SE>) wrapper);
        } else {
            pageInfo = getBaseMapper(getClazz(query), query.getTable()).selectPage(new Page<>(page, size), wrapper);
        }
        // The return value is ignored because fillBean writes into the records list itself.
        fillBean(pageInfo.getRecords(), query);
        return pageInfo;
    }

    @Override
    public <SE extends SEntity<SE>> List<SE> limitBy(int page, int size, SQuery<SE> query) {
        page = page < 1 ? 1 : page;
        size = size < 1 ? 10 : size;
        if (this.hasNoQuery(query)) return new ArrayList<>();
        AbstractWrapper<SE, String, ?> wrapper = getQueryWrapper(query, true);
        // FOR UPDATE is added only for a single-row fetch, locking that row for the rest of the
        // surrounding transaction.
        if (query.isForUpdate() && size == 1) {
            // Offset is (page - 1) * size, e.g. page 3, size 20 gives "LIMIT 40,20".
            wrapper.last("LIMIT " + ((page - 1) * size) + "," + size + " FOR UPDATE");
        } else {
            wrapper.last("LIMIT " + ((page - 1) * size) + "," + size);
        }
        List<SE> list = getList(getClazz(query), query.getTable(), wrapper);
        return fillBean(list, query);
    }

    @Override
    public <SE extends SEntity<SE>> List<SE> offsetBy(int size, Long nextId, SQuery<SE> query) {
        size = size < 1 ? 10 : size;
        if (this.hasNoQuery(query)) return new ArrayList<>();
        AbstractWrapper<SE, String, ?> wrapper = getQueryWrapper(query, true);
        // A null or non-positive nextId fetches the first slice with no key condition.
        if (nextId == null || nextId <= 0) {
            // do nothing
        } else {
            // Keyset paging: after id 100 with size 20, a descending primary-key order gives WHERE
            // id < 100 LIMIT 20, any other order gives id > 100; the "t." prefix avoids an
            // ambiguous column when joined.
            if (isIdDesc(query)) {
                wrapper.lt((this.hasJoin(query) ? "t." : "") + query.getPriKey(), nextId);
            } else {
                wrapper.gt((this.hasJoin(query) ? "t." : "") + query.getPriKey(), nextId);
            }
        }
        // No offset is used; the key condition above does the skipping.
        wrapper.last("LIMIT " + size);
        List<SE> list = getList(getClazz(query), query.getTable(), wrapper);
        return fillBean(list, query);
    }

    @Override
    public <SE extends SEntity<SE>> long countBy(SQuery<SE> query) {
        if (this.hasNoQuery(query)) return 0;

        // Ordering is turned off and select is false, so the count carries no column list and no
        // ORDER BY.
        AbstractWrapper<SE, String, ?> wrapper = getQueryWrapper(query.notOrderBy(), false);
        Long count;
        if (wrapper.getClass() == MPJQueryWrapper.class) {
            count = getMPJMapper(getClazz(query), query.getTable()).selectJoinCount((MPJQueryWrapper<SE>) wrapper);
        } else {
            count = getBaseMapper(getClazz(query), query.getTable()).selectCount(wrapper);
        }
        // A null count from the mapper is reported as 0.
        return null == count ? 0 : count;
    }

    @Override
    public <SE extends SEntity<SE>> SE sumsBy(SQuery<SE> query) {
        Class<SE> clazz = getClazz(query);
        if (this.hasNoQuery(query)) {
            // With an empty IN condition a blank instance is returned, so callers get zeros or
            // nulls rather than a null result.
            return ReflectUtil.newInstance(clazz);
        }
        // One row holding the sums, with the row count in the primary-key field.
        return getBaseMapper(clazz, query.getTable()).selectOne(getGroupSumWrapper(query, true));
    }

    @Override
    public <SE extends SEntity<SE>> List<SE> groupSumBy(SQuery<SE> query) {
        if (this.hasNoQuery(query)) return new ArrayList<>();

        return getBaseMapper(getClazz(query), query.getTable()).selectList(getGroupSumWrapper(query, false));
    }

    @Override
    public <SE extends SEntity<SE>> List<SE> groupSumBy(int size, SQuery<SE> query) {
        if (this.hasNoQuery(query)) return new ArrayList<>();
        QueryWrapper<SE> wrapper = getGroupSumWrapper(query, false);
        // Unlike limitBy, the size is not clamped, so the caller's value goes straight into LIMIT.
        wrapper.last("LIMIT " + size);
        return getBaseMapper(getClazz(query), query.getTable()).selectList(wrapper);
    }

    @Override
    public <SE extends SEntity<SE>> Page<SE> groupSumBy(int page, int size, SQuery<SE> query) {
        // page and size are passed through unchanged here.
        if (this.hasNoQuery(query)) return new Page<>(page, size, 0, false);
        return getBaseMapper(getClazz(query), query.getTable()).selectPage(new Page<>(page, size), getGroupSumWrapper(query, false));
    }

    public <SE extends SEntity<SE>> QueryWrapper<SE> getGroupSumWrapper(SQuery<SE> query, boolean sum) {
        // Sum mode needs at least one sum field and group mode at least one group field; a null
        // first entry counts as missing.
        if (sum && (CollUtil.isEmpty(query.getSumFields()) || query.getSumFields().get(0) == null)) {
            throw new RuntimeException("必须传入sumField！query=" + query);
        } else if (!sum && (CollUtil.isEmpty(query.getGrpFields()) || query.getGrpFields().get(0) == null)) {
            throw new RuntimeException("必须传入grpField！query=" + query);
        }
        List<String> sumFields = getColumns(query.getSumFields());
        List<String> grpFields = getColumns(query.getGrpFields());

        // Built with ordering off, so only the orders re-added below reach the SQL.
        QueryWrapper<SE> wrapper = (QueryWrapper<SE>) getQueryWrapper(query.notOrderBy(), false);
        query.getOrderByFields().forEach(sValue -> {
            String clnName = sValue.getField().getColumnName();
            // Only selected columns can be ordered by, so an order on any other field is logged
            // and dropped rather than sent to the database.
            if (sumFields.contains(clnName) || grpFields.contains(clnName) || query.getPriKey().equals(clnName)) {
                wrapper.orderBy(true, sValue.getSType() == SType.ORDER_BY_ASC, clnName);
            } else {
                log.error("字段:" + sValue.getField().getName() + ",不在sumFields和grpFields中,不能用于排序");
            }
        });
        // Sums are aliased to their own column so the results map back onto the same entity
        // fields, with 0 instead of NULL for groups with no values.
        String tpl = "IFNULL(sum({}), 0) as {}";
        // Example: group field dept, sum field amount, primary key id gives SELECT dept, count(0)
        // as id, IFNULL(sum(amount), 0) as amount ... GROUP BY dept, so each group's row count
        // lands in the id field.
        if (CollUtil.isNotEmpty(grpFields)) {
            grpFields.add("count(0) as " + query.getPriKey());
            grpFields.addAll(sumFields.stream().map(v -> StrUtil.format(tpl, v, v)).collect(Collectors.toList()));
            wrapper.select(ArrayUtil.toArray(grpFields, String.class));
        } else {
            List<String> clns = sumFields.stream().map(v -> StrUtil.format(tpl, v, v)).collect(Collectors.toList());
            clns.add("count(0) as " + query.getPriKey());
            wrapper.select(clns.toArray(new String[0]));
        }
        return wrapper;
    }

    /**
     * 级联操作
     *
     * @param bean   实体
     * @param save   保存
     * @param ignore 是否批量忽略方式保存
     * @param clazz  实体类
     * @param <SE>   实体类型
     * @return 需要重新更新的字段
     */
    @DSTransactional
    private <SE> List<ReUpdate> cascade(Class<SE> clazz, SE bean, Save save, boolean ignore) {
        List<ReUpdate> reUpdateList = new ArrayList<>();
        // Every field of the class is checked, and only those with @Cascade and save() true take
        // part.
        for (Field field : ReflectUtil.getFields(clazz)) {
            Cascade cascade = FieldUtil.getCascade(field);
            if (cascade != null && cascade.save()) {
                Object fieldVal = BeanUtil.getFieldValue(bean, field.getName());
                Object linkFrom = BeanUtil.getFieldValue(bean, cascade.thisField());
                // Skipped when the field or the parent's link value is null, so a null child list
                // leaves existing children untouched; a single child linked by its own id is still
                // saved, and its new id is written back below.
                if (fieldVal == null || linkFrom == null && (fieldVal instanceof List || !FieldUtil.getPriKeyName(fieldVal.getClass()).equals(cascade.linkField()))) {
                    continue;
                }
                // For a List field the element type is the linked class; otherwise the field's own
                // type is.
                Class<?> linkClazz = List.class == field.getType() ? FieldUtil.getFieldClass(field) : field.getType();
                if (save == Save.Insert || save == Save.Update) {
                    // List children all get the parent's link value copied into their link field,
                    // and their existing ids are collected to decide what to keep.
                    if (List.class == field.getType()) {
                        List<Object> newList = (List<Object>) fieldVal;
                        List<Object> idList = new ArrayList<>(newList.size());
                        if (CollUtil.isNotEmpty(newList)) {
                            for (Object obj : newList) {
                                BeanUtil.setFieldValue(obj, cascade.linkField(), linkFrom);
                                Object idVal = BeanUtil.getFieldValue(obj, FieldUtil.getPriKeyName(linkClazz));
                                if (idVal != null) {
                                    idList.add(idVal);
                                }
                            }
                        }
                        SQuery sQuery = new SQuery(linkClazz).where(SType.EQ, cascade.linkField(), linkFrom);
                        // On update, stored children of this parent whose ids are not in the new
                        // list are deleted through deleteBy; e.g. stored A, B, C and new list A
                        // plus a new D removes B and C.
                        if (save == Save.Update && deleteBy((SQuery) sQuery.notIn(SQuery::idFun, idList)) < 0) {
                            throw new RuntimeException(StrUtil.format("cascade[同步删除错误，{}.{}={}错误]", linkClazz, cascade.linkField(), linkFrom));
                        }
                        if (CollUtil.isNotEmpty(newList) && CollUtil.isNotEmpty(idList)) {
                            // Children that already have ids are compared with their stored rows
                            // through DiffUtil.getDiff, and that result is what gets saved.
                            SQuery diffQuery = (SQuery) new SQuery(linkClazz).in(SQuery::idFun, idList);
                            newList = DiffUtil.getDiff(newList, this.listBy(diffQuery));
                        }
                        if (CollUtil.isNotEmpty(newList)) {
                            boolean noCascade = false;
                            // Children are saved without cascading further; ignore picks the
                            // batch-session path, otherwise saveBatchTx saves each child in turn.
                            if (ignore ? !saveBatchIgnore(newList, noCascade) : !saveBatchTx(newList)) {
                                throw new RuntimeException("cascade[同步保存错误，保存=" + newList + "错误]");
                            }
                        }
                    } else if (String.class != field.getType()) {
                        BeanUtil.setFieldValue(fieldVal, cascade.linkField(), linkFrom);
                        if (!saveBatchTx(CollUtil.toList(fieldVal))) {
                            throw new RuntimeException("cascade[同步保存错误，保存对象=" + fieldVal + "错误]");
                        }
                        // 主表主键名
                        String thisIdName = FieldUtil.getPriKeyName(clazz);
                        // 附表主键
                        String linkIdName = FieldUtil.getPriKeyName(linkClazz);
                        // 主表不是主键时，附表为主键 且 附表主键重新赋值再调用一次update
                        if (!thisIdName.equals(cascade.thisField()) && linkIdName.equals(cascade.linkField())) {
                            // 主表字段的值
                            Object oldFieldVal = BeanUtil.getFieldValue(bean, cascade.thisField());
                            // 新的相关联主键值
                            Object newFieldVal = BeanUtil.getFieldValue(fieldVal, linkIdName);
                            if (oldFieldVal == null || newFieldVal != null && !oldFieldVal.toString().equals(newFieldVal.toString())) {
                                reUpdateList.add(new ReUpdate(cascade.thisField(), newFieldVal));
                            }
                        }
                    }
                } else {
                    // Delete mode removes all children linked by linkField, except for String
                    // cascade fields.
                    if (String.class != field.getType() && deleteBy(new SQuery(linkClazz).where(SType.EQ, cascade.linkField(), linkFrom)) < 0) {
                        throw new RuntimeException(StrUtil.format("cascade[同步删除错误，{}.{}={}错误]", linkClazz, cascade.linkField(), linkFrom));
                    }
                }
            }
        }
        return reUpdateList;
    }

    private <T extends SEntity<?>> List<T> fillBean(List<T> beans, SQuery<T> sQuery) {
        // A null list or query gives a new empty list instead of the input.
        if (beans == null || sQuery == null || sQuery.getClazz() == null) {
            return new ArrayList<>();
        }
        Class<T> clazz = sQuery.getClazz();
        if (CollUtil.isEmpty(beans) || MapUtil.isEmpty(sQuery.getCascadeMap())) return beans;
        Map<String, FillBeanVo> casMap = new HashMap<>();
        for (T bean : beans) {
            // Each requested cascade field found on the bean class needs @Cascade; fields missing
            // from the class are skipped.
            for (SField<?> sField : sQuery.getCascadeMap().keySet()) {
                String fieldName = sField.getName();
                Field field = ReflectUtil.getField(bean.getClass(), fieldName);
                if (field == null) continue;
                Cascade cascade = FieldUtil.getCascade(field);
                if (null == cascade) {
                    throw new RuntimeException("类[" + clazz + "]这个字段[" + fieldName + "]没有级联@Cascade！");
                }
                Object linkFrom = BeanUtil.getFieldValue(bean, cascade.thisField());
                if (linkFrom == null || StrUtil.isEmpty(linkFrom.toString())) continue;
                List<Object> arr;
                // Link values may be a List, a comma-separated string or a single value, e.g.
                // "1,2" becomes ["1","2"].
                if (List.class.isAssignableFrom(linkFrom.getClass())) {
                    arr = new ArrayList<>((List<String>) linkFrom);
                } else if (linkFrom.toString().contains(",")) {
                    arr = StrUtil.split(linkFrom.toString(), ",").stream().map(e -> (Object) e).collect(Collectors.toList());
                } else {
                    arr = CollUtil.toList(linkFrom);
                }
                // Values from all beans are merged per field without duplicates, so beans with
                // "1,2" and "2,3" give one query over 1, 2 and 3.
                if (casMap.get(fieldName) == null) {
                    casMap.put(fieldName, new FillBeanVo(cascade, field, sQuery.getCascadeMap().get(sField), arr));
                } else {
                    for (Object linkObj : arr) {
                        if (!casMap.get(fieldName).values.contains(linkObj)) {
                            casMap.get(fieldName).values.add(linkObj);
                        }
                    }
                }
            }
        }
        if (MapUtil.isEmpty(casMap)) {
            return beans;
        } else {
            for (String key : casMap.keySet()) {
                FillBeanVo fbVo = casMap.get(key);
                // One query per cascade field, ordered by order_no and then id ascending, so list
                // fields are filled in that order.
                List<T> list = listBy((SQuery) new SQuery(fbVo.linkClass)
                        .where(SType.IN, fbVo.linkField, fbVo.values)
                        .show(fbVo.showFields)
                        .orderNo(OrderNo.ASC)
                        .orderAsc(SQuery::idFun));
                // Each bean then takes its own matches from the shared result through getValue.
                for (T bean : beans) {
                    BeanUtil.setFieldValue(bean, key,
                            fbVo.getValue(list, BeanUtil.getFieldValue(bean, fbVo.thisField)));
                }
            }
            return beans;
        }
    }

    private <T extends SEntity<?>> QueryWrapper<T> getDeleteWrapper(SQuery<T> query) {
        if (null == query || null == query.getClazz()) {
            throw new RuntimeException("参数错误!");
        }
        Class<T> clazz = query.getClazz();
        QueryWrapper<T> wrapper = new QueryWrapper<T>();
        if (CollUtil.isNotEmpty(query.getQueryList())) {
            query.getQueryList().forEach(sValue -> setQueryWrapper(clazz, wrapper, sValue));
        }
        // Unlike query wrappers, no status filter is added here, so the delete also reaches rows
        // already marked deleted.
        query.getAndOrList().forEach(v -> setAndOrWrapper(clazz, wrapper, v.getQueryList(), null));
        if (ReflectUtil.hasField(clazz, "tid")) {
            SValue sValue = new SValue(SType.EQ, new SField<>(clazz, "tid"), getTidByToken());
            setQueryWrapper(clazz, wrapper, sValue);
        }
        return wrapper;
    }

    private <T extends SEntity<?>> UpdateWrapper<T> getUpdateWrapper(SUpdate<?> sUpdate) {
        if (null == sUpdate || null == sUpdate.getClazz() || CollUtil.isEmpty(sUpdate.getQueryList())) {
            throw new RuntimeException("参数错误!");
        }
        Class<T> clazz = (Class<T>) sUpdate.getClazz();
        // UP and DN become e.g. "stock = IFNULL(stock, 0) <key> 5", with the operator taken from
        // the type's key, so a NULL column counts as 0.
        String udSql = "{} = IFNULL({}, 0) {} {}";
        UpdateWrapper<T> updateWrapper = new UpdateWrapper<>();
        for (SValue sVal : sUpdate.getUpdateList()) {
            if (sVal == null || sVal.getField() == null || sVal.getField().getName() == null || sVal.getSType() == null) {
                throw new RuntimeException("updateChain.updateList有问题!value=" + sVal);
            }
            String cln = sVal.getField().getColumnName();
            if (sVal.getSType() == SType.UP || sVal.getSType() == SType.DN) {
                // The amount is put into the SQL text itself, so it is first forced through
                // toNumberLiteral to be plain numeric text.
                updateWrapper.setSql(StrUtil.format(udSql, cln, cln, sVal.getSType().getKey(), toNumberLiteral(sVal)));
            } else if (sVal.getSType() == SType.SET) {
                // SET values are bound as parameters.
                updateWrapper.set(cln, sVal.getValue());
            } else {
                throw new RuntimeException("类型错误!type=" + sVal.getSType());
            }
        }

        if (CollUtil.isNotEmpty(sUpdate.getQueryList())) {
            sUpdate.getQueryList().forEach(sValue -> setQueryWrapper(clazz, updateWrapper, sValue));
        }
        sUpdate.getAndOrList().forEach(v -> setAndOrWrapper(clazz, updateWrapper, v.getQueryList(), null));
        // The tenant condition from the token is added last, after the caller's conditions.
        if (ReflectUtil.hasField(clazz, "tid")) {
            SValue sValue = new SValue(SType.EQ, new SField<>(clazz, "tid"), getTidByToken());
            setQueryWrapper(clazz, updateWrapper, sValue);
        }
        return updateWrapper;
    }

    private static String toNumberLiteral(SValue sVal) {
        Object value = sVal.getValue();
        if (value == null) {
            return "null";
        }
        try {
            // Parsed as BigDecimal and printed without exponent, e.g. " 12.50 " gives "12.50" and
            // "1E+3" gives "1000"; text that is not a number throws.
            return new BigDecimal(String.valueOf(value).trim()).toPlainString();
        } catch (NumberFormatException e) {
            throw new RuntimeException("updateChain.updateList有问题!value=" + sVal);
        }
    }

    private <T extends SEntity<?>> void setApplyWrapper(boolean hasJoin, AbstractWrapper<T, String, ?> qWrapper, List<SApply<?, T>> applyList) {
        if (null == qWrapper || CollUtil.isEmpty(applyList)) return;
        // Example: the first apply on table dept with thisField id and otherField dept_id gives
        // "dept a on a.id = t.dept_id", placed after the join type's string form and "JOIN".
        String tplSql = "{} {} on {}.{} = t.{}";
        for (int i = 0; i < applyList.size(); i++) {
            SApply<?, T> s = applyList.get(i);
            String alias = aliases[i];
            Class<?> oClass = s.getClazz();
            JoinType type = s.getJoinType();

            String bTable = getTableName(oClass);
            String bColumn = s.getThisField().getColumnName();
            String aColumn = s.getOtherField().getColumnName();

            if (type == JoinType.LEFT || type == JoinType.RIGHT || type == JoinType.INNER) {
                // addQuery puts the tenant and not-deleted defaults of the joined class into the
                // apply's own condition list before they are written.
                this.addQuery(oClass, s.getQueryList());
                s.getQueryList().forEach(v -> setQueryWrapper(oClass, qWrapper, v, alias));
                s.getAndOrList().forEach(v -> setAndOrWrapper(oClass, qWrapper, v.getQueryList(), alias));
                // The cast relies on getQueryWrapper having built an MPJQueryWrapper, which it
                // does when hasJoin finds a join-type apply.
                MPJQueryWrapper<T> sWrapper = (MPJQueryWrapper<T>) qWrapper;
                // 这里的t必须小写
                String joinSql = StrUtil.format(tplSql, bTable, alias, alias, bColumn, aColumn);
                sWrapper.join(type + " JOIN", true, joinSql);
            } else if (type == JoinType.INSQL || type == JoinType.NOTINSQL) {
                // Inside the subquery the alias is used only when the outer query is joined,
                // matching the "t." prefix put on the outer column.
                String childAlias = hasJoin ? alias : null;
                QueryWrapper<?> bWrapper = new QueryWrapper<>();
                this.addQuery(oClass, s.getQueryList());
                s.getQueryList().forEach(v -> setQueryWrapper(oClass, bWrapper, v, childAlias));
                s.getAndOrList().forEach(v -> setAndOrWrapper(oClass, bWrapper, v.getQueryList(), childAlias));
                // The subquery conditions are inlined as literals by toSql, because the subquery
                // is handed over as raw SQL and its own parameters would not travel with it.
                String sql = StrUtil.format("SELECT DISTINCT {} FROM {} {}", bColumn, hasJoin ? bTable + " " + alias : bTable, toSql(bWrapper));
                // Since addQuery runs first, a joined class with tid or status always has
                // conditions, so its subquery is always applied.
                if (CollUtil.isNotEmpty(s.getQueryList()) || CollUtil.isNotEmpty(s.getAndOrList())) {
                    if (type == JoinType.INSQL) {
                        qWrapper.inSql((hasJoin ? "t." : "") + aColumn, sql);
                    } else {
                        qWrapper.notInSql((hasJoin ? "t." : "") + aColumn, sql);
                    }
                }
            }
        }
    }

    private void addQuery(Class<?> clazz, List<SValue> queryList) {
        // Caller-supplied conditions on tid or status win; otherwise the token's tenant is added,
        // and the passed list itself grows.
        if (ReflectUtil.hasField(clazz, "tid") && !BaseEnum.hasAny(queryList, c -> "tid".equals(c.getField().getColumnName()))) {
            Field field = ReflectUtil.getField(clazz, "tid");
            queryList.add(new SValue(SType.EQ, new SField<>(field), getTidByToken()));
        }
        if (ReflectUtil.hasField(clazz, "status") && !BaseEnum.hasAny(queryList, c -> "status".equals(c.getField().getColumnName()))) {
            Field field = ReflectUtil.getField(clazz, "status");
            // Not-deleted means a String status unequal to the delete marker, or an Integer status
            // greater than it.
            if (String.class == field.getType()) {
                queryList.add(new SValue(SType.NE, new SField<>(field), Constant.DELETE_STATUS_STR));
            } else if (Integer.class == field.getType()) {
                queryList.add(new SValue(SType.GT, new SField<>(field), Constant.DELETE_STATUS));
            }
        }
    }

    private void setAndOrWrapper(Class<?> clazz, AbstractWrapper<?, String, ?> qWrapper, List<SValue> queryList, String alias) {
        if (null == qWrapper || CollUtil.isEmpty(queryList)) return;
        // Each condition is preceded by or(), so the group's conditions are joined with OR inside
        // one AND(...).
        qWrapper.and(wrapper -> queryList.forEach(sValue -> {
            wrapper.or();
            setQueryWrapper(clazz, wrapper, sValue, alias);
        }));
    }

    private String getToken() {
        return TokenUtil.getToken(RequestHolder.getRequestMayNull());
    }

    /**
     * Falls back to 0 when the login info has no tid, so unauthenticated calls filter and write
     * tenant 0.
     */
    private long getTidByToken() {
        return com.elsalor.framework.core.util.MapUtil.getLong(LoginUtil.getInfo(this.getToken()), "tid", 0L);
    }

    private <T extends SEntity<T>> AbstractWrapper<T, String, ?> getQueryWrapper(SQuery<T> query, boolean select) {
        boolean hasJoin = this.hasJoin(query);

        Class<T> clazz = getClazz(query);
        // A join apply switches to an MPJ wrapper whose main table is referred to as "t", and
        // every main-table column below is prefixed with it.
        AbstractWrapper<T, String, ?> wrapper = hasJoin ? JoinWrappers.query(clazz) : new QueryWrapper<T>();
        if (hasJoin && select) {
            MPJQueryWrapper<T> newWrapper = (MPJQueryWrapper<T>) wrapper;
            // Select priority: only the key, then the listed show fields, then all but
            // SPECIAL_COLUMNS, then every column; when none applies no select is set and the
            // mapper's own column list is used.
            if (query.isOnlyShowId()) {
                newWrapper.select("t." + FieldUtil.getColumnByBean(clazz, query.getPriKey()));
            } else if (CollUtil.isNotEmpty(query.getShowFields())) {
                newWrapper.select(true, this.getColumns(query.getShowFields()).stream().map(v -> "t." + v).collect(Collectors.toList()));
            } else if (query.isShowDefault()) {
                newWrapper.select(clazz, info -> !SPECIAL_COLUMNS.contains(info.getColumn()));
            } else if (query.isShowText() || FieldUtil.noTextField(clazz)) {
                newWrapper.select("t.*");
            }
        } else if (select) {
            QueryWrapper<T> newWrapper = (QueryWrapper<T>) wrapper;
            if (query.isOnlyShowId()) {
                newWrapper.select(FieldUtil.getColumnByBean(clazz, query.getPriKey()));
            } else if (CollUtil.isNotEmpty(query.getShowFields())) {
                newWrapper.select(ArrayUtil.toArray(this.getColumns(query.getShowFields()), String.class));
            } else if (query.isShowDefault()) {
                newWrapper.select(clazz, info -> !SPECIAL_COLUMNS.contains(info.getColumn()));
            } else if (query.isShowText() || FieldUtil.noTextField(clazz)) {
                newWrapper.select("*");
            }
        }

        // Defaults are added before the conditions are written, so tenant and status filters go
        // into the same WHERE.
        this.addQuery(clazz, query.getQueryList());
        query.getQueryList().forEach(v -> setQueryWrapper(clazz, wrapper, v, hasJoin ? "t" : null));
        query.getAndOrList().forEach(v -> setAndOrWrapper(clazz, wrapper, v.getQueryList(), hasJoin ? "t" : null));
        setApplyWrapper(hasJoin, wrapper, query.getApplyList());

        if (CollUtil.isNotEmpty(query.getGrpFields())) {
            if (hasJoin) {
                wrapper.groupBy(this.getColumns(query.getGrpFields()).stream().map(v -> "t." + v).collect(Collectors.toList()));
            } else {
                wrapper.groupBy(this.getColumns(query.getGrpFields()));
            }
        }

        // Order: order_no first when requested and the class has orderNo, then explicit fields,
        // then each apply's fields under its alias.
        if (!query.isNotOrderBy()) {
            if (query.getOrderNo() != null && ReflectUtil.hasField(clazz, "orderNo")) {
                wrapper.orderBy(true, query.getOrderNo() == OrderNo.ASC,
                        (hasJoin ? "t." : "") + "order_no");
            }
            if (!CollUtil.isEmpty(query.getOrderByFields())) {
                query.getOrderByFields().forEach(sValue ->
                        wrapper.orderBy(true,
                                sValue.getSType() == SType.ORDER_BY_ASC,
                                (hasJoin ? "t." : "") + sValue.getField().getColumnName())
                );
            }
            if (!CollUtil.isEmpty(query.getApplyList())) {
                for (int i = 0; i < query.getApplyList().size(); i++) {
                    // Uses the same position-to-alias mapping as setApplyWrapper, so each apply's
                    // order columns match its join alias.
                    String alias = aliases[i];
                    SApply<?, T> apply = query.getApplyList().get(i);
                    if (!CollUtil.isEmpty(apply.getOrderByFields())) {
                        apply.getOrderByFields().forEach(sValue ->
                                wrapper.orderBy(true,
                                        sValue.getSType() == SType.ORDER_BY_ASC,
                                        alias + "." + sValue.getField().getColumnName())
                        );
                    }
                }
            }
        }
        return wrapper;
    }

    /**
     * Convenience form without an alias, used for delete and update wrappers, which never join.
     */
    private static <T> void setQueryWrapper(Class<T> clazz, AbstractWrapper<?, String, ?> wrapper, SValue sValue) {
        setQueryWrapper(clazz, wrapper, sValue, null);
    }

    /**
     * 设置查询条件
     *
     * @param wrapper 查询器
     * @param sValue  查询条件
     * @param <T>     实体类型
     */
    private static <T> void setQueryWrapper(Class<T> clazz, AbstractWrapper<?, String, ?> wrapper, SValue sValue, String alias) {
        if (null == wrapper || null == sValue || null == sValue.getSType() || null == sValue.getField()) {
            throw new RuntimeException(StrUtil.format("参数错误!wrapper={},value={}", wrapper, sValue));
        }
        SType sType = sValue.getSType();
        String fieldName = sValue.getField().getName();
        // The column is resolved against the given class, so the field must belong to that entity.
        String column = FieldUtil.getColumnByBean(clazz, fieldName);
        String clnName = StrUtil.isNotEmpty(alias) ? alias + "." + column : column;
        // An SField value compares two columns as raw SQL, e.g. "t.start_time < t.end_time"; only
        // the six comparison types are allowed.
        if (sValue.getValue().getClass() == SField.class) {
            SField<T> value = (SField<T>) sValue.getValue();
            String clnValue = (StrUtil.isNotEmpty(alias) ? alias + "." : "") + FieldUtil.getColumnByBean(clazz, value.getName());
            List<SType> canApplies = Arrays.asList(SType.EQ, SType.NE, SType.LT, SType.GT, SType.LE, SType.GE);
            if (!canApplies.contains(sType)) {
                throw new RuntimeException("apply暂不支持这个类型!QueryType=" + sType);
            }
            wrapper.apply(true, clnName + " " + sType.getKey() + " " + clnValue);
        } else {
            Object value = sValue.getValue();
            Collection<?> cValue;
            switch (sType) {
                case EQ:
                    wrapper.eq(clnName, value);
                    break;
                case NE:
                    wrapper.ne(clnName, value);
                    break;
                case LT:
                    wrapper.lt(clnName, value);
                    break;
                case GT:
                    wrapper.gt(clnName, value);
                    break;
                case LE:
                    wrapper.le(clnName, value);
                    break;
                case GE:
                    wrapper.ge(clnName, value);
                    break;
                case IN:
                case NOT_IN:
                    // A String is split on commas, e.g. "1,2" becomes IN ('1','2'); Integer or
                    // Long becomes a single-value list.
                    cValue = getCValue(sValue);
                    if (String.class == value.getClass() || Integer.class == value.getClass() || Long.class == value.getClass() || value instanceof Collection) {
                        if (CollUtil.isNotEmpty(cValue)) {
                            if (sType == SType.IN) {
                                wrapper.in(clnName, cValue);
                            } else {
                                wrapper.notIn(clnName, cValue);
                            }
                        } else if (sType == SType.IN && cValue != null) {
                            wrapper.apply("1=2");
                        }
                    } else {
                        throw new RuntimeException("暂时不支持In类型!value=" + value);
                    }
                    break;
                case LIKE:
                    wrapper.like(clnName, value);
                    break;
                case LIKE_RIGHT:
                    wrapper.likeRight(clnName, value);
                    break;
                case LIKE_LEFT:
                    wrapper.likeLeft(clnName, value);
                    break;
                case NOT_LIKE:
                    wrapper.notLike(clnName, value);
                    break;
                case IS_NULL:
                    wrapper.isNull(clnName);
                    break;
                case NOT_NULL:
                    wrapper.isNotNull(clnName);
                    break;
                // Builds (col = '' OR col IS NULL).
                case IS_EMPTY:
                    if (wrapper instanceof UpdateWrapper) {
                        UpdateWrapper<T> updateWrapper = (UpdateWrapper<T>) wrapper;
                        updateWrapper.and(child -> child.eq(clnName, "").or().isNull(clnName));
                    } else {
                        wrapper.and(child -> child.eq(clnName, "").or().isNull(clnName));
                    }
                    break;
                // Both conditions are needed: col <> '' alone does not exclude NULL.
                case NOT_EMPTY:
                    wrapper.ne(clnName, "");
                    wrapper.isNotNull(clnName);
                    break;
                // The first two elements are the range bounds and a null bound is skipped, e.g.
                // RANGE [null, 10] gives only col <= 10; RANGE is inclusive and RANGE_NE
                // exclusive.
                case RANGE:
                case RANGE_NE:
                case NOT_RANGE:
                    if (value instanceof Collection) {
                        Collection<?> list = (Collection<?>) value;
                        Iterator<?> iterator = list.iterator();
                        if (iterator.hasNext()) {
                            Object val = iterator.next();
                            if (val != null) {
                                if (sType == SType.RANGE) {
                                    wrapper.ge(clnName, val);
                                } else if (sType == SType.RANGE_NE) {
                                    wrapper.gt(clnName, val);
                                } else if (list.size() > 1 && CollUtil.get(list, 1) != null) {
                                    // 两端都有时为 (col < begin OR col > end)
                                    wrapper.apply("(" + clnName + " < {0} OR " + clnName + " > {1})", val, CollUtil.get(list, 1));
                                    // Leaves the switch so the second bound is not added again as
                                    // a separate col > end, which would contradict the OR form.
                                    break;
                                } else {
                                    // NOT_RANGE with only a start gives col < start; with only an
                                    // end the branch below gives col > end.
                                    wrapper.lt(clnName, val);
                                }
                            }
                            if (iterator.hasNext()) {
                                val = iterator.next();
                                if (val != null) {
                                    if (sType == SType.RANGE) {
                                        wrapper.le(clnName, val);
                                    } else if (sType == SType.RANGE_NE) {
                                        wrapper.lt(clnName, val);
                                    } else {
                                        wrapper.gt(clnName, val);
                                    }
                                }
                            }
                        }
                    } else {
                        throw new RuntimeException("暂时不支持[Range,RangeNe,NotRange]类型!value=" + value);
                    }
                    break;
                case S_IN:
                    // Matches a value inside a comma-separated column: for 5 it matches "5",
                    // "5,8", "3,5" and "3,5,8" but not "15" or "3,15".
                    wrapper.and(child -> {
                        child.eq(clnName, value);
                        child.or().likeRight(clnName, value + ",");
                        child.or().likeLeft(clnName, "," + value);
                        child.or().like(clnName, "," + value + ",");
                    });
                    break;
                default:
                    throw new RuntimeException("还没有实现没有这个类型!QueryType=" + sType);

            }
        }
    }

    /**
     * True only when some apply's type passes JoinType.isJoin; this decides the wrapper type, the
     * "t" alias and the join mapper.
     */
    private <T extends SEntity<?>> boolean hasJoin(SQuery<T> query) {
        List<SApply<?, T>> applyList = query.getApplyList();
        return !CollUtil.isEmpty(applyList) && applyList.stream().anyMatch(s -> JoinType.isJoin(s.getJoinType()));
    }

    private static <T extends SEntity<?>> boolean isIdDesc(SQuery<T> query) {
        if (query.isNotOrderBy() || CollUtil.isEmpty(query.getOrderByFields())) {
            return false;
        }
        // True when the primary key is ordered descending, which makes offsetBy page downwards
        // with lt.
        return query.getOrderByFields().stream().anyMatch(v -> v.getField().getName().equals(query.getPriKey()) && SType.ORDER_BY_DESC == v.getSType());
    }

    /**
     * Returns null for value types it does not handle; setQueryWrapper then throws for IN and
     * NOT_IN, and hasNoQuery treats null as not empty.
     */
    private static Collection<?> getCValue(SValue sValue) {
        Object value = sValue.getValue();
        if (String.class == value.getClass()) {
            return StrUtil.split(String.valueOf(value), ",");
        } else if (Integer.class == value.getClass() || Long.class == value.getClass()) {
            return Collections.singletonList(value);
        } else if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return null;
    }

    /**
     * in语句如果参数为空，可能会报错.
     * 这里要验证一下
     *
     * @param query 查询条件集合
     * @param <T>   实体
     * @return 结果
     */
    private <T extends SEntity<?>> boolean hasNoQuery(SQuery<T> query) {
        if (null == query || CollUtil.isEmpty(query.getQueryList())) return false;
        // True when any IN condition has an empty collection, letting the query methods return
        // empty results without building SQL.
        return query.getQueryList().stream().anyMatch(sValue -> {
            Collection<?> cValue = getCValue(sValue);
            return sValue.getSType() == SType.IN && cValue != null && CollUtil.isEmpty(cValue);
        });
    }

    private static String getTableName(Class<?> clazz) {
        // 获取@TableName注解
        TableName tableName = clazz.getAnnotation(TableName.class);
        if (tableName == null) {
            throw new RuntimeException("关联表不存在@TableName注解!clazz=" + clazz);
        }
        return tableName.value();
    }

    /**
     * Duplicate columns are dropped, e.g. [amount, amount] gives [amount]; getGroupSumWrapper
     * appends select items to the list returned here.
     */
    private List<String> getColumns(List<SField<?>> fieldList) {
        return CollUtil.isEmpty(fieldList) ? new ArrayList<>() : fieldList.stream().map(SField::getColumnName).distinct().collect(Collectors.toList());
    }

    /**
     * Tells cascade whether to save children (Insert, Update) or delete them (Delete).
     */
    enum Save {
        Insert, Update, Delete;
    }

    /**
     * Example: "WHERE (tid = #{ew.paramNameValuePairs.MPGENVAL1})" with MPGENVAL1 = 7 becomes
     * "WHERE (tid = 7)"; the closing brace in each placeholder keeps MPGENVAL1 from matching
     * MPGENVAL10.
     */
    public static <T> String toSql(QueryWrapper<T> wrapper) {
        String sql = wrapper.getCustomSqlSegment();
        for (Map.Entry<String, Object> entry : wrapper.getParamNameValuePairs().entrySet()) {
            sql = sql.replace("#{ew.paramNameValuePairs." + entry.getKey() + "}", formatValue(entry.getValue()));
        }
        return sql;
    }

    /**
     * Backslashes are escaped before quotes so the backslash added in front of a quote is not
     * doubled, e.g. it's gives 'it\'s' and a\b gives 'a\\b'; null gives the empty-string literal,
     * not NULL.
     */
    public static String formatValue(Object arg) {
        if (arg instanceof String) {
            // 先转义反斜杠，再转义单引号
            return "'" + arg.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
        } else if (arg instanceof Date) {
            return "'" + DateUtil.format((Date) arg, "yyyy-MM-dd HH:mm:ss") + "'";
        } else if (arg != null) {
            return arg.toString();
        } else {
            return "''";
        }
    }

    /**
     * Columns left out of the select when a query asks for the default field set.
     */
    public static final List<String> SPECIAL_COLUMNS = CollUtil.toList("create_by", "update_by", "update_time", "version");

    /**
     * Collects, per cascade field, the linked class, the link columns and the link values merged
     * across all beans of one fillBean call.
     */
    static class FillBeanVo {
        Class<?> linkClass;
        String thisField;
        String linkField;
        List<SField<?>> showFields;
        List<Object> values;
        boolean isList;

        /**
         * When show fields are given, the link field is added so getValue can match the loaded
         * rows; the caller's list itself is extended.
         */
        public FillBeanVo(Cascade cascade, Field field, List<SField<?>> showFields, List<Object> ids) {
            thisField = cascade.thisField();
            linkField = cascade.linkField();
            isList = List.class == field.getType();
            linkClass = isList ? FieldUtil.getFieldClass(field) : field.getType();
            this.showFields = CollUtil.isNotEmpty(showFields) ? showFields : new ArrayList<>();
            if (CollUtil.isNotEmpty(showFields) && CollUtil.findOne(this.showFields, f -> f.getName().equals(linkField)) == null) {
                this.showFields.add(new SField<>(linkClass, linkField));
            }
            this.values = ids;
        }

        /**
         * Splits the bean's own link value and compares as strings, so Long 5 matches "5"; a
         * single field gets the first matching row, a list field all matches, and no match gives
         * null.
         */
        public <T extends SEntity<?>> Object getValue(List<T> rets, Object fieldVal) {
            if (CollUtil.isEmpty(rets) || fieldVal == null) {
                return null;
            }
            List<Object> valueArr = new ArrayList<>();
            if (List.class.isAssignableFrom(fieldVal.getClass())) {
                valueArr = (List<Object>) fieldVal;
            } else {
                String fieldValue = String.valueOf(fieldVal);
                valueArr.addAll(StrUtil.split(fieldValue, ","));
            }
            List<Object> bkList = new ArrayList<>();
            for (Object result : rets) {
                Object val = BeanUtil.getFieldValue(result, linkField);
                String valStr = val == null ? null : String.valueOf(val);
                if (valStr != null && CollUtil.findOne(valueArr, v -> v.toString().equals(valStr)) != null) {
                    if (!isList) {
                        return result;
                    }
                    bkList.add(result);
                }
            }
            return (isList && bkList.size() > 0) ? bkList : null;
        }

        @Override
        public String toString() {
            return "ApiServiceImpl.FillBeanVo(linkClass=" + linkClass + ", thisField=" + thisField + ", linkField="
                    + linkField + ", showFields=" + showFields + ", values=" + values + ", isList=" + isList + ")";
        }
    }

    /**
     * A parent field name and the value to write back to it after a cascaded child got its key.
     */
    static class ReUpdate {
        String fieldName;
        Object fieldValue;

        public ReUpdate(final String fieldName, final Object fieldValue) {
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }
    }

    /**
     * 动态表名
     *
     * @param tableName 表名
     */
    private void setDynamicTableName(String tableName) {
        if (StrUtil.isNotEmpty(tableName)) {
            STable.setTableName(tableName);
        }
    }
}
