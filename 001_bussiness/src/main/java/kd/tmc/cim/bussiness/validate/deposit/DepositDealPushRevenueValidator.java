/*
 * Checks deposit bills before a deposit revenue bill is pushed from them, recording an error on
 * each failing entity instead of stopping. For every entity, validate runs three checks in order.
 * The first covers business status and direct-bank trade state. The second requires that no
 * unaudited revenue bill exists. The third confirms that the start date sent with the operation
 * still equals the deposit's calculated interest start date. Operation variables can waive parts
 * of the first check.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 生成存款收益单 - 服务校验器
 */
public class DepositDealPushRevenueValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the deposit fields that the checks below read, so they are loaded with each entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("lastrevenuedate");
        selector.add("intdate");
        selector.add("bizstatus");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // All three checks run for every entity even after an earlier one has recorded an error,
        // so one bill can collect several messages.
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject deposit = extData.getDataEntity();
            validateDepositBizStatus(extData, deposit);
            validateExistsDoingBill(extData, deposit);
            validateIsEqualsIntStartDate(extData, deposit);
        }
    }

    private void validateExistsDoingBill(ExtendedDataEntity extData, DynamicObject deposit) {
        // Any revenue bill sourced from this deposit that is not yet audited, whether saved or
        // submitted, blocks the push; only audited ones are tolerated.
        QFilter qFilter = new QFilter("sourcebillid", "=", deposit.getPkValue());
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        boolean exists = QueryServiceHelper.exists("cim_dptrevenue", new QFilter[] { qFilter });
        if (exists) {
            addErrorMessage(extData,
                    ResManager.loadKDString("该存款单存在暂存或已提交的收益单，请先删除或审核。", "DepositDealPushRevenueValidator_1",
                            "tmc-cim-business", new Object[0]));
        }
    }

    /** 前端传入的收益计算开始日与存款单当前的收益计算开始日不一致时，
     * 校验失败。 */
    private void validateIsEqualsIntStartDate(ExtendedDataEntity extData, DynamicObject deposit) {
        // 前端传入计息开始日
        Map<String, String> opMap = this.getOption().getVariables();
        String startDateStr = opMap.get("startdate");
        // When the operation carries no startdate, this check is skipped. Otherwise the string is
        // parsed with pattern yyyy-MM-dd, giving a date with no time part.
        if (EmptyUtil.isNoEmpty(startDateStr)) {
            Date startDate = DateUtils.stringToDate(startDateStr, "yyyy-MM-dd");
            Date maxStartDate = DepositHelper.getIntCalcStartDate(deposit);
            // compareTo requires the same instant. The start date recomputed from the deposit now
            // must match the one the batch was built with; if it has moved since, the user must
            // rebuild the batch.
            if (startDate.compareTo(maxStartDate) != 0) {
                addErrorMessage(extData, ResManager.loadKDString("存款单的收益计算开始日已变更，请重新生成存款收益批量处理单。",
                        "DepositDealPushRevenueValidator_2", "tmc-cim-business"));
            }
        }
    }

    //校验业务状态
    private void validateDepositBizStatus(ExtendedDataEntity extData, DynamicObject deposit) {
        Map<String,String> opMap = this.getOption().getVariables();
        String bizStatus = deposit.getString("bizstatus");
        String constVar = opMap.get("const_operate_var");
        // A call flagged fromRedeposit returns here, skipping both the status rule and the
        // direct-bank trade-state rule below.
        if (EmptyUtil.isNoEmpty(constVar)&&"fromRedeposit".equals(constVar)){
            return;
        }
        // The status must be subscribe_done, subscribe_part or subscribe_norevenue. A non-empty
        // pass_pushrevenue_validate waives only this rule, not the trade-state rule after it.
        if(!(FinServiceStatusEnum.subscribe_done.getValue().equals(bizStatus)
                ||(FinServiceStatusEnum.subscribe_part.getValue().equals(bizStatus))
                ||(FinServiceStatusEnum.subscribe_norevenue.getValue().equals(bizStatus))) && EmptyUtil.isEmpty(opMap.get("pass_pushrevenue_validate"))){
            addErrorMessage(extData, ResManager.loadKDString("只能对已存款、已部分解活或已解活未收益业务状态的定期（通知）存款单进行操作，请重新选择数据。",
                    "DepositDealPushRevenueValidator_3", "tmc-cim-business", new Object[0]));
        }
        String tradeChannel = deposit.getString("tradechannel");
        // Other trade channels skip this test whatever their bebankstatus; the message key comes
        // from the form-plugin resource project.
        if(StringUtils.equals(TradeChannelEnum.ONLINE.getValue(),tradeChannel)){//如果交易渠道类型为银企直联，则交易状态为交易成功才能进行操作
            if(!StringUtils.equals(BebankStatusEnum.TS.getValue(),
                    deposit.getString("bebankstatus"))){
                addErrorMessage(extData, ResManager.loadKDString("如果交易渠道为银企直联，直联提交状态需要为交易成功才能进行操作，请重新选择数据。",
                        "DepositDealList_8", "tmc-cim-formplugin", new Object[0]));
            }
        }
    }
}
