/*
 * Handles saving of deposit bills. process updates any linked deposit application to a processing
 * status and rebuilds the link to it, fills deposit values through DepositHelper, sets an
 * auto-redeposit date on notice deposits, and sets scorg. It then clears fields that don't fit the
 * bill's trade channel or investment type. getSelector adds the fields these steps read or write.
 * The order is fixed: dealCurrentBill runs last, so its clearing rules win over any value set by
 * the earlier steps.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc 存款保存单据处理
 */
public class DepositDealSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Each field added here is read or written in process; dropping one leaves that property
        // unloaded for the steps that need it.
        List<String> selector = super.getSelector();
        selector.add("apply");//存款申请单
        selector.add("isredepositgenerate");
        selector.add("srcdepositid");
        selector.add("investvarieties");
        selector.add("prenoticeday");
        selector.add("intdate");
        selector.add("canredepositdate");
        selector.add("finorginfo");
        selector.add("scorg");
        selector.add("accepttransfer");
        selector.add("amount");
        selector.add("transferamount");
        selector.add("tradechannel");
        selector.add("deadline");
        selector.add("transferdate");
        selector.add("sourcebillid"); // 来源单据id
        selector.add("demandrate");
        selector.add("term");
        selector.add("expiredate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //如果是存款申请单生成下推存款单，处理申请单业务状态
        writeBackDepositApply(dataEntities);

        //处理存款入账信息
        dealExecuteBordInfo(dataEntities);

        //处理通知存款到期自动转开
        dealAutoRedeposit(dataEntities);
        DepositHelper.setScOrg(dataEntities);
        //处理当前单据
        dealCurrentBill(dataEntities);

    }

    private void writeBackDepositApply(DynamicObject[] dataEntities) {
        // 保存申请单的数据
        List<DynamicObject> applys = new ArrayList<>(dataEntities.length);
        for (DynamicObject depositBill : dataEntities) {
            DynamicObject depositApplySrc = depositBill.getDynamicObject("apply");
            if (EmptyUtil.isEmpty(depositApplySrc)) continue;
            // Reloads the application by its id with only applystatus, so its status can be
            // changed and saved. An application that can't be found is skipped, and its link is
            // not rebuilt.
            DynamicObject depositApply = TmcDataServiceHelper.loadSingle("cim_deposit_apply", "applystatus",
                    new QFilter[]{new QFilter("id", "=", depositApplySrc.getPkValue())});
            if (EmptyUtil.isEmpty(depositApply)) {
                continue;
            }
            String currentStatus = depositApply.getString("applystatus");
            // A PARTHANDLED application keeps its status; any other status, including empty,
            // becomes HANDING.
            String applyStatus = DepositApplyStatusEnum.PARTHANDLED.getValue().equals(currentStatus) ? currentStatus : DepositApplyStatusEnum.HANDING.getValue();
            depositApply.set("applystatus", applyStatus);
            applys.add(depositApply);
            //处理源单botp关系
            dealSrcBillBotpRelation(depositBill);
        }
        // All changed applications go into one batch save, which is skipped when no bill has an
        // application.
        if (EmptyUtil.isNoEmpty(applys)) {
            SaveServiceHelper.save(applys.toArray(new DynamicObject[0]));
        }
    }

    private void dealAutoRedeposit(DynamicObject[] dataEntities) {
        for (DynamicObject depositBill : dataEntities) {
            // Only notice deposits get canredepositdate recalculated; other bills keep whatever
            // value they already have.
            if (DepositHelper.isNoticeDeposit(depositBill)) {
                depositBill.set("canredepositdate", DepositHelper.getAutoReDepositDate(depositBill));
            }
        }
    }

    private void dealExecuteBordInfo(DynamicObject[] dataEntities) {
        for (DynamicObject depositBill : dataEntities) {
            DepositHelper.setDepositBillValues(depositBill);
        }
    }

    private void dealCurrentBill(DynamicObject[] dataEntities) {
        for (DynamicObject depositBill : dataEntities) {
            // A bill whose channel is not online loses its deadline.
            if (!TradeChannelEnum.isOnLine(depositBill.getString("tradechannel"))) {
                depositBill.set("deadline", null);
            }
            // When accepttransfer is true, demandrate is forced to zero whatever was entered.
            if (depositBill.getBoolean("accepttransfer")) {
                depositBill.set("demandrate", BigDecimal.ZERO);
            }
            // The investment type comes through the investvarieties reference. Notice deposits
            // keep prenoticeday and lose term and expiredate; all others lose prenoticeday and
            // keep term and expiredate.
            String investType = depositBill.getString("investvarieties.investtype");
            if (!InvestTypeEnum.isNotice(investType)) {
                depositBill.set("prenoticeday", null);
            } else {
                depositBill.set("term", null);
                depositBill.set("expiredate", null);
            }
        }
    }

    /**
     * 无来源单据时，重建与存款申请单的botp关系
     */
    private void dealSrcBillBotpRelation(DynamicObject deposit) {
        // A bill with a non-empty sourcebillid keeps its existing link and is left untouched.
        if (EmptyUtil.isNoEmpty(deposit.getLong("sourcebillid"))) {
            return;
        }
        // Without an apply reference the id falls back to 0L. The existing link to
        // cim_deposit_apply is deleted first, and a new one is saved only when the id is
        // non-empty.
        Long applyId = Optional.ofNullable(deposit.getDynamicObject("apply")).map(r -> r.getLong("id")).orElse(0L);
        String currentEntity = deposit.getDynamicObjectType().getName();
        // 删除botp关系
        DepositHelper.deleteBotpRation(currentEntity, deposit.getLong("id"), "cim_deposit_apply", applyId);
        if (EmptyUtil.isNoEmpty(applyId)) {
            TmcBotpHelper.saveRelation("cim_deposit_apply", applyId, currentEntity, deposit.getLong("id"));
        }
    }
}
