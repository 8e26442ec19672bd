/*
 * Reverses the submission of deposit application bills. For deposit-type bills it unlinks the
 * scheme, wipes the scheme-derived fields when entry rows exist and collects each row's scheme id,
 * then resets those schemes to saved and undetermined. Unlike the unaudit service, it leaves
 * lastamount and each row's e_isselect flag as they are, and it does nothing for renewal or
 * release types.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.SchemeBizStatusEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 存款申请相关单据反提交服务
 */
public class DepositApplyUnSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Adds the apply type, the entry rows and every field that clearSchemeInfo blanks;
        // e_isselect is loaded even though this service does not change it.
        List<String> selector = super.getSelector();
        selector.add("applytype");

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
        // Collects the scheme ids of all bills so that the schemes are reset together after the
        // loop.
        List<Long> schemeIds = new ArrayList<>();
        for (DynamicObject depositApply : dataEntities) {
            //存款申请单，清空方案相关的信息
            String applyType = depositApply.getString("applytype");
            // Bills of any other apply type are skipped entirely.
            if (StringUtils.equals(DepositApplyTypeEnum.DEPOSIT.getValue(), applyType)) {

                // 1.清除方案有关联的信息
                depositApply.set("relatescheme", false);
                DynamicObjectCollection entryList = depositApply.getDynamicObjectCollection("entry");
                // With no entry rows there is no scheme to release, so the scheme fields stay as
                // they are and only relatescheme is cleared.
                if (!CollectionUtils.isEmpty(entryList)) {
                    for (DynamicObject row : entryList) {
                        Long schemeId = row.getLong("e_schemeid");
                        schemeIds.add(schemeId);
                    }
                    //清空带出的方案信息
                    clearSchemeInfo(depositApply);
                }
            }
        }

        //同步存款方案状态
        syncSchemeStatus(schemeIds);
    }

    /**
     * Blanks the same field set as the unaudit service: text to an empty string, org references to
     * 0L, numbers to 0, and dates, currency and invest variety to null.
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
        // Every scheme found is returned to saved status and undetermined business status in one
        // load and one save.
        DynamicObject[] depositSchemes = TmcDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType("cim_depositscheme"));
        for (DynamicObject depositScheme : depositSchemes) {
            depositScheme.set("status", BillStatusEnum.SAVE.getValue());
            depositScheme.set("bizstatus", SchemeBizStatusEnum.UNDETERMINED.getValue());
        }
        SaveServiceHelper.save(depositSchemes);
    }
}
