/*
 * Binds the shared online-processing list to notice-deposit withdrawal bills (cim_noticerelease),
 * filtered to the notice investment type. Status comes from bebankstatus, and changes open
 * cim_modifystatus as a modal dialog. Unlike the booking list, this list does no extra operation
 * handling.
 */
package kd.tmc.cim.formplugin.online;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 通知存款支取在线处理页面的插件类
 */
public class NoticeToCurrentList extends AbstractOnlineList {

    @Override
    protected String[] getQueryAttributes() {
        // Includes noticetype and surplusamount alongside amount.
        return new String[]{"id", "billno", "bebankstatus", "org", "submittime", "finorginfo",
                "currency", "amount", "surplusamount", "finaccountf7", "noticetype", "isresubmit", "returnmsg", "accountdate"};
    }

    @Override
    protected QFilter getInvestTypeQFilter(){
        // Notice deposits are matched with "=" against the single notice value.
        return new QFilter("investvarieties.investtype", "=", InvestTypeEnum.notice.getValue());
    }

    @Override
    protected String getModifyFormId(){
        return "cim_modifystatus";
    }

    @Override
    protected String getEntityName(){
        // ModifyStatusEdit has no caption branch for this entity, so its form keeps the default
        // labels.
        return "cim_noticerelease";
    }

    @Override
    protected String getOperateStatus(Long selectRow){
        DynamicObject deposit = TmcDataServiceHelper.loadSingle(selectRow, getEntityName(), "bebankstatus");
        return deposit.getString("bebankstatus");
    }

    @Override
    protected String getEntityCaption() {
        return ResManager.loadKDString("通知存款支取处理", "NoticeToCurrentList_0", "tmc-cim-formplugin", new Object[0]);
    }

    @Override
    protected List<String> getCommonFilterColumns(){
        return Arrays.asList("org", "finorginfo", "bebankstatus", "submittime");
    }

    @Override
    protected ShowType getShowType() {
        return ShowType.Modal;
    }

}
