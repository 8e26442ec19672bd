/*
 * Base for renewal save checks on deposit bills; subclasses supply the three error texts and may
 * override validateAutoReDeposit. validate first runs one batch query for bills of the current
 * entity type whose srcdepositno is one of the batch's bill numbers and which are not audited. It
 * then checks each bill in turn. It adds an error if such a pending renewal exists, if
 * DepositHelper reports a release bill in the target entity, or if a non-audited RELEASE
 * cim_deposit_apply points at the bill. The subclass hook runs last. Each failed check adds its
 * own message, so one bill can get several.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @desc: 存款的续期保存校验抽象类
 */
public abstract class AbstractReDepositValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("srcdepositno");
        selector.add("billno");
        selector.add("expiredate");
        selector.add("expireredeposit");
        return selector;
    }
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 以下是对所有的数据进行批量校验逻辑
        List<String> billIdList = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .map(r -> r.getString("billno"))
                .collect(Collectors.toList());
        // Built from billno values, so a renewal's srcdepositno is matched against the bill
        // numbers of its sources.
        QFilter qFilter = new QFilter("srcdepositno", "in", billIdList);
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        // The entity type is read from the first bill only. That one name drives both the renewal
        // query and the release-bill lookup for every bill in the batch.
        String curEntity = dataEntity[0].getDataEntity().getDataEntityType().getName();
        DynamicObjectCollection redepositCols = QueryServiceHelper.query(curEntity, "srcdepositno", new QFilter[]{qFilter});
        // 查询已经存在续存并且不是最终状态的存款
        Set<String> srcNoSet = redepositCols.stream().map((r) -> {return r.getString("srcdepositno");}).collect(Collectors.toSet());
        for (ExtendedDataEntity extData : dataEntity) {
            // 相同业务单号校验
            DynamicObject depositBill = (DynamicObject)extData.getDataEntity();
            if (srcNoSet.contains(depositBill.getString("billno"))) {
                this.addErrorMessage(extData, getExistReDepositBillTip());
            }
            // 判断是否存在相同的解约单
            String targetEntity = DepositHelper.getTargetEntity(curEntity);
            boolean isExists = DepositHelper.isExistsReleaseBill(curEntity, depositBill.getPkValue(), targetEntity);
            if (isExists) {
                this.addErrorMessage(extData, getExistReleaseBillTip());
            }
            // 校验是否存在存款的解约申请单
            validateExistRleaseApply(extData, depositBill);
            // 校验是否自动续期
            validateAutoReDeposit(extData);
        }
    }


    private void validateExistRleaseApply(ExtendedDataEntity extData, DynamicObject depositBill) {
        // One existence query per bill; only release applies not yet audited block the renewal,
        // while an audited one is ignored.
        QFilter applyQfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        applyQfilter.and(new QFilter("applytype", "=", DepositApplyTypeEnum.RELEASE.getValue()));
        applyQfilter.and(new QFilter("deposit", "=", depositBill.getPkValue()));
        boolean exists = QueryServiceHelper.exists("cim_deposit_apply",  new QFilter[]{applyQfilter});
        if (exists) {
            this.addErrorMessage(extData, getExistReleaseApplyTip());
        }
    }

    /**
     * Does nothing by default; subclasses override it to add their own auto-renewal check for each
     * bill.
     */
    protected void validateAutoReDeposit(ExtendedDataEntity extData) {
        return;
    }

    abstract String getExistReDepositBillTip();

    abstract String getExistReleaseBillTip();

    abstract String getExistReleaseApplyTip();
}
