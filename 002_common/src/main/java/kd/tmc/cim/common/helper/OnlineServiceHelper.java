/*
 * Builds serialized QFilter strings from a request's list filter map. getDynamicListFilters reads
 * the customfilter list and then the fastfilter list. Custom filters apply only to allowed columns
 * and become an id IN list, a plain IN list, or a date range from getDateQfilter. The fast filter
 * becomes one OR of LIKE matches over every field and value pair. Each filter is added to the list
 * as a separate string, custom filters first.
 */
package kd.tmc.cim.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OnlineServiceHelper {

    /**
     * Empty input returns null, and callers skip it.
     */
    public static QFilter getDateQfilter(String fieldName, List<Object> values) {
        if (EmptyUtil.isEmpty(values)) {
            return null;
        }
        Date startDate = null, endDate = null;
        // Both bounds of a custom range are parsed with the same date-time pattern.
        if (values.size() == 2) {//自定义的时间范围
            startDate = DateUtils.stringToDate(values.get(0).toString(), "yyyy-MM-dd HH:mm:ss");
            endDate = DateUtils.stringToDate(values.get(1).toString(), "yyyy-MM-dd HH:mm:ss");
            // The start bound is formatted with the flag true and the end bound with false.
            return new QFilter(fieldName, ">=", DateUtils.getDataFormat(startDate, true))
                    .and(new QFilter(fieldName, "<=", DateUtils.getDataFormat(endDate, false)));
        }
        String value = values.get(0).toString();
        if (EmptyUtil.isEmpty(value)) {//不限日期
            // An always-true filter is returned when no date limit is chosen.
            return new QFilter("1", "=", 1);
        }
        switch (value){
            case "13"://今天
                startDate = DateUtils.getCurrentDate();
                endDate = DateUtils.getCurrentDate();
                break;
            case "10"://本周
                Map<String, Date> weekDate = DateUtils.getWeekDate();
                startDate = weekDate.get("beginDate");
                endDate = weekDate.get("endDate");
                break;
            case "63"://本月
                startDate = DateUtils.getMinMonthDate(DateUtils.getCurrentDate());
                endDate = DateUtils.getMaxMonthDate(DateUtils.getCurrentDate());
                break;
            case "24"://近三个月
                // The range runs from three months back up to today.
                startDate = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 3);
                endDate = DateUtils.getCurrentDate();
                break;
        }
        return new QFilter(fieldName, ">=", DateUtils.getDataFormat(startDate, true))
                .and(new QFilter(fieldName, "<=", DateUtils.getDataFormat(endDate, false)));
    }

    public static List<String> getDynamicListFilters(Map<String, List<Map<String, List<Object>>>> filterMap,
                                                     List<String>commonFilterColumns) {
        List<String> qfilters = new ArrayList<>();

        //添加自定义过滤条件
        addCustomFilter(filterMap.get("customfilter"), qfilters,commonFilterColumns);
        //添加快速过滤的条件
        addFastFilter(filterMap.get("fastfilter"), qfilters);

        return qfilters;
    }

    private static void addCustomFilter(List<Map<String, List<Object>>> customfilter, List<String> qfilters,
                                        List<String> commonFilterColumns) {
        if (EmptyUtil.isEmpty(customfilter)) {
            return;
        }
        for (Map<String, List<Object>> customfilterMap : customfilter) {
            // Empty values are dropped, and a filter with none left is skipped; each map must hold
            // Value, FieldName and Compare lists.
            List<Object> values = customfilterMap.get("Value").stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(values)) {
                continue;
            }
            String fieldName = customfilterMap.get("FieldName").get(0).toString();
            if (EmptyUtil.isEmpty(fieldName)) {
                continue;
            }
            // Example: "org.id" is checked as "org" against the allowed columns, and fields not
            // listed are skipped.
            String mainField = fieldName;
            if (fieldName.indexOf(".") > 0) {
                mainField = fieldName.substring(0, fieldName.indexOf("."));
            }
            if (!commonFilterColumns.contains(mainField)) {
                continue;
            }
            // Id values become Longs: ["101","102"] gives id in (101, 102).
            if (StringUtils.endsWith(fieldName, ".id")) {
                qfilters.add(new QFilter(fieldName, "in",
                        values.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList())).toSerializedString());
                continue;
            }
            List<Object> compareStrs = customfilterMap.get("Compare").stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            // With no compare operator, any field but submittime becomes a plain IN filter;
            // otherwise the values go to getDateQfilter as strings.
            if (EmptyUtil.isEmpty(compareStrs) && !fieldName.equals("submittime")) {
                qfilters.add(new QFilter(fieldName, "in",
                        values).toSerializedString());
                continue;
            }
            QFilter dateQfilter = getDateQfilter(fieldName,
                    values.stream().map(Object::toString).collect(Collectors.toList()));
            if (null != dateQfilter) {
                qfilters.add(dateQfilter.toSerializedString());
            }
        }
    }

    private static void addFastFilter(List<Map<String, List<Object>>> fastFilter, List<String>qfilters){
        if (EmptyUtil.isEmpty(fastFilter)){
            return;
        }
        // Only the first fast filter entry is used.
        Map<String, List<Object>> fastFilterMap = fastFilter.get(0);
        List<Object> values = fastFilterMap.get("Value").stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(values)) {
            return;
        }
        List<Object> fieldNames = fastFilterMap.get("FieldName");
        QFilter qfilter = null;
        // Example: fields name and number with value "abc" give name like %abc% or number like
        // %abc%.
        for (Object fieldName:fieldNames){
            for (Object value:values){
                QFilter orFilter = new QFilter(fieldName.toString(), "like", "%" + value + "%");
                qfilter = null == qfilter ? orFilter : qfilter.or(orFilter);
            }
        }
        if (null != qfilter){
            qfilters.add(qfilter.toSerializedString());
        }
    }
}
