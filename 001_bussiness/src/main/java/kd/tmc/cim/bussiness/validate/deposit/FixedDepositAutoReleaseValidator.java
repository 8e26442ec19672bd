/*
 * Decides whether a deposit bill may be released automatically. For each bill, validate runs every
 * rule independently and adds one error per failed rule, so a single bill can collect several
 * messages. The rules require audited status, a deposited or partly released business status, no
 * redeposit on expiry, an expiry date of today, a fixed-term investment type, no in-flight
 * redeposit bill and no unaudited redeposit application. A final rule checks that the entity
 * matches the settlement-centre flag.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FixedDepositAutoReleaseValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        // Extends the base selector list instead of replacing it, keeping whatever fields that
        // list already holds, and adds the fields validate reads.
        List<String> selectors = super.getSelector();
        selectors.add("billstatus");
        selectors.add("bizstatus");
        selectors.add("expiredate");
        selectors.add("investvarieties");
        selectors.add("finorginfo");
        selectors.add("billno");
        selectors.add("expireredeposit");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject deposit = extData.getDataEntity();
            String billStatus = deposit.getString("billstatus");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                // 单据状态需是已审核的
                this.addErrorMessage(extData, ResManager.loadKDString("单据状态需是已审核的。", "DepositDealAutoRevenueValidator_1", "tmc-cim-business"));
            }
            String bizStatus = deposit.getString("bizstatus");
            if (!FinServiceStatusEnum.subscribe_done.getValue().equals(bizStatus) && !FinServiceStatusEnum.subscribe_part.getValue().equals(bizStatus)) {
                // 存款业务状态应为已存款或已部分解活
                this.addErrorMessage(extData, ResManager.loadKDString("存款业务状态应为已存款或已部分解活。", "DepositDealAutoRevenueValidator_2", "tmc-cim-business"));
            }
            String expireRedeposit = deposit.getString("expireredeposit");
            if (!ExpireRedepositTypeEnum.NOREDEPOSIT.getValue().equals(expireRedeposit)) {
                // 只有不续存的存款单才能自动解活
                this.addErrorMessage(extData, ResManager.loadKDString("到期是否续存需是不续存的。", "DepositDealAutoReleaseValidator_7", "tmc-cim-business"));
            }
            Date expireDate = deposit.getDate("expiredate");
            Date currentDate = DateUtils.getCurrentDate();
            // An empty expiry date skips this check. Otherwise Date.compareTo compares exact
            // instants, so the stored date must match DateUtils.getCurrentDate() to the
            // millisecond.
            if (EmptyUtil.isNoEmpty(expireDate) && expireDate.compareTo(currentDate) != 0) {
                this.addErrorMessage(extData, ResManager.loadKDString("解活失败，只有“到期日期”等于今日的存款单才能自动解活。", "DepositDealAutoReleaseValidator_1", "tmc-cim-business"));
            }
            // A missing investment variety yields an empty type string instead of a null
            // dereference, and that empty type then fails the fixed-term test.
            String investType = Optional.ofNullable(deposit.getDynamicObject("investvarieties")).map(r -> r.getString("investtype")).orElse("");
            if (!InvestTypeEnum.isFixed(investType)) {
                this.addErrorMessage(extData, ResManager.loadKDString("解活失败，只有定期存款单才能自动解活。", "DepositDealAutoReleaseValidator_2", "tmc-cim-business"));
            }
            if (DepositHelper.isExistsRedepositBill(deposit.getString("billno"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("解活失败，该存款单存在在途的续存单。", "DepositDealAutoReleaseValidator_5", "tmc-cim-business"));
            }
            // Looks for any SUBSIST-type application linked to this deposit that is not yet
            // audited; such an application counts as in flight and blocks the release.
            QFilter applyQfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
            applyQfilter.and(new QFilter("applytype", "=", DepositApplyTypeEnum.SUBSIST.getValue()));
            applyQfilter.and(new QFilter("deposit", "=", deposit.getPkValue()));
            // This exists query runs once per bill, so a large batch costs one round trip per
            // deposit.
            boolean exists = QueryServiceHelper.exists("cim_deposit_apply", new QFilter[]{applyQfilter});
            if (exists) {
                this.addErrorMessage(extData, ResManager.loadKDString("解活失败，该存款单存在在途的续存申请单。", "DepositDealAutoReleaseValidator_6", "tmc-cim-business"));
            }
            this.validateByCurrentEntity(extData, deposit);
        }
    }

    /**
     * Each entity may only release bills from its own side: cim_deposit rejects settlement-centre
     * bills, and ifm_deposit rejects bills that are not. Any other entity name passes this check.
     */
    private void validateByCurrentEntity(ExtendedDataEntity extData, DynamicObject deposit){

        String entityName = deposit.getDynamicObjectType().getName();
        if("cim_deposit".equals(entityName) && DepositHelper.isSettleCenterBill(deposit)){
            this.addErrorMessage(extData, ResManager.loadKDString("结算中心数据，此处不允许作自动解活。",
                    "DepositDealAutoReleaseValidator_3", "tmc-cim-business"));
        } else if("ifm_deposit".equals(entityName) && !DepositHelper.isSettleCenterBill(deposit) ){
            this.addErrorMessage(extData, ResManager.loadKDString("非结算中心数据，此处不允许作自动解活。",
                    "DepositDealAutoReleaseValidator_4", "tmc-cim-business"));
        }

    }
}
