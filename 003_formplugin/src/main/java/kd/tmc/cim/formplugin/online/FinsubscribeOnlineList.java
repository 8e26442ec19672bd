/*
 * Binds the shared online-processing list in AbstractOnlineList to subscription bills
 * (cim_finsubscribe). It does this by overriding that class's hooks: the page caption, the fields
 * to query, the status form, the invest-type filter, how the list opens, the status lookup and the
 * error text. It also renames the filter captions once the filter container has been built.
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
 * 理财申购在线处理页面的插件类
 */
public class FinsubscribeOnlineList extends AbstractOnlineList {

    /**
     * 列表页面实体名称
     * @return
     */
    @Override
    protected String getEntityCaption() {
        return ResManager.loadKDString("在线理财申购处理", "FinsubscribeOnlineList_0", "tmc-cim-formplugin", new Object[0]);
    }

    /**
     * 查询的字段
     * @return
     */
    @Override
    protected String[] getQueryAttributes() {
        // The account and share fields are settleaccount and buycopies, where the redeem list
        // reads recaccountf7 and copies.
        return new String[]{"id", "org", "billno", "finorginfo", "bebankstatus",
                "returnmsg", "submittime",  "settleaccount", "currency",
            "amount", "buycopies", "iopv", "isresubmit", "createtime", "lastmodifier", "lastmodifytime"};
    }

    /**
     * 修改状态页面的标识
     * @return
     */
    @Override
    protected String getModifyFormId(){
        // Subscription and redeem bills both use cim_finupdatestat, while the deposit lists use
        // cim_modifystatus.
        return "cim_finupdatestat";
    }

    /**
     * 查询的过滤条件
     * @return
     */
    @Override
    protected QFilter getInvestTypeQFilter(){
        // Returning null adds no investvarieties.investtype condition, so every subscription bill
        // is eligible. The deposit lists return a condition here instead.
        return null;
    }

    /**
     * 返回实体标识
     * @return
     */
    @Override
    protected String getEntityName(){
        // getOperateStatus also uses this value to load a bill's status.
        return "cim_finsubscribe";
    }

    /**
     * 跳转页面的形式
     * @return
     */
    @Override
    protected ShowType getShowType() {
        // Opens in a main-window tab rather than the modal dialog the deposit lists use.
        return ShowType.MainNewTabPage;
    }

    /**
     * 根据传入的单据id查询办理状态
     * @param selectRow
     * @return
     */
    @Override
    protected String getOperateStatus(Long selectRow){
        // Loads the bill by primary key with only bebankstatus, so the returned status is the raw
        // stored value.
        DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(selectRow, getEntityName(), "bebankstatus");
        return finSubscribe.getString("bebankstatus");
    }

    /**
     * 对默认条件中的caption名称进行修改
     */
    @Override
    protected void modifyFilterCaption(){
        // initArgs is an inherited field and must already be set from the filter-container init
        // event before this method runs.
        List<FilterColumn> commonFilterColumns = initArgs.getFilterContainerInitEvent().getCommonFilterColumns();
        // Spare columns are removed before renaming, so the loop only visits the columns that
        // remain.
        removeSpareFilter(commonFilterColumns);
        for (FilterColumn filterColumn: commonFilterColumns) {
            // The cast assumes every common filter column is a CommonFilterColumn; any other kind
            // would throw ClassCastException.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.equals(fieldName, "bebankstatus")) {
                commonFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("理财办理状态", "FinsubscribeOnlineList_3", "tmc-cim-formplugin", new Object[0])));
            }
        }
        //修改快速过滤条件显示名称
        List<FilterColumn> fastFilterColumns = initArgs.getFilterContainerInitEvent().getFastFilterColumns();
        for(FilterColumn filterColumn : fastFilterColumns) {
            // Quick filters are matched by getFilterFieldName, so the org and issuer columns are
            // found by their ".name" paths, not by org or finorginfo.
            String filterFieldName = filterColumn.getFilterFieldName();
            if (StringUtils.equals(filterFieldName, "billno")) {
                filterColumn.setCaption(new LocaleString(ResManager.loadKDString("单据编号", "FinsubscribeOnlineList_4", "tmc-cim-formplugin", new Object[0])));
            } else if (StringUtils.equals(filterFieldName,"org.name")) {
                filterColumn.setCaption(new LocaleString(ResManager.loadKDString("理财申购公司", "FinsubscribeOnlineList_1", "tmc-cim-formplugin", new Object[0])));
            } else if (StringUtils.equals(filterFieldName,"finorginfo.name")) {
                filterColumn.setCaption(new LocaleString(ResManager.loadKDString("发行机构", "FinsubscribeOnlineList_2", "tmc-cim-formplugin", new Object[0])));
            }
        }
    }

    @Override
    protected String getErrorMsg() {
        // The message asks the user to select bills whose wealth-management handling status is
        // transaction unconfirmed.
        return ResManager.loadKDString("请选择理财办理状态为交易未确认的单据。", "FinsubscribeOnlineList_5", "tmc-cim-formplugin", new Object[0]);
    }

    /**
     * 页面显示的常用过滤条件
     * @return
     */
    @Override
    protected List<String> getCommonFilterColumns(){
        // These common filters name the base fields org and finorginfo. The quick filters renamed
        // above use the "org.name" and "finorginfo.name" paths instead.
        return Arrays.asList("org", "finorginfo", "bebankstatus", "submittime");
    }
}
