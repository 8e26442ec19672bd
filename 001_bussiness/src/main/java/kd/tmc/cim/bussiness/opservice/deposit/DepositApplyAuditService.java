/*
 * Audits deposit apply bills, handling each bill by its apply type. A release application that is
 * not a settle-center bill pushes a release bill, unless it is online and of the agree-on release
 * type. A deposit application copies amount into lastamount and sorts its entry rows' scheme ids
 * into accepted and abandoned lists, shared across the whole batch. After the loop, every
 * collected scheme is loaded in one call, marked audited, given an abandon or accept bizstatus,
 * and saved.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.enums.SchemeBizStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 通知存款申请审核服务
 */
public class DepositApplyAuditService extends AbstractTmcBizOppService {

    /**
     * Extends the parent's field list with every bill and entry field the audit reads or writes,
     * including the entry fields e_schemeid and e_isselect used to sort schemes.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("deposit");
        selector.add("releaseamount");
        selector.add("estimatedate");
        selector.add("releasetype");
        selector.add("investvarieties");
        selector.add("applystatus");
        selector.add("finorginfo");
        selector.add("amount");
        selector.add("lastamount");
        selector.add("entry");
        selector.add("e_schemeid");
        selector.add("e_isselect");
        selector.add("tradechannel");
        selector.add("org");
        selector.add("prenoticeday");
        selector.add("currency");
        selector.add("intdate");
        selector.add("term");
        selector.add("deadline");
        selector.add("expiredate");
        selector.add("interesttype");
        selector.add("status");
        selector.add("bizstatus");
        selector.add("interestrate");
        selector.add("finaccountf7");
        selector.add("profitamount");
        selector.add("isautodraw");
        selector.add("accountdate");
        selector.add("expireredeposit");
        selector.add("accepttransfer");
        selector.add("transferertype");
        selector.add("transferer");
        selector.add("transfererid");
        selector.add("transferdate");
        selector.add("transferterm");
        selector.add("transferamount");
        selector.add("transferrevenue");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> abandonSchemeIds = new ArrayList<>();
        List<Long> acceptSchemeIds = new ArrayList<>();
        for (DynamicObject apply : dataEntities) {
            String applyType = apply.getString("applytype");
            if (DepositApplyTypeEnum.RELEASE.getValue().equals(applyType) && !DepositHelper.isSettleCenterBill(apply)) {
                // Only the combination of online channel and agree-on release type is skipped. For
                // example, an offline agree-on release, or an online release of another type,
                // still pushes a release bill.
                if (!TradeChannelEnum.ONLINE.getValue().equals(apply.getString("tradechannel")) ||
                        !ReleaseTypeEnum.isAgreeon(apply.getString("releasetype"))) {
                    DepositHelper.doPush2ReleaseBill(apply);
                }
            }
            if (DepositApplyTypeEnum.DEPOSIT.getValue().equals(applyType)) {
                // The amount at audit time becomes the last amount for deposit applications.
                // Release applications leave lastamount as it is.
                apply.set("lastamount", apply.getBigDecimal("amount"));
                DynamicObjectCollection entryList = apply.getDynamicObjectCollection("entry");
                if (!CollectionUtils.isEmpty(entryList)) {
                    for (DynamicObject row : entryList) {
                        Long schemeId = row.getLong("e_schemeid");
                        // A row with e_isselect true goes to the accepted list. Every other row is
                        // abandoned, so a bill with three rows and one selected yields one
                        // accepted id and two abandoned ids.
                        if (row.getBoolean("e_isselect")) {
                            acceptSchemeIds.add(schemeId);
                            continue;
                        }
                        abandonSchemeIds.add(schemeId);
                    }
                }
            }
        }

        // Concatenating both lists lets one load cover every scheme referenced by deposit bills
        // anywhere in the batch.
        DynamicObject[] depositSchemes = TmcDataServiceHelper.load(
                Stream.concat(abandonSchemeIds.stream(), acceptSchemeIds.stream()).toArray(),
                EntityMetadataCache.getDataEntityType("cim_depositscheme"));
        syncSchemeStatus(abandonSchemeIds, depositSchemes);
    }

    /**
     * Every loaded scheme gets the audit status. Membership in the abandon list decides bizstatus,
     * and any scheme not in that list is accepted. An id that appears in both lists therefore ends
     * up abandoned.
     */
    private void syncSchemeStatus(List<Long> abandonSchemeIds, DynamicObject[] depositSchemes) {
        for (DynamicObject depositScheme : depositSchemes) {
            depositScheme.set("status", BillStatusEnum.AUDIT.getValue());
            if (abandonSchemeIds.contains(depositScheme.getLong("id"))) {
                depositScheme.set("bizstatus", SchemeBizStatusEnum.ABANDON.getValue());
            } else {
                depositScheme.set("bizstatus", SchemeBizStatusEnum.ACCEPT.getValue());
            }
        }
        // All schemes are saved together in one call after their fields are set.
        SaveServiceHelper.save(depositSchemes);
    }
}
