/*
 * Reverses the audit of deposit application bills, handling each bill by its apply type. For
 * deposit-type bills it clears the last applied amount, unlinks the scheme, unselects every entry
 * row, wipes the scheme-derived fields and collects each row's scheme id. For renewal-type bills
 * it reloads the linked deposit and works out its business status again from redeemed versus total
 * amount. Changed deposits are then updated in one batch, bills tracked downstream of release-type
 * applications are deleted, and the collected schemes are put back to saved and undetermined.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.SchemeBizStatusEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款申请相关单据反审核服务
 */
public class DepositApplyUnAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Extends the base field list with the fields that process reads and clearSchemeInfo
        // blanks, so the two lists are kept in step.
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("lastamount");
        selector.add("applystatus");
        selector.add("deposit");

        selector.add("entry");
        selector.add("e_schemeid");
        selector.add("e_isselect");

        selector.add("relatescheme");
        selector.add("tradechannel");
        selector.add("org");
        selector.add("finorginfo");
        selector.add("prenoticeday");
        selector.add("amount");
        selector.add("intdate");
        selector.add("term");
        selector.add("deadline");
        selector.add("expiredate");
        selector.add("interesttype");
        selector.add("interestrate");
        selector.add("referencerate");
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("profitamount");
        selector.add("expireredeposit");
        selector.add("releaseamount");
        selector.add("estimatedate");
        selector.add("releasetype");
        selector.add("currency");
        selector.add("investvarieties");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Scheme ids gather across all bills and are used once after the loop; a scheme named by
        // several rows is listed once per row.
        List<Long> schemeIds = new ArrayList<>();
        // Sized to the bill count because each renewal bill adds at most one deposit.
        List<DynamicObject> depositList = new ArrayList<>(dataEntities.length);
        for (DynamicObject depositApply : dataEntities) {
            //存款申请单，清空方案相关的信息
            String applyType = depositApply.getString("applytype");
            // Only deposit and renewal types are changed in this loop; release-type bills pass
            // through untouched here and are handled by deleteSaveStatReleaseBill.
            if (StringUtils.equals(DepositApplyTypeEnum.DEPOSIT.getValue(), applyType)) {
                // 1.清空上次申请金额
                depositApply.set("lastamount", null);

                // 2.清除方案有关联的信息
                depositApply.set("relatescheme", false);
                DynamicObjectCollection entryList = depositApply.getDynamicObjectCollection("entry");
                // Scheme fields are wiped only when the bill has entry rows, so a bill without
                // rows loses the relatescheme flag but keeps its other fields.
                if (!CollectionUtils.isEmpty(entryList)) {
                    for (DynamicObject row : entryList) {
                        //先释放原方案状态
                        row.set("e_isselect", false);
                        Long schemeId = row.getLong("e_schemeid");
                        schemeIds.add(schemeId);
                    }
                    //清空带出的方案信息
                    clearSchemeInfo(depositApply);
                }
            } else if (StringUtils.equals(DepositApplyTypeEnum.SUBSIST.getValue(), applyType)) {
                //续存单，还原原存款单状态
                DynamicObject depositDeal = depositApply.getDynamicObject("deposit");
                if (EmptyUtil.isNoEmpty(depositDeal)) {
                    // Loads a separate copy of the deposit holding just the three fields needed,
                    // and that copy is what the batch update later writes.
                    DynamicObject deposit = TmcDataServiceHelper.loadSingle(depositDeal.getPkValue(), "cim_deposit", "bizstatus,redeemamount,amount");
                    // The status is chosen by overwriting in order. For an amount of 1000: nothing
                    // redeemed leaves subscribe_done, 400 redeemed gives subscribe_part, and 1000
                    // redeemed ends as subscribe_end.
                    deposit.set("bizstatus", FinServiceStatusEnum.subscribe_done.getValue());
                    BigDecimal redeemAmt = deposit.getBigDecimal("redeemamount");
                    if (EmptyUtil.isNoEmpty(redeemAmt)) {
                        deposit.set("bizstatus", FinServiceStatusEnum.subscribe_part.getValue());
                    }
                    // compareTo ignores scale, so a redeemed 1000.00 matches an amount of 1000.
                    if (redeemAmt.compareTo(deposit.getBigDecimal("amount")) == 0) {
                        deposit.set("bizstatus", FinServiceStatusEnum.subscribe_end.getValue());
                    }
                    depositList.add(deposit);
                }
            }
        }

        // Deposits are written in a single update call, and only when at least one renewal bill
        // named a deposit.
        if (EmptyUtil.isNoEmpty(depositList)) {
            SaveServiceHelper.update(depositList.toArray(new DynamicObject[0]));
        }

        // 3.删除下游的留存释放单
        deleteSaveStatReleaseBill(dataEntities);
        //同步存款方案状态
        syncSchemeStatus(schemeIds);
    }

    /**
     * Resets every scheme-derived field: text to an empty string, org references to 0L, numbers to
     * 0, and dates, currency and invest variety to null. It changes only the entity passed in and
     * does no database write of its own.
     */
    private void clearSchemeInfo(DynamicObject depositApply) {
        depositApply.set("tradechannel", "");
        depositApply.set("org", 0L);
        depositApply.set("finorginfo", 0L);
        depositApply.set("prenoticeday", "");
        depositApply.set("amount", 0);
        depositApply.set("intdate", null);
        depositApply.set("term", "");
        depositApply.set("deadline", "");
        depositApply.set("expiredate", null);
        depositApply.set("interesttype", "");
        depositApply.set("interestrate", 0);
        depositApply.set("referencerate", 0);
        depositApply.set("ratesign", "");
        depositApply.set("ratefloatpoint", 0);
        depositApply.set("profitamount", 0);
        depositApply.set("expireredeposit", "");
        depositApply.set("releaseamount", 0);
        depositApply.set("estimatedate", null);
        depositApply.set("releasetype", "");
        depositApply.set("currency", null);
        depositApply.set("investvarieties", null);
    }

    /**
     * 同步存款方案状态
     */
    private void syncSchemeStatus(List<Long> schemeIds) {
        // Loads all collected schemes in one call, sets each one to saved status and undetermined
        // business status, and saves them together.
        DynamicObject[] depositSchemes = TmcDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType("cim_depositscheme"));
        for (DynamicObject depositScheme : depositSchemes) {
            depositScheme.set("status", BillStatusEnum.SAVE.getValue());
            depositScheme.set("bizstatus", SchemeBizStatusEnum.UNDETERMINED.getValue());
        }
        SaveServiceHelper.save(depositSchemes);
    }

    /**
     * 删除保存状态的留存释放单
     */
    private void deleteSaveStatReleaseBill(DynamicObject[] dataEntities) {
        // Only release-type applications are considered, because only they have downstream release
        // bills to remove.
        List<DynamicObject> applyBills = Arrays.stream(dataEntities)
                .filter(r -> StringUtils.equals(DepositApplyTypeEnum.RELEASE.getValue(), r.getString("applytype")))
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(applyBills)) {
            List<Long> applyIds = applyBills.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            // The source entity name is taken from the first bill, which treats the whole batch as
            // one entity type; the result maps each target entity name to the ids of bills pushed
            // from these applications.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(dataEntities[0].getDynamicObjectType().getName(), applyIds.toArray(new Long[0]));
            if (targetBills != null && targetBills.size() > 0) {
                // If several target entities come back, each entity's ids are deleted under that
                // entity's own key.
                for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
                    // Runs the standard delete operation with default options on every target
                    // entity's bills.
                    TmcOperateServiceHelper.execOperate("delete", entry.getKey(), entry.getValue().toArray(), OperateOption.create());
                }
            }
        }
    }
}
