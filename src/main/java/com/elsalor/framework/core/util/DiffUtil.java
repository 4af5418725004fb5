/*
 * Compares an old and a new list of entities whose rows are matched by primary-key value. The
 * two-argument getDiff returns the new beans that have no old counterpart or that differ in some
 * field not listed in ApiServiceImpl.SPECIAL_COLUMNS. The three-argument getDiff sorts the rows
 * into inserts, updates and deletes through getInList, which also handles maps keyed by "id".
 * FieldUtil supplies the key names and the field-to-column mapping.
 */
package com.elsalor.framework.core.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ReflectUtil;

import com.elsalor.framework.core.service.impl.ApiServiceImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DiffUtil {

    /**
     * 找出差异
     *
     * @param newList 新列表
     * @param oldList 旧列表
     * @param <T>     类型
     * @return 差异列表
     */
    public static <T> List<T> getDiff(List<T> newList, List<T> oldList) {
        // Returning early here keeps newList.get(0) from running on an empty list.
        if (CollUtil.isEmpty(newList)) {
            return new ArrayList<>();
        }
        // The key name comes from the first element's class, and getPriKeyField throws if that
        // class has no @TableId field.
        String idName = FieldUtil.getPriKeyName(newList.get(0).getClass());
        // A new bean with no old bean of equal key reaches isDiff with a null old bean, so new
        // rows are always kept.
        return newList.stream().filter(newBean -> isDiff(newBean, CollUtil.findOne(oldList, old -> isSame(newBean, old, idName))))
                .collect(Collectors.toList());
    }

    private static <T> boolean isDiff(T newBean, T oldBean) {
        if (oldBean == null || newBean == null) {
            return true;
        }
        // Fields are read from the old bean's class. Fields whose columns are in
        // ApiServiceImpl.SPECIAL_COLUMNS never count as a difference.
        for (Field field : ReflectUtil.getFields(oldBean.getClass())) {
            String fieldName = field.getName();
            if (ApiServiceImpl.SPECIAL_COLUMNS.contains(FieldUtil.getColumnByBean(oldBean.getClass(), fieldName))) {
                continue;
            }
            // A single differing field is enough to mark the pair as changed.
            if (!isSame(newBean, oldBean, fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Values match only when both are null or oldValue.equals(newValue), so a Long 1 and an
     * Integer 1 count as different.
     */
    private static <T> boolean isSame(T newBean, T oldBean, String fieldName) {
        Object oldValue = ReflectUtil.getFieldValue(oldBean, fieldName);
        Object newValue = ReflectUtil.getFieldValue(newBean, fieldName);
        return (oldValue == null && newValue == null) || (oldValue != null && oldValue.equals(newValue));
    }

    public static class Diff<T> {
        /**
         * 新增的数据
         */
        public List<T> inserts;
        /**
         * 修改的数据
         */
        public List<T> updates;
        /**
         * 删除的数据
         */
        public List<T> deletes;

        /**
         * Used for the all-empty result; deletes is left null here.
         */
        public Diff() {
            this.inserts = new ArrayList<>();
            this.updates = new ArrayList<>();
        }

        public Diff(List<T> inserts, List<T> updates, List<T> deletes) {
            this.inserts = inserts;
            this.updates = updates;
            this.deletes = deletes;
        }
    }

    /**
     * The argument order is old then new, the reverse of the other overload. With equals false
     * every matched bean is an update; with equals true a matched bean counts only when its
     * equals() differs from the old one.
     */
    public static <T> Diff<T> getDiff(List<T> oldList, List<T> newList, boolean equals) {
        if ((oldList != null && oldList.size() > 0) || (newList != null && newList.size() > 0)) {
            List<T> inserts = new ArrayList<>(newList == null ? 0 : newList.size());
            List<T> updates = new ArrayList<>(newList == null ? 0 : newList.size());
            List<T> deletes = new ArrayList<>(oldList == null ? 0 : oldList.size());
            if (oldList != null && oldList.size() > 0) {
                if (newList != null && newList.size() > 0) {
                    // Holds only the old beans that have a match, so the second pass matches
                    // against survivors. For example, old [1,2] and new [2,3] give deletes [1],
                    // inserts [3], and 2 as a possible update.
                    List<T> newOldList = new ArrayList<>();
                    for (T oldBean : oldList) {
                        T find = getInList(newList, oldBean);
                        if (find == null) {
                            deletes.add(oldBean);
                        } else {
                            newOldList.add(oldBean);
                        }
                    }
                    for (T newBean : newList) {
                        T find = getInList(newOldList, newBean);
                        if (find == null) {
                            inserts.add(newBean);
                        } else {
                            if (!equals || (equals && !find.equals(newBean))) {
                                updates.add(newBean);
                            }
                        }
                    }
                } else {
                    deletes.addAll(oldList);
                }
            } else {
                // newList is non-empty here because the check at the top of the method rules out
                // both lists being empty.
                inserts.addAll(newList);
            }
            return new Diff<>(inserts, updates, deletes);
        }
        return new Diff<>();
    }

    /**
     * Returns the first element whose id has the same String.valueOf form, so a Long 5 and a
     * String "5" match. Null ids never match.
     */
    private static <T> T getInList(List<T> list, T bean) {
        if (list != null && list.size() > 0 && bean != null) {
            // A map has no @TableId field; its key is read from the "id" entry.
            String idName = bean instanceof Map ? "id" : FieldUtil.getPriKeyName(bean.getClass());
            for (T data : list) {
                // Each element is read as a map or as a bean on its own, so mixed lists still
                // compare.
                Object dataId = data instanceof Map ? ((Map<?, ?>) data).get(idName) : ReflectUtil.getFieldValue(data, idName);
                Object beanId = bean instanceof Map ? ((Map<?, ?>) bean).get(idName) : ReflectUtil.getFieldValue(bean, idName);
                if (dataId != null && beanId != null &&
                        String.valueOf(dataId).equals(String.valueOf(beanId))) {
                    return data;
                }
            }
            return null;
        }
        return null;
    }

}
