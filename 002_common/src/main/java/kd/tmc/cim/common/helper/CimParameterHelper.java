/*
 * Reads a multi-select app parameter for an org, stored as one comma-separated string. It returns
 * the entries trimmed, with blanks and duplicates dropped and first-seen order kept; for example "
 * a, ,b,a" gives [a, b]. An empty parameter gives an empty set.
 */
package kd.tmc.cim.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应用参数读取
 */
public class CimParameterHelper {

    /**
     * 读取多选下拉参数的选中值（逗号分隔存储）
     */
    public static Set<String> getParameterComboxs(String appId, long orgId, String key) {
        String value = TmcParameterHelper.getAppStringParameter(appId, orgId, key);
        if (EmptyUtil.isEmpty(value)) {
            return new LinkedHashSet<>();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
