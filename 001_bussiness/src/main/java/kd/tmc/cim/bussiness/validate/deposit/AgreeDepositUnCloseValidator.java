/*
 * Check run before reopening a closed agreement deposit. A bill cannot be reopened if some
 * cim_agreement_deposit bill already names it as its source. It also cannot be reopened if its
 * bank account is already used, either by an earlier bill in the same batch or by an audited
 * agreement in normal status. dealCurrentBatchBills and getUsedBankAcctSet each run once per batch
 * before the loop, while the source lookup runs once per bill.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.AgreeDepositStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @desc: 协定存款的反关闭校验器
 */
public class AgreeDepositUnCloseValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("bankacct");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Both collections are built once up front from the same batch, so every bill's account id
        // in the loop is a key in idMap.
        Map<Long, List<Long>> idMap = dealCurrentBatchBills(dataEntity);
        Set<Long> existBankSet = getUsedBankAcctSet(dataEntity);
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject agreeDeposit = (DynamicObject)extData.getDataEntity();
            // 已由当前单据续存生成新单时不允许反关闭
            QFilter qFilter = new QFilter("srcdepositno", "=", agreeDeposit.getString("billno"));
            boolean exists = TmcDataServiceHelper.exists("cim_agreement_deposit", new QFilter[]{qFilter});
            if (exists) {
                this.addErrorMessage(extData, ResManager.loadKDString("已经生成新的协定存款单，不允许反关闭。", "AgreeDepositUnCloseValidator_1", "tmc-cim-business", new Object[0]));
            }

            Long bankAcctId = agreeDeposit.getDynamicObject("bankacct").getLong("id");
            List<Long> doingAgreeIds = idMap.get(bankAcctId);
            // && binds before ||, so the error fires either when this bill is not first among the
            // batch's bills on its account or when the account already has an active agreement.
            // For example, bills 7 and 8 on account 3 give [7, 8], so 8 is rejected; if account 3
            // is in existBankSet, both are.
            if (doingAgreeIds.size() > 1 && doingAgreeIds.indexOf(agreeDeposit.getLong("id")) > 0 || existBankSet.contains(bankAcctId)) {
                this.addErrorMessage(extData, ResManager.loadKDString("已经存在相同协定账号的协定存款，不允许反关闭。", "AgreeDepositUnCloseValidator_2", "tmc-cim-business", new Object[0]));
            }
        }

    }

    /**
     * Collects the batch's account ids and returns the subset that already carries an audited
     * agreement in normal status.
     */
    private Set<Long> getUsedBankAcctSet(ExtendedDataEntity[] dataEntity) {
        Set<Long> bankAcctSet = Arrays.stream(dataEntity).map((r) -> {
            return r.getDataEntity();
        }).map((r) -> {
            return r.getDynamicObject("bankacct");
        }).map((r) -> {
            return r.getLong("id");
        }).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and(new QFilter("status", "=", AgreeDepositStatusEnum.NORMAL.getValue()));
        qFilter.and(new QFilter("bankacct", "in", bankAcctSet));
        DynamicObjectCollection agreeBills = QueryServiceHelper.query("cim_agreement_deposit", "bankacct", new QFilter[]{qFilter});
        return (Set<Long>)agreeBills.stream().map((r) -> {
            return r.getLong("bankacct");
        }).collect(Collectors.toSet());
    }

    /**
     * Groups bill ids by bank account id in batch order, so the first bill per account sits at
     * index 0 of its list.
     */
    private Map<Long, List<Long>> dealCurrentBatchBills(ExtendedDataEntity[] dataEntity) {
        Map<Long, List<Long>> idMap = new HashMap();
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject agreeBill = (DynamicObject)extData.getDataEntity();
            Long bankAcctId = agreeBill.getDynamicObject("bankacct").getLong("id");
            List<Long> curBillIds = idMap.computeIfAbsent(bankAcctId, (k) -> {
                return new ArrayList();
            });
            curBillIds.add(agreeBill.getLong("id"));
        }
        return idMap;
    }
}
