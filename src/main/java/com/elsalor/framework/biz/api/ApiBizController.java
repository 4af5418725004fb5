/*
 * Serves generic list, cursor-list and batch-save endpoints for entity classes resolved at runtime
 * from a path segment. getBeanClass turns the bean name into an entity class by rewriting this
 * controller's own package name, and getApiBaseRest finds an optional Spring bean named after the
 * entity plus "RestImpl". Both results are cached in static concurrent maps shared by every
 * subclass. Listing runs the listBefore hook, then the entity's filterMap, builds a Param and
 * queries through the ApiProxyRest from apiNewImpl. Saving checks every entity before saving any
 * of them, then saves each one and calls saveAfter, throwing so the transaction rolls back.
 */
package com.elsalor.framework.biz.api;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.dynamic.datasource.annotation.DSTransactional;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.elsalor.framework.biz.base.Param;
import com.elsalor.framework.biz.rest.ApiBizRest;
import com.elsalor.framework.biz.rest.ApiProxyRest;
import com.elsalor.framework.core.base.Cascade;
import com.elsalor.framework.core.base.Result;
import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.holder.SpringHolder;
import com.elsalor.framework.core.sql.SEntity;
import com.elsalor.framework.core.sql.SQuery;
import com.elsalor.framework.core.util.BeanUtil;
import com.elsalor.framework.core.util.FieldUtil;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 基类Controller
 */
public abstract class ApiBizController {

    private static final Logger log = LoggerFactory.getLogger(ApiBizController.class);

    /**
     * true:保存不用每个实体类都实现 Rest 类 ,实体类没有实现Rest类也可以指定参数保存,后果自负<br>
     * false:每个实体类必须有实现 EntityRest 类,否则返回错误
     */
    @Value("${api-biz-save-not-rest-impl:true}")
    private Boolean saveNotRestImpl;

    /**
     * 创建一个新的DB实现类
     */
    protected abstract ApiProxyRest apiNewImpl();

    /**
     * Rest在加载List之前的操作
     */
    protected <SE> Result<Map<String, Object>> listBefore(Class<SE> clazz, Map<String, Object> map) {
        // The default passes the params through unchanged. A subclass can return a failed Result
        // to abort the listing with its message, or return a different map, which replaces the
        // request's params.
        return Result.ok(map);
    }

    /**
     * Rest在加载保存之前的操作
     */
    protected <SE> Result<SE> saveBefore(SE bean) {
        // The default returns the bean unchanged. A failed Result stops the batch before anything
        // is saved.
        return Result.ok(bean);
    }

    /**
     * 记录当前的类名, 其中简单类名被替换为%s
     */
    protected final String thisClassName = getClass().getName()
            .replace(getClass().getSimpleName(), "%s");

    /**
     * 记录<bean,class>对应关系
     */
    private static final Map<String, Class<?>> CLASS_MAP = new ConcurrentHashMap<>();

    /**
     * 获取该第一个字符为小写的class
     */
    @SuppressWarnings("unchecked")
    private <SE> Class<SE> getBeanClass(String bean) {
        // An empty name would produce a meaningless class name, so it fails fast with a
        // MsgException instead of an error Result.
        if (StrUtil.isEmpty(bean)) {
            log.error("\u5165\u53c2\u9519\u8bef,bean is empty!");
            throw new MsgException("\u5165\u53c2\u9519\u8bef,bean is empty!");
        }
        // The cache key is the raw bean string, including any prefix, because key is captured
        // before bean is shortened below.
        Class<?> clazz = CLASS_MAP.get(bean);
        if (null != clazz) {
            return (Class<SE>) clazz;
        }

        // 倒数第二段包名改成entity, bean带前缀时前缀替换倒数第三段包名
        String key = bean;
        // Example: a subclass x.sys.controller.DeptController gives "x.sys.controller.%s". Bean
        // "hr.dept" gives [x, hr, entity, %s], which is joined and formatted to
        // "x.hr.entity.Dept". Bean "dept" gives "x.sys.entity.Dept".
        String temp = thisClassName;
        String[] array = StrUtil.splitToArray(temp, ".");
        array[array.length - 2] = "entity";
        // Only the first dot counts. The text before it replaces the third-from-last package
        // segment, and the rest becomes the class's simple name.
        if (bean.contains(".")) {
            array[array.length - 3] = bean.substring(0, bean.indexOf("."));
            bean = bean.substring(bean.indexOf(".") + 1);
        }
        temp = CollUtil.join(CollUtil.toList(array), ".");
        // upperFirst makes the first letter of the bean case-insensitive, so "dept" and "Dept"
        // resolve to the same class.
        String className = String.format(temp, StrUtil.upperFirst(bean));
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The context class loader is used, and initialize=true runs the entity's static
            // initialisers on first lookup.
            clazz = Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            log.error("class not find! bean={}, class={}", bean, className, e);
            // The lookup failure is turned into a MsgException that names both the bean and the
            // computed class name.
            throw new MsgException("bean=" + bean + ",class not find=" + className);
        }
        // Only successful lookups are cached, so an unknown bean repeats the Class.forName attempt
        // on every request.
        CLASS_MAP.put(key, clazz);
        return (Class<SE>) clazz;
    }

    /**
     * 记录<class,Rest实现类>对应关系
     */
    private static final Map<Class<?>, ApiBizRest<?>> SERVICE_MAP = new ConcurrentHashMap<>();

    /**
     * 获取实体在Rest的实现类
     *
     * @param clazz 实体Class
     * @param <T>   实体类型
     * @return Rest的实现类, 无Rest实现类则返回null
     */
    public static <T extends SEntity<?>> ApiBizRest<T> getApiBaseRest(Class<T> clazz) {
        //当前类已经存在则直接返回
        if (SERVICE_MAP.containsKey(clazz)) {
            //noinspection unchecked
            return (ApiBizRest<T>) SERVICE_MAP.get(clazz);
        }
        // 动态获取实体信息
        String clazzName = StrUtil.lowerFirst(clazz.getSimpleName()) + "RestImpl";
        // The bean name follows the pattern lowerFirst(simple name) + "RestImpl", for example Dept
        // becomes "deptRestImpl".
        if (SpringHolder.hasBean(clazzName)) {
            ApiBizRest<T> result = SpringHolder.getBean(clazzName);
            // Only found beans are cached. An entity without a RestImpl triggers the Spring lookup
            // again on each call.
            SERVICE_MAP.put(clazz, result);
            return result;
        }
        // A null result means the entity has no Rest hooks. Callers then skip filterMap,
        // fillBeans, saveBefore and saveAfter.
        return null;
    }

    /**
     * 分页列表
     *
     * @param bean 实体类名, 如Dept.json, 这时会查询dept表(bean的首字符不区分大小写)
     * @param map  参数类, 如:{pageNum:1,pageSize:10,params:{id:1,code:*,name$Lk:*,age$Gt:*}}
     * @return 列表
     */
    @SuppressWarnings("JavaDoc")

    @ResponseBody
    @PostMapping(value = "/listPageBy/{bean}/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "\u8bfb\u53d6\u5206\u9875\u5217\u8868")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "bean", paramType = "path", value = "\u7c7b\u540d", required = true, dataTypeClass = String.class),
            @ApiImplicitParam(name = "map", paramType = "body", value = "{\"pageNum\":1,\"pageSize\":10,\"showFlags\":\"\",\"params\":{\"id\":\"1\",\"xx$Lk\":\"*\",\"xx$Gt\":\"*\"}}", required = true, dataTypeClass = Map.class),
    })
    public <SE extends SEntity<SE>> Result<List<SE>> listPageBy(@PathVariable("bean") String bean,
                                                                @RequestBody @Valid Map<String, Object> map) {
        // true selects the page-number query, which returns a Page object.
        return listResultBy(bean, map, true);
    }

    /**
     * 根据nextId读取列表
     *
     * @param bean   实体类名, 如Dept.json, 这时会查询dept表(bean的首字符不区分大小写)
     * @param map    参数类, 如:{nextId:xx,pageSize:10,params:{id:1,code$Lk:*,name$Lk:*,age$Gt:*}}
     * @return 列表
     */
    @SuppressWarnings("JavaDoc")

    @ResponseBody
    @PostMapping(value = {"/offsetBy/{bean}/"}, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(value = "\u6839\u636enextId\u8bfb\u53d6\u5217\u8868")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "bean", paramType = "path", value = "\u7c7b\u540d", required = true, dataTypeClass = String.class),
            @ApiImplicitParam(name = "map", paramType = "body", value = "{\"nextId\":999999999,\"pageSize\":10,\"showFlags\":\"\",\"params\":{\"id\":\"1\",\"xx$Lk\":\"*\",\"xx$Gt\":\"*\"}}", required = true, dataTypeClass = Map.class),
    })
    public <SE extends SEntity<SE>> Result<List<SE>> offsetBy(@PathVariable("bean") String bean,
                                                              @RequestBody @Valid Map<String, Object> map) {
        // false selects the nextId cursor query, which may also return a total count.
        return listResultBy(bean, map, false);
    }

    /**
     * 返回分页或列表的集合
     */
    @SuppressWarnings("unchecked")
    public <SE extends SEntity<SE>> Result<List<SE>> listResultBy(String bean, Map<String, Object> map, boolean pageBy) {
        // An empty bean returns an error Result here instead of reaching the exception thrown by
        // getBeanClass.
        if (StrUtil.isEmpty(bean)) {
            return Result.error("\u53c2\u6570\u9519\u8bef!");
        }
        Class<SE> clazz = getBeanClass(bean);
        // This may be null. Every use of apiBaseRest below is guarded.
        ApiBizRest<SE> apiBaseRest = getApiBaseRest(clazz);

        // This is an unchecked cast. When "params" is absent, an empty map is used and is only put
        // back into the request map later.
        Map<String, Object> params = map.containsKey("params") ? (Map<String, Object>) map.get("params")
                : new HashMap<>();
        // Null-valued keys are collected first and removed afterwards. Removing them inside the
        // keySet loop would throw ConcurrentModificationException.
        List<String> nullKeys = new ArrayList<>();
        for (String key : params.keySet()) {
            if (params.get(key) == null) {
                nullKeys.add(key);
            }
        }
        for (String s : nullKeys) {
            params.remove(s);
        }
        // The copy must come after null removal because a ConcurrentHashMap rejects null values.
        // It snapshots the caller's filters before the hooks can change params, and the snapshot
        // is later handed to fillBeans.
        Map<String, Object> mapCopy = MapUtil.newConcurrentHashMap(params);
        //控制器钩子
        Result<SQuery<SE>> ret = null;
        Result<Map<String, Object>> result = listBefore(clazz, params);
        // A failed controller hook ends the request with its message before any query runs.
        if (!result.isSuccess()) {
            log.error("listBefore error!result={}", result);
            return Result.error(result.getMsg());
        }
        // The hook's map is written back into the request map, because Param reads its filters
        // from map, not from params.
        map.put("params", result.getMapData());
        params = result.getMapData();

        //实体类的Rest钩子, 可对各种类型参数进行处理
        if (apiBaseRest != null) {
            // filterMap turns the filters into an SQuery. Without a RestImpl, ret stays null and
            // Param receives a null query.
            ret = apiBaseRest.filterMap(clazz, params);
            if (!ret.isSuccess()) {
                log.error("fillMap error!result={}", ret);
                return Result.error(ret.getMsg());
            }
        }
        //用filterMap的结果生成查询参数
        Param<SE> param = new Param<>(clazz, map, ret == null ? null : ret.getData(), true);

        //实体类中的列表与筛选条件
        ApiProxyRest apiProxyRest = apiNewImpl();
        // Only one of pageInfo and count gets filled, depending on the mode. The other stays null
        // in the response.
        Page<SE> pageInfo = null;
        Long count = null;
        List<SE> list;
        if (pageBy) {
            // Page number and size come from Param, which parses pageNum and pageSize from the
            // request map.
            pageInfo = apiProxyRest.pageBy(param.getPage(), param.getSize(), param.getSQuery());
            list = pageInfo.getRecords();
        } else {
            list = apiProxyRest.offsetBy(param.getSize(), param.getNextId(), param.getSQuery());
            // The count is taken only on the first cursor request (nextId null) and only when
            // noCount is off. Later pages return a null count.
            count = param.getNextId() == null && !param.isNoCount() ? apiProxyRest.countBy(param.getSQuery()) : null;
        }
        // Extra data is filled only for a non-empty result, an entity with a RestImpl and at least
        // one showFlag.
        if (list != null && list.size() > 0) {
            List<String> showFlagList = param.getShowFlag();
            if (apiBaseRest != null && !CollUtil.isEmpty(showFlagList)) {
                apiBaseRest.fillBeans(list, showFlagList);
                // Both fillBeans overloads run. The second also gets the cleaned snapshot of the
                // original filters.
                apiBaseRest.fillBeans(list, showFlagList, mapCopy);
            }
        }
        // In cursor mode, the primary key name goes with the list so the caller knows which field
        // to send back as the next nextId.
        return pageBy ? Result.ok(pageInfo) : Result.ok(list, count, FieldUtil.getPriKeyName(clazz));
    }

    /**
     * 批量保存,如果有主键则更新,无主键了则保存
     *
     * @param bean  实体类名, 如Dept.json, 这时会查询dept表(bean的首字符不区分大小写)
     * @param beans 对象集合,如[{xx:xx,yy:yy},{xx:xx,yy:yy}]
     * @return 成功或错误信息
     */
    @ResponseBody
    @DSTransactional
    @ApiOperation(value = "\u6279\u91cf\u4fdd\u5b58")
    @PostMapping(value = "/saveBatch/{bean}/", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "bean", paramType = "path", value = "\u7c7b\u540d", required = true, dataTypeClass = String.class),
            @ApiImplicitParam(name = "beans", paramType = "body", value = "\u5bf9\u8c61\u96c6\u5408", required = true, dataTypeClass = List.class),
    })
    public <SE extends SEntity<SE>> Result<String> saveBatch(@PathVariable("bean") String bean,
                                                             @RequestBody @Valid List<Map<String, Object>> beans) {
        // A missing or empty list is rejected up front, so the transaction never starts work for
        // an empty batch.
        if (StrUtil.isEmpty(bean) || beans == null || beans.size() <= 0) {
            return Result.error("\u53c2\u6570\u9519\u8bef!");
        }
        Class<SE> clazz = getBeanClass(bean);
        ApiBizRest<SE> apiBaseRest = getApiBaseRest(clazz);
        // The default of saveNotRestImpl is true. When it is set to false, entities lacking a
        // RestImpl bean cannot be saved at all.
        if (!saveNotRestImpl && apiBaseRest == null) {
            return Result.error("\u6ca1\u6709\u5b9e\u73b0[" + clazz.getSimpleName() + "RestImpl]\u4e0d\u80fd\u4fee\u6539\u6570\u636e!");
        }
        // This maps each incoming primary key value to the row loaded before the update, so
        // saveAfter can compare old and new state.
        Map<Object, SE> dbBeans = new HashMap<>();
        List<SE> list = BeanUtil.mapListToBean(beans, clazz, true);
        //检查保存是否合法
        for (SE entity : list) {
            // One null element rejects the whole batch. Nothing has been saved yet at this point.
            if (entity == null) {
                return Result.error("\u53c2\u6570\u9519\u8bef!\u4f20\u5165\u5bf9\u8c61\u5217\u8868\u4e2d\u6709\u5bf9\u8c61\u4e3anull!");
            }
            //控制器基方法
            Result<SE> result = saveBefore(entity);
            // This is a failure of the controller's saveBefore hook, which aborts the batch before
            // any database write.
            if (!result.isSuccess()) {
                log.error("listBefore error!result={}", result);
                return Result.error(result.getMsg());
            }
            // The bean returned by the hook is the one the per-entity hook and checkValid see in
            // this loop.
            entity = result.getData();

            //实体类的Rest钩子, 可对各种类型参数进行处理
            if (apiBaseRest != null) {
                // An entity with a primary key is treated as an update and its current row is
                // loaded. New entities get a null dbBean and no dbBeans entry.
                Object idVal = FieldUtil.getPriKeyFieldVal(entity);
                SE dbBean = idVal == null ? null : apiNewImpl().findById(clazz, (Serializable) idVal);
                if (idVal != null) {
                    dbBeans.put(idVal, dbBean);
                }
                //返回结果
                result = apiBaseRest.saveBefore(dbBean, entity);
                // A failure from the entity's saveBefore also aborts before any write, so a
                // rejected batch leaves the database untouched.
                if (!result.isSuccess()) {
                    log.error("saveBefore error!result={}", result);
                    return Result.error(result.getMsg());
                }
            }
            //是否合法
            String checkResult = checkValid(clazz, entity);
            // The first failing annotation message is returned, and the rest of the batch is not
            // checked.
            if (!StrUtil.isEmpty(checkResult)) {
                return Result.error(checkResult);
            }
        }
        //执行操作
        for (SE entity : list) {
            //保存实体
            boolean back = apiNewImpl().saveOne(entity);
            //失败则抛异常回滚
            if (!back) {
                // Throwing instead of returning an error lets @DSTransactional roll back any
                // entities already saved in this batch.
                throw new MsgException("\u6570\u636e\u4fdd\u5b58\u51fa\u9519\u4e86, \u8bf7\u8054\u7cfb\u7ba1\u7406\u5458!");
            }
            if (apiBaseRest != null) {
                // The old row is looked up by the id the entity has after saving. For a newly
                // inserted entity there is no entry, so dbBean is null.
                SE dbBean = dbBeans.get(FieldUtil.getPriKeyFieldVal(entity));
                //返回结果
                Result<SE> result = apiBaseRest.saveAfter(dbBean, entity);
                if (!result.isSuccess()) {
                    // A saveAfter failure also throws, which undoes every save in the batch, not
                    // only this entity.
                    throw new MsgException(result.getMsg());
                }
            }
        }

        // Reached only when every entity was saved and every saveAfter succeeded.
        return Result.ok("\u6210\u529f");
    }

    /**
     * 递归检查<br>
     * 只检查无主键的新增对象, 级联子对象检查时跳过关联字段
     *
     * @param clazz  类
     * @param entity 参数
     */
    private <T> String checkValid(Class<T> clazz, @Valid T entity) {
        // Annotation checks run only when the id counts as null to checkValNull, meaning new
        // records. Updates with an id skip every field check.
        Object idVal = FieldUtil.getPriKeyFieldVal(entity);
        if (!StringUtils.checkValNull(idVal)) {
            return null;
        }
        //逐个字段检查
        for (Field field : ReflectUtil.getFields(clazz)) {
            Object value = ReflectUtil.getFieldValue(entity, field);
            String checkBack = checkValid(entity, field, value);
            if (StrUtil.isNotEmpty(checkBack)) {
                return checkBack;
            }
            Cascade cascade = field.getAnnotation(Cascade.class);//级联字段
            // A cascade field is checked only when it holds a value. A null child object or list
            // is not descended into.
            if (cascade != null && value != null) {//验证级联
                // Only a field declared exactly as List is treated as a collection, and its
                // element class comes from the generic type. Any other type is checked as a single
                // child.
                Class<?> linkClazz = List.class == field.getType() ? FieldUtil.getFieldClass(field) : field.getType();
                List<Object> newList = new ArrayList<>();
                if (List.class == field.getType()) {
                    //noinspection unchecked
                    newList = (List<Object>) value;
                } else {
                    // Wrapping a single child in a list lets one loop handle both shapes.
                    newList.add(value);
                }
                for (Object child : newList) {
                    // Child fields are checked with the single-field overload only. Cascades
                    // nested inside a child are not followed.
                    for (Field childField : ReflectUtil.getFields(linkClazz)) {
                        if (childField.getName().equals(cascade.linkField())) {
                            //跳过关联字段
                            continue;
                        }
                        // Passing null makes the overload read the value from the child itself.
                        String childCheckBack = checkValid(child, childField, null);
                        if (StrUtil.isNotEmpty(childCheckBack)) {
                            return childCheckBack;
                        }
                    }
                }
            }
        }
        // null means no violation was found.
        return null;
    }

    /**
     * 检查单个字段是否合法
     */
    private String checkValid(Object entity, Field field, Object value) {
        // A null argument means the value is read from the entity, which lets cascade children be
        // checked without the caller reading fields.
        if (value == null) {
            value = ReflectUtil.getFieldValue(entity, field);
        }
        // Every rule below works on the value's toString form. For example, a number 42 is checked
        // as "42".
        String strVal = value == null ? null : value.toString();
        NotNull notNull = field.getAnnotation(NotNull.class);
        // A NotNull field with no value returns that annotation's message right away, before any
        // other rule is tried.
        if (notNull != null && value == null) {
            return notNull.message();
        }
        NotBlank notBlank = field.getAnnotation(NotBlank.class);
        // A blank value fails, whether it is null, empty or whitespace, for example "  ".
        if (notBlank != null && StrUtil.isBlank(strVal)) {
            return notBlank.message();
        }
        Size size = field.getAnnotation(Size.class);
        // A bound is enforced only when it is positive. Example: @Size(min=2,max=5) with "abcdef"
        // has length 6, which is more than 5, so the message is returned. A null value skips this
        // check.
        if (size != null && strVal != null && ((size.min() > 0 && strVal.length() < size.min())
                || (size.max() > 0 && strVal.length() > size.max()))) {
            return size.message();
        }
        Min min = field.getAnnotation(Min.class);
        // A null value fails a Min rule. A value that isn't a whole number, such as "1.5", passes
        // without comparison. Example: @Min(1) with "0" parses to 0, which is less than 1, so the
        // message is returned.
        if (min != null && (strVal == null || (NumberUtil.isLong(strVal) && Long.parseLong(strVal) < min.value()))) {
            return min.message();
        }
        Max max = field.getAnnotation(Max.class);
        // This mirrors the Min check. Example: @Max(10) with "11" returns the message, and a null
        // value also fails.
        if (max != null && (strVal == null || (NumberUtil.isLong(strVal) && Long.parseLong(strVal) > max.value()))) {
            return max.message();
        }
        // No annotation on this field was violated.
        return null;
    }
}
