/*
 * Fills in the quick-filter defaults of the status list from a bill chosen earlier, whose id and
 * entity name arrive as the custom parameters selectedId and entityName. The bill is loaded from
 * that entity by id, reading only billno. Its number becomes the default of the sourcebillno quick
 * filter, and the default of the org.name common filter is cleared.
 */
package kd.tmc.cim.formplugin.online;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 在线理财查阅更新状态页面
 */
public class FinUpdateStatusList extends AbstractTmcListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getFastFilterColumns();
        Long selectedId = (Long) this.getView().getFormShowParameter().getCustomParam("selectedId");
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityName");
        // The entity to query comes from the caller, so the same list works for any bill that has
        // a billno field.
        DynamicObject selectObj = TmcDataServiceHelper.loadSingle(entityName, "billno", new QFilter("id", "=", selectedId).toArray());
        // With no matching bill the method returns here, so the org.name default stays as well,
        // not only sourcebillno.
        if (EmptyUtil.isEmpty(selectObj)) {
            return;
        }
        for( FilterColumn filterColumn : filterColumns ) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("sourcebillno", fieldName)) {
                filterColumn.setDefaultValue(selectObj.getString("billno"));
            }
        }
        //默认清空「理财申购公司」条件的默认值
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for(FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("org.name", fieldName)) {
                filterColumn.setDefaultValue("");
                // Only the first org.name column is cleared; any later duplicates keep their
                // defaults.
                break;
            }
        }
    }
}
