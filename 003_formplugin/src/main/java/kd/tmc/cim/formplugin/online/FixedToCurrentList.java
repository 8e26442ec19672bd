/*
 * Binds the shared online-processing list to fixed-to-current release bills (cim_release), limited
 * to the fixed group of investment types. Status is read per bill from bebankstatus. Status
 * changes open cim_modifystatus as a modal dialog, and that form relabels its fields when the
 * entity is cim_release.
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
 * 定期转活期在线处理页面的插件类
 */
public class FixedToCurrentList extends AbstractOnlineList {

    /**
     * 查询的字段
     *
     * @return
     */
    @Override
    protected String[] getQueryAttributes() {
        // Besides amount, it reads surplusamount, releasetype and accountdate, which the
        // subscription and redeem lists do not query.
        return new String[]{"id", "billno", "bebankstatus", "org", "submittime", "finorginfo",
                "currency", "amount", "surplusamount", "finaccountf7", "isresubmit", "returnmsg", "releasetype", "accountdate"};
    }

    /**
     * 查询的过滤条件
     *
     * @return
     */
    @Override
    protected QFilter getInvestTypeQFilter() {
        // Uses "in" with the whole fixed group, unlike the notice lists, which compare to the
        // single notice value with "=".
        return new QFilter("investvarieties.investtype", "in", InvestTypeEnum.getFixedGroup());
    }

    /**
     * 修改状态页面的标识
     *
     * @return
     */
    @Override
    protected String getModifyFormId() {
        // ModifyStatusEdit checks for cim_release and relabels billno and amount to the release
        // wording.
        return "cim_modifystatus";
    }

    /**
     * 返回实体标识
     *
     * @return
     */
    @Override
    protected String getEntityName() {
        return "cim_release";
    }

    /**
     * 根据传入的单据id查询办理状态
     *
     * @param selectRow
     * @return
     */
    @Override
    protected String getOperateStatus(Long selectRow) {
        // Reads only bebankstatus for the bill with the given primary key.
        DynamicObject deposit = TmcDataServiceHelper.loadSingle(selectRow, getEntityName(), "bebankstatus");
        return deposit.getString("bebankstatus");
    }

    /**
     * 列表页面实体名称
     *
     * @return
     */
    @Override
    protected String getEntityCaption() {
        return ResManager.loadKDString("定期转活期", "FixedToCurrentList_0", "tmc-cim-formplugin", new Object[0]);
    }

    /**
     * 页面显示的常用过滤条件
     *
     * @return
     */
    @Override
    protected List<String> getCommonFilterColumns() {
        return Arrays.asList("org", "finorginfo", "bebankstatus", "submittime");
    }

    /**
     * 跳转页面的形式
     *
     * @return
     */
    @Override
    protected ShowType getShowType() {
        // Opens as a modal dialog over this list.
        return ShowType.Modal;
    }

}
