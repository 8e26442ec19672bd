/*
 * Audit check for agreement deposits that keeps at most one active agreement per agreement bank
 * account. It first groups the batch's bill ids by bank account in input order. It then loads
 * audited agreements in NORMAL status on those accounts from cim_agreement_deposit, indexing them
 * both by account and by bill number. A bill fails if an earlier bill in the same batch uses its
 * account. It also fails if the account already has an active agreement that is not the one this
 * bill renews through srcdepositno.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc: 协定存款的审核校验器
 */
public class AgreeDepositAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankacct");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Keys are bank account ids; values are the ids of this batch's bills on that account, in
        // arrival order, so the first bill per account sits at index 0.
        Map<Long, List<Long>> idMap = new HashMap<>();
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject agreeBill = (DynamicObject)extData.getDataEntity();
            Long bankAcctId = agreeBill.getDynamicObject("bankacct").getLong("id");
            List<Long> curBillIds = idMap.computeIfAbsent(bankAcctId, (k) -> {
                return new ArrayList();
            });
            curBillIds.add(agreeBill.getLong("id"));
        }
        // 查询存在的协定
        Set<Object> bankIds = Arrays.stream(dataEntity)
                .map((r) -> {return r.getDataEntity();})
                .map((r) -> {return r.getDynamicObject("bankacct");})
                .map((r) -> {return r.getPkValue();})
                .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("bankacct", "in", bankIds);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("status", "=", AgreeDepositStatusEnum.NORMAL.getValue()));
        DynamicObjectCollection existAgree = QueryServiceHelper.query("cim_agreement_deposit", "id,bankacct,billno", new QFilter[]{qFilter});
        // Maps an account id to the id of the existing active agreement on it, used to tell
        // whether the account is already taken.
        Map<Long, Long> bankToAgreeMap = existAgree.stream().collect(Collectors.toMap(r -> r.getLong("bankacct"), r -> r.getLong("id")));
        // Maps an existing agreement's bill number to its id, so a renewal's srcdepositno can be
        // resolved to the agreement it comes from.
        Map<String, Long> billNoMap = existAgree.stream().collect(Collectors.toMap(r -> r.getString("billno"), r -> r.getLong("id")));
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject agreeBill = (DynamicObject)extData.getDataEntity();
            Long bankId =  Optional.ofNullable(agreeBill.getDynamicObject("bankacct")).map(r -> r.getLong("id")).orElse(0L);
            List<Long> doingAgreeIds = idMap.get(bankId);
            // 相同协定账号只能有一笔协定存款处于审核态
            if (doingAgreeIds.size() > 1 && doingAgreeIds.indexOf(agreeBill.getLong("id")) > 0) {
                this.addErrorMessage(extData, ResManager.loadKDString("已经存在相同协定账号的协定存款。", "AgreeDepositAuditValidator_0", "tmc-cim-business", new Object[0]));
            }
            if (bankToAgreeMap.size() > 0 && EmptyUtil.isNoEmpty(bankToAgreeMap.get(bankId))) {
                String srcDepositNo = agreeBill.getString("srcdepositno");
                if (EmptyUtil.isEmpty(srcDepositNo)) {
                    this.addErrorMessage(extData, ResManager.loadKDString("已经存在相同协定账号的协定存款。", "AgreeDepositAuditValidator_0", "tmc-cim-business", new Object[0]));
                } else if (!bankToAgreeMap.get(bankId).equals(billNoMap.get(srcDepositNo))) {
                    this.addErrorMessage(extData, ResManager.loadKDString("已经存在相同协定账号的协定存款。", "AgreeDepositAuditValidator_0", "tmc-cim-business", new Object[0]));
                }
            }
        }

    }


}
