/*
 * Backs the navigation page for batch interest accrual of regular deposits. It tells the base
 * class to pick bills from "cim_deposit" and open "cim_depositprebatch". Pickable deposits must be
 * fully or partly subscribed, not resubmitted, and settled offline or confirmed by the bank
 * online. They must also belong to allowed orgs and currencies and still be due for accrual before
 * endintdate. The start date also handles deposits that accepted a transfer.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.IntBillBatchHelper;
import kd.tmc.cim.formplugin.intbatch.AbstractNavigateAddPlugin;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款导航页
 *
 */

public class DepositNavigateAddPlugin extends AbstractNavigateAddPlugin {

    @Override
    protected String chooseOpenFinBillId() {
        return "cim_deposit";
    }

    @Override
    protected QFilter setOpenFinBillFilter() {
        List<String> finStatus = Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(),FinServiceStatusEnum.subscribe_part.getValue());
        // 业务状态为认购完成或部分认购
        QFilter qFilter = new QFilter("bizstatus","in",finStatus);
        //排除重新提交的单据
        qFilter.and(new QFilter("isresubmit","!=", Boolean.TRUE));
        // 通道类型为线下或者通道类型为线上但是银行状态为交易成功
        QFilter offChannelFilter = new QFilter("tradechannel", "!=",TradeChannelEnum.ONLINE.getValue());
        // Keeps deposits on any channel other than online, and online deposits only when the bank
        // status equals BebankStatusEnum.TS.
        QFilter tradeChannleFilter = offChannelFilter.or(new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue()
        ).and(new QFilter("bebankstatus", "=", BebankStatusEnum.TS.getValue())));
        qFilter.and(tradeChannleFilter);
        //组织
        DynamicObjectCollection company = (DynamicObjectCollection)getModel().getValue("company");
        if (EmptyUtil.isNoEmpty(company)) {
            Set<Object> companyIds = company.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            qFilter.and("org", "in", companyIds);
        } else {//单据的公司为空时，根据银企联具备银行账户权限进行控制
            String appId = this.getView().getFormShowParameter().getAppId();
            Long userId = RequestContext.get().getCurrUserId();
            List<Long> companyIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId,
                    "cim_depositprebatch", "47150e89000000ac");
            qFilter.and("org", "in", companyIds);
        }
        //币别
        DynamicObjectCollection currency = (DynamicObjectCollection)getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)){
            Set<Long> ids = currency.stream().map(c -> c.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            qFilter.and("currency","in",ids);
        }
        //预提结束日期
        Date endintdate = (Date)getModel().getValue("endintdate");
        // Previously accrued deposits qualify when endpreinstdate is strictly before
        // DateUtils.getLastDay(endintdate, 1). Never-accrued deposits qualify when intdate is on
        // or before that bound.
        qFilter.and(QFilter.isNotNull("endpreinstdate").and("endpreinstdate", "<", DateUtils.getLastDay(endintdate, 1))
                .or(QFilter.isNull("endpreinstdate").and("intdate", "<=", DateUtils.getLastDay(endintdate, 1))));
        //已选择的单据不带出
        Object loanIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            qFilter.and("id", "not in", loanIds);
        }
        return qFilter;
    }

    /*
     * 选择批量预提时打开的单据
     */
    @Override
    protected String chooseBatchPreFormId() {
        return "cim_depositprebatch";
    }

    @Override
    protected Date getStartIntDate(DynamicObject finBill) {
        // For auto write-red bills, a deposit that accepted a transfer and has a transferdate uses
        // the transfer-aware helper, and any other uses the normal one. Otherwise the start is the
        // day after endpreinstdate, or intdate if no accrual has been made.
        if (IntBillBatchHelper.isAutoWriteRed(finBill)){
            if (finBill.getBoolean("accepttransfer") && EmptyUtil.isNoEmpty(finBill.getDate("transferdate"))) {
                return DepositHelper.getIntCalcStartDateForHugePre(finBill);
            }
            return DepositHelper.getIntCalcStartDate(finBill);
        }
        Date lastPayinstDate = finBill.getDate("endpreinstdate");
        if (EmptyUtil.isNoEmpty(lastPayinstDate)) {
            return DateUtils.getNextDay(lastPayinstDate, 1);
        }
        return finBill.getDate("intdate");
    }

    @Override
    protected String getFunction() {
        return "preint";
    }


}
