/*
 * Binds the shared online-processing list to redeem bills (cim_redeem). It works like the
 * subscription list, except the quick filters are cut down to bill number, company and issuer
 * before their captions are renamed. Status comes from bebankstatus, and changes open
 * cim_finupdatestat in a main-window tab.
 */
package kd.tmc.cim.formplugin.online;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 理财赎回在线处理页面的插件类
 */
public class RedeemOnlineList extends AbstractOnlineList {

    @Override
    protected String getEntityCaption() {
        return ResManager.loadKDString("在线理财赎回处理", "RedeemOnlineList_0", "tmc-cim-formplugin", new Object[0]);
    }

    /**
     * 查询的字段
     *
     * @return
     */
    @Override
    protected String[] getQueryAttributes() {
        // Reads recaccountf7 and copies where the subscription list uses settleaccount and
        // buycopies.
        return new String[]{"id", "org", "billno", "finorginfo", "bebankstatus",
                "returnmsg", "submittime", "recaccountf7", "currency",
                "amount", "copies", "iopv", "isresubmit", "createtime", "lastmodifier", "lastmodifytime"};
    }

    @Override
    protected String getModifyFormId() {
        return "cim_finupdatestat";
    }

    @Override
    protected QFilter getInvestTypeQFilter() {
        // Null means no investment-type condition is added.
        return null;
    }

    @Override
    protected String getEntityName() {
        return "cim_redeem";
    }

    /**
     * 跳转页面的形式
     *
     * @return
     */
    @Override
    protected ShowType getShowType() {
        return ShowType.MainNewTabPage;
    }

    @Override
    protected String getOperateStatus(Long selectRow) {
        // Loads only bebankstatus for the bill with the given primary key.
        DynamicObject redeem = TmcDataServiceHelper.loadSingle(selectRow, getEntityName(), "bebankstatus");
        return redeem.getString("bebankstatus");
    }

    /**
     * 对默认条件中的caption名称进行修改
     */
    @Override
    protected void modifyFilterCaption() {
        // Reads from the inherited initArgs, which must already hold the filter-container init
        // event.
        List<FilterColumn> commonFilterColumns = initArgs.getFilterContainerInitEvent().getCommonFilterColumns();
        removeSpareFilter(commonFilterColumns);
        for (FilterColumn filterColumn : commonFilterColumns) {
            // The cast assumes every common filter column is a CommonFilterColumn.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.equals(fieldName, "bebankstatus")) {
                commonFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("理财办理状态", "RedeemOnlineList_1", "tmc-cim-formplugin", new Object[0])));
            }
        }
        //修改快速过滤条件显示名称
        List<FilterColumn> fastFilterColumns = initArgs.getFilterContainerInitEvent().getFastFilterColumns();
        // Trimming happens before renaming, so only the three kept columns are relabelled.
        removeFastFilter(fastFilterColumns);
        for (FilterColumn filterColumn : fastFilterColumns) {
            String filterFieldName = filterColumn.getFilterFieldName();
            if (StringUtils.equals(filterFieldName, "billno")) {
                filterColumn.setCaption(new LocaleString(ResManager.loadKDString("单据编号", "RedeemOnlineList_4", "tmc-cim-formplugin", new Object[0])));
            } else if (StringUtils.equals(filterFieldName, "org.name")) {
                filterColumn.setCaption(new LocaleString(ResManager.loadKDString("理财赎回公司", "RedeemOnlineList_2", "tmc-cim-formplugin", new Object[0])));
            } else if (StringUtils.equals(filterFieldName, "finorginfo.name")) {
                filterColumn.setCaption(new LocaleString(ResManager.loadKDString("发行机构", "RedeemOnlineList_3", "tmc-cim-formplugin", new Object[0])));
            }
        }
    }

    // 只保留单据编号、公司、发行机构三个快速过滤条件
    private void removeFastFilter(List<FilterColumn> filterColumns) {
        List<String> fastFilterNames = Arrays.asList("billno", "org.name", "finorginfo.name");
        // removeIf changes the event's own list, so the removed columns are gone from the page.
        // Matching uses getFieldName, while the caption loop above matches on getFilterFieldName.
        filterColumns.removeIf(v -> !fastFilterNames.contains(v.getFieldName()));
    }

    @Override
    protected String getErrorMsg() {
        // Reuses the subscription list's resource key FinsubscribeOnlineList_5, so both lists show
        // the same translated text.
        return ResManager.loadKDString("请选择理财办理状态为交易未确认的单据。", "FinsubscribeOnlineList_5", "tmc-cim-formplugin", new Object[0]);
    }

    /**
     * 页面显示的常用过滤条件
     *
     * @return
     */
    @Override
    protected List<String> getCommonFilterColumns() {
        // The common filters keep the base field names, for example org rather than "org.name".
        return Arrays.asList("org", "finorginfo", "bebankstatus", "submittime");
    }
}
