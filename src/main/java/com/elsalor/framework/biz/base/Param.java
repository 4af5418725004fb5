/*
 * Turns a request-style map into paging settings and an SQuery for entity type SE, all inside the
 * constructor. Keys under "params" become condition lists according to their "$" suffix, which
 * getQueryType resolves. getCascadeMap expands showFlags into a cascade map, and getOrderByList
 * parses orderBy into sort entries. The results are then pushed into the query. When clazz is
 * null, only the paging values and the filtered params are set, and getSQuery returns null.
 */
package com.elsalor.framework.biz.base;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.elsalor.framework.core.exception.MsgException;
import com.elsalor.framework.core.sql.SEntity;
import com.elsalor.framework.core.sql.SField;
import com.elsalor.framework.core.sql.SQuery;
import com.elsalor.framework.core.sql.SType;
import com.elsalor.framework.core.sql.SValue;
import com.elsalor.framework.core.util.FieldUtil;
import com.elsalor.framework.core.util.MapUtil;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Param<SE extends SEntity<SE>> {
    private final int page;
    private final int size;
    private final Long nextId;
    /**
     * Stays null unless clazz is given; otherwise it is the caller's pQuery, modified in place, or
     * a new query.
     */
    private SQuery<SE> sQuery = null;
    private final boolean noCount;
    private final boolean isIdAsc;
    private final boolean showText;
    private final boolean showDefault;

    private final String showFlags;
    private final String orderBy;
    private final Map<String, Object> map;
    private final Map<String, Object> params;
    /**
     * Filled by getCascadeMap with every key in showFlags, including dotted and "$" keys that get
     * no cascade entry.
     */
    private final List<String> showFlag = new ArrayList<>();
    private final List<SValue> queryList = new ArrayList<>();
    /**
     * Conditions from "$Or" keys, handed to sQuery.andOr as one group.
     */
    private final List<SValue> andOrList = new ArrayList<>();
    /**
     * One group per underscore-joined key, e.g. "name_code$Lk" gives LIKE on name and LIKE on code
     * sharing one value.
     */
    private final List<List<SValue>> orParams = new ArrayList<>();
    private final List<SField<SE>> showFields = new ArrayList<>();
    private List<SField<?>> showFlagList = new ArrayList<>();
    private Map<SField<SE>, List<SField<?>>> cascadeMap = new HashMap<>();

    /**
     * If present, the "params" entry must be a Map<String,Object>; otherwise the cast throws
     * ClassCastException.
     */
    public Param(Class<SE> clazz, Map<String, Object> map, SQuery<SE> pQuery, boolean filterEmpty) {
        this.map = map == null ? new HashMap<>() : map;
        this.page = MapUtil.getInt(map, "pageNum", 1);
        this.size = MapUtil.getInt(map, "pageSize", 10);
        this.nextId = MapUtil.getLong(map, "nextId", null);
        this.showFlags = MapUtil.getStr(map, "showFlags", "");
        this.showDefault = MapUtil.getBool(map, "showDefault", true);
        String tempFields = MapUtil.getStr(map, "showFields", "");
        this.showText = MapUtil.getBool(map, "showText", false);
        this.isIdAsc = MapUtil.getBool(map, "idAsc", false);
        this.noCount = MapUtil.getBool(map, "noCount", false);
        this.orderBy = MapUtil.getStr(map, "orderBy", "id$desc");
        if (!this.map.containsKey("params")) {
            this.params = new HashMap<>();
        } else {
            // This is the caller's own nested map, so entries removed by filterEmpty disappear
            // from it too.
            this.params = (Map<String, Object>) this.map.get("params");
        }
        // Removals are applied after the loop, because removing from params while iterating its
        // keySet would throw ConcurrentModificationException.
        List<String> removes = new ArrayList<>();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (filterEmpty && (null == value || StrUtil.isEmpty(value.toString()))) {
                removes.add(key);
                continue;
            }
            // With a null clazz, params is only filtered and no conditions are built.
            if (clazz != null && params.get(key) != null) {
                String newKey = key;
                SType sType = SType.EQ;
                boolean isApply = false;
                // Requiring index > 0 means a key that begins with "$Or" is not split; it falls
                // through and becomes an equality on the whole key.
                int index = key.indexOf("$Or");
                if (index > 0) {
                    // "name$OrGt" becomes "$Gt", giving GT, and "$OrAp>" becomes "$Ap>".
                    sType = getQueryType(key.substring(index).replace("$Or", "$"));
                    if (null == sType) {
                        throw new MsgException("参数错误!key=" + key);
                    }
                    newKey = key.substring(0, index);
                    // With the Ap form, the value names another field, so two columns are
                    // compared.
                    if (key.substring(index).startsWith("$OrAp")) {
                        andOrList.add(new SValue(sType, new SField<>(clazz, newKey), new SField<>(clazz, String.valueOf(value))));
                    } else if (value instanceof ArrayList) {
                        ArrayList<Object> values = (ArrayList<Object>) value;
                        for (Object sValue : values) {
                            andOrList.add(new SValue(sType, new SField<>(clazz, newKey), sValue));
                        }
                    } else {
                        andOrList.add(new SValue(sType, new SField<>(clazz, newKey), value));
                    }
                    continue;
                }
                index = key.indexOf("$");
                if (index > 0) {
                    sType = getQueryType(key.substring(index));
                    if (null == sType) {
                        throw new MsgException("参数错误!key=" + key);
                    }
                    newKey = key.substring(0, index);
                    isApply = key.substring(index).startsWith("$Ap");
                }
                // The underscore check comes first, so "a_b$ApEq" still compares against the
                // literal value rather than a field.
                if (newKey.contains("_")) {
                    SType finalSType = sType;
                    List<String> newKeys = StrUtil.split(newKey, "_");
                    orParams.add(newKeys.stream().map(v -> new SValue(finalSType, new SField<>(clazz, v), value)).collect(Collectors.toList()));
                } else if (isApply) {
                    queryList.add(new SValue(sType, new SField<>(clazz, newKey), new SField<>(clazz, String.valueOf(value))));
                } else if (value instanceof ArrayList && (sType != SType.RANGE && sType != SType.NOT_RANGE && sType != SType.RANGE_NE && sType != SType.IN && sType != SType.S_IN)) {
                    ArrayList<Object> values = (ArrayList<Object>) value;
                    for (Object sValue : values) {
                        queryList.add(new SValue(sType, new SField<>(clazz, newKey), sValue));
                    }
                } else {
                    queryList.add(new SValue(sType, new SField<>(clazz, newKey), value));
                }
            }
        }

        for (String s : removes) {
            params.remove(s);
        }
        if (null != clazz) {
            if (!StrUtil.isEmpty(showFlags)) {
                cascadeMap = getCascadeMap(clazz, showFlags);
                if (null != cascadeMap) {
                    showFlagList = new ArrayList<>(cascadeMap.keySet());
                }
            }
            if (!StrUtil.isEmpty(tempFields)) {
                // The split trims parts and drops empty ones, so "a, ,b" gives a and b.
                List<String> fields = StrUtil.split(tempFields, ",", -1, true, true);
                for (String showField : fields) {
                    this.showFields.add(new SField(clazz, showField));
                }
            }
            sQuery = pQuery == null ? new SQuery<>(clazz) : pQuery;
            // An empty or "NULL" orderBy makes the list null, which leads to orderNo(null) instead
            // of any sort.
            List<Param<SE>.OrderBy> list = getOrderByList(clazz, orderBy);
            if (list == null) {
                sQuery.orderNo(null);
            } else {
                for (Param<SE>.OrderBy by : list) {
                    if (by.isAsc()) {
                        sQuery.orderAsc(by.getSField());
                    } else {
                        sQuery.orderDesc(by.getSField());
                    }
                }
                // The id ordering is appended last as a tiebreak unless some entry's field is
                // named "id"; its direction comes from idAsc.
                if (CollUtil.findOne(list, by -> by.getSField().getName().equals("id")) == null) {
                    if (isIdAsc) {
                        sQuery.orderAsc(SQuery::idFun);
                    } else {
                        sQuery.orderDesc(SQuery::idFun);
                    }
                }
            }
            sQuery.where(queryList);
            sQuery.andOr(andOrList);
            sQuery.show(showFields);
            sQuery.cascade(cascadeMap);
            sQuery.showText(showText);
            // Each underscore group gets its own andOr call, after the "$Or" group.
            for (List<SValue> orParam : orParams) {
                sQuery.andOr(orParam);
            }
            if (isShowDefault()) {
                sQuery.showDefault();
            }
        }
    }

    /**
     * Each operator has a symbol form and a word form, and the "$Ap" forms return the same type as
     * the plain ones; the constructor tells them apart by prefix. Unknown suffixes return null,
     * and the constructor then throws MsgException naming the key.
     */
    public static SType getQueryType(String qryStr) {
        switch (qryStr) {
            //等于
            case "$=":
            case "$Eq":
            case "$Ap=":
            case "$ApEq":
                return SType.EQ;
            //大于
            case "$>":
            case "$Gt":
            case "$Ap>":
            case "$ApGt":
                return SType.GT;
            //小于
            case "$<":
            case "$Lt":
            case "$Ap<":
            case "$ApLt":
                return SType.LT;
            //大于等于
            case "$>=":
            case "$Ge":
            case "$Ap>=":
            case "$ApGe":
                return SType.GE;
            //小于等于
            case "$<=":
            case "$Le":
            case "$Ap<=":
            case "$ApLe":
                return SType.LE;
            //不等于
            case "$!=":
            case "$Ne":
            case "$Ap!=":
            case "$ApNe":
                return SType.NE;
            case "$In":
                return SType.IN;
            case "$NotIn":
                return SType.NOT_IN;
            case "$Lk":
            case "$Like":
                return SType.LIKE;
            case "$LkRt":
                return SType.LIKE_RIGHT;
            case "$LkLt":
                return SType.LIKE_LEFT;
            case "$IsNull":
                return SType.IS_NULL;
            case "$NotNull":
                return SType.NOT_NULL;
            case "$IsEmpty":
                return SType.IS_EMPTY;
            case "$NotEmpty":
                return SType.NOT_EMPTY;
            case "$Range":
                return SType.RANGE;
            case "$RangeNe":
                return SType.RANGE_NE;
            case "$NotRange":
                return SType.NOT_RANGE;
            case "$SIn":
                return SType.S_IN;
        }
        return null;
    }

    /**
     * Every entry here is a suffix that getQueryType resolves.
     */
    public static List<String> getVueLinks() {
        return CollUtil.toList(
                "$=", "$Eq", "$Ap=", "$ApEq",
                "$>", "$Gt", "$Ap>", "$ApGt",
                "$<", "$Lt", "$Ap<", "$ApLt",
                "$>=", "$Ge", "$Ap>=", "$ApGe",
                "$<=", "$Le",
                "$!=", "$Ne", "$Ap!=", "$ApNe",
                "$In", "$NotIn",
                "$Lk", "$Like", "$LkRt", "$LkLt",
                "$IsNull", "$NotNull", "$IsEmpty", "$NotEmpty",
                "$SIn", "$Range");
    }

    /**
     * This is a non-static inner class so it can share the SE type parameter of Param.
     */
    @EqualsAndHashCode
    @ToString
    class OrderBy {
        @Getter
        @Setter
        boolean asc;

        @Getter
        @Setter
        SField<SE> sField;

        public OrderBy(final boolean asc, final SField<SE> sField) {
            this.asc = asc;
            this.sField = sField;
        }
    }

    /**
     * Returns null when no ordering applies. Entries look like "name$asc,id$desc" or "name_asc". Each
     * entry must contain "$" or "_", or substring throws. An entry with an unrecognised direction suffix is skipped.
     */
    private List<OrderBy> getOrderByList(Class<SE> clazz, String orderByStr) {
        if (clazz == null || StrUtil.isEmpty(orderByStr) || "NULL".equalsIgnoreCase(orderByStr)) {
            return null;
        }
        List<OrderBy> list = new ArrayList<>();
        List<String> orders = StrUtil.split(orderByStr, ",");
        for (String order : orders) {
            // The field name ends at the first "$" if there is one, otherwise at the last "_", so
            // "create_time_desc" gives "create_time". The direction is read from the suffix alone,
            // so "name$ASC" matches neither branch.
            String field = order.substring(0, order.contains("$") ? order.indexOf("$") : order.lastIndexOf("_"));
            if (field.equals("id")) {
                // The name "id" is resolved to the entity's primary key name through FieldUtil.
                field = FieldUtil.getPriKeyName(clazz);
            }
            if (order.endsWith("_asc") || order.endsWith("$asc") || order.endsWith("$Asc")) {
                list.add(new OrderBy(true, new SField<SE>(clazz, field)));
            } else if (order.endsWith("_desc") || order.endsWith("$desc") || order.endsWith("$Desc")) {
                list.add(new OrderBy(false, new SField<SE>(clazz, field)));
            }
        }
        return list;
    }

    /**
     * Throws RuntimeException for a key that is not a field of clazz. Fields without a cascade
     * setting are skipped, and the keys of the result are SFields of the matched fields.
     */
    private Map<SField<SE>, List<SField<?>>> getCascadeMap(Class<SE> clazz, String showFlags) {
        if (StrUtil.isEmpty(showFlags)) {
            return null;
        }
        // Only a single space after a comma is removed.
        showFlags = showFlags.replace(", ", ",");
        // commas inside [...] list child fields; turn them into dots so the outer split keeps each group whole
        char[] chars = showFlags.toCharArray();
        int start = 0;
        // "dept[name,code],role" becomes "dept[name.code],role".
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '[') {
                start = i;
            }
            if (start > 0 && c == ',') {
                chars[i] = '.';
            }
            if (c == ']') {
                start = 0;
            }
        }
        showFlags = String.valueOf(chars);
        Map<SField<SE>, List<SField<?>>> backMap = new HashMap<>();
        List<String> list = StrUtil.split(showFlags, ",", -1, true, true);
        for (String s : list) {
            int index = s.indexOf('[');
            String key = s, value = "";
            if (index > -1) {
                key = s.substring(0, index);
                // The closing ']' is stripped only when present, so "dept[name" still yields
                // "name".
                value = s.substring(index + 1, s.length() - (s.endsWith("]") ? 1 : 0));
            }
            // Keys are recorded here before the skip checks, so skipped keys also appear in
            // showFlag.
            showFlag.add(key);
            if (key.contains(".") || key.startsWith("$")) {
                continue;
            }
            List<SField<?>> sFieldList = new ArrayList<>();
            if (!ReflectUtil.hasField(clazz, key)) {
                throw new RuntimeException("类{" + clazz + "}不存在属性:{" + key + "}");
            }
            Field field = ReflectUtil.getField(clazz, key);
            if (null == FieldUtil.getCascade(field)) {
                continue;
            }
            List<String> linkFields = StrUtil.split(value, ".", -1, true, true);
            // For a List field, the child fields resolve against the element class; otherwise they
            // resolve against the field's own type.
            boolean isList = List.class == field.getType();
            Class<?> linkClass = isList ? FieldUtil.getFieldClass(field) : field.getType();
            for (String linkField : linkFields) {
                sFieldList.add(new SField(linkClass, linkField));
            }
            // A key without brackets maps to an empty child list.
            backMap.put(new SField<>(field), sFieldList);
        }
        return backMap;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }

    public Long getNextId() {
        return nextId;
    }

    public SQuery<SE> getSQuery() {
        return sQuery;
    }

    public boolean isNoCount() {
        return noCount;
    }

    public boolean isIdAsc() {
        return isIdAsc;
    }

    public boolean isShowText() {
        return showText;
    }

    public boolean isShowDefault() {
        return showDefault;
    }

    public String getShowFlags() {
        return showFlags;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public List<String> getShowFlag() {
        return showFlag;
    }

    public List<SValue> getQueryList() {
        return queryList;
    }

    public List<SValue> getAndOrList() {
        return andOrList;
    }

    public List<List<SValue>> getOrParams() {
        return orParams;
    }

    public List<SField<SE>> getShowFields() {
        return showFields;
    }

    public List<SField<?>> getShowFlagList() {
        return showFlagList;
    }

    public Map<SField<SE>, List<SField<?>>> getCascadeMap() {
        return cascadeMap;
    }
}
