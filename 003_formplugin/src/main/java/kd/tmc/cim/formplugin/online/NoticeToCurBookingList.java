/*
 * Binds the shared online-processing list to notice-deposit booking bills (cim_deposit_apply),
 * filtered to the notice investment type. Its organisation field is applyorg rather than org. It
 * also runs two cancel-status operations. Before either one runs, the selected ids are passed to
 * the operation as JSON, and the list reloads only after a successful result.
 */
package kd.tmc.cim.formplugin.online;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 通知存款预约解活在线处理页面的插件类
 */
public class NoticeToCurBookingList extends AbstractOnlineList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Both operation keys get the same handling; every other operation passes through
        // unchanged.
        if ("cancelstatus".equals(operateKey) || "synccancelstatus".equals(operateKey)) {
            List<Long> selectedIdList = this.getSelectedIdList();
            // An empty selection cancels the operation, so it never runs without ids.
            if (EmptyUtil.isEmpty(selectedIdList)) {
                args.setCancel(true);
                return;
            }
            //将集合转化为json字符串
            operate.getOption().setVariableValue("selectRowId",
                    SerializationUtils.toJsonString(selectedIdList.toArray(new Long[0])));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        List<String> opList = Arrays.asList("synccancelstatus", "cancelstatus");
        // A failed result leaves the list as shown, so rows the operation did not change are not
        // reloaded.
        if (opList.contains(operateKey) && eventArgs.getOperationResult().isSuccess()) {
            super.refreshData();
        }
    }

    /**
     * 查询的字段
     *
     * @return
     */
    @Override
    protected String[] getQueryAttributes() {
        // The fields include releaseamount, prenoticeday, iscancel and cancelstatus, which back
        // the cancel operations above; there is no plain amount field.
        return new String[]{"id", "billno", "bebankstatus", "org", "isresubmit", "finorginfo",
                "currency", "releaseamount", "finaccountf7", "prenoticeday", "submittime", "returnmsg", "iscancel", "cancelstatus"};
    }

    /**
     * 查询的过滤条件
     *
     * @return
     */
    @Override
    protected QFilter getInvestTypeQFilter() {
        // This is the same single-type notice filter that NoticeToCurrentList uses.
        return new QFilter("investvarieties.investtype", "=", InvestTypeEnum.notice.getValue());
    }

    /**
     * 修改状态页面的标识
     *
     * @return
     */
    @Override
    protected String getModifyFormId() {
        return "cim_modifystatus";
    }

    /**
     * 返回实体标识
     *
     * @return
     */
    @Override
    protected String getEntityName() {
        // ModifyStatusEdit relabels its fields to the booking wording when it sees this entity.
        return "cim_deposit_apply";
    }

    /**
     * 根据传入的单据id查询办理状态
     *
     * @param selectRow
     * @return
     */
    @Override
    protected String getOperateStatus(Long selectRow) {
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
        return ResManager.loadKDString("通知存款预约解活", "NoticeToCurBookingList_1", "tmc-cim-formplugin", new Object[0]);
    }

    /**
     * 页面显示的常用过滤条件
     *
     * @return
     */
    @Override
    protected List<String> getCommonFilterColumns() {
        // applyorg replaces org here, consistent with getBillMainBizeOrg below.
        return Arrays.asList("applyorg", "finorginfo", "bebankstatus", "submittime");
    }

    /**
     * 跳转页面的形式
     *
     * @return
     */
    @Override
    protected ShowType getShowType() {
        return ShowType.Modal;
    }

    /**
     * 主营业务核算组织字段
     *
     * @return
     */
    @Override
    protected String getBillMainBizeOrg() {
        // Makes applyorg the bill's main organisation field instead of the default the base class
        // would otherwise use.
        return "applyorg";
    }
}
