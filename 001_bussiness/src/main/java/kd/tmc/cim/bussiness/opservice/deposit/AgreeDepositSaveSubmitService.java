/*
 * On save or submit of agreement deposits, keeps the linked deposit application in step. Each
 * bill's application is marked as being handled and collected, and all of them are updated in one
 * batch after the loop. For bills without a sourcebillid, the BOTP link to the application is
 * maintained here. An old link is removed when the stored apply differs from the current one, and
 * a link from the current application is saved.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 协议存款保存提交
 */
public class AgreeDepositSaveSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("apply");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> srcBillList = new ArrayList<>(dataEntities.length);
        for (DynamicObject agree : dataEntities) {
            updateSrcBillBizStat(agree, srcBillList);
            dealSrcBillBotpRelation(agree);
        }
        if (EmptyUtil.isNoEmpty(srcBillList)) {
            SaveServiceHelper.update(srcBillList.toArray(new DynamicObject[0]));
        }
    }

    private void updateSrcBillBizStat(DynamicObject agree, List<DynamicObject> srcBillList) {
        DynamicObject apply = agree.getDynamicObject("apply");
        if (EmptyUtil.isEmpty(apply)) {
            return;
        }
        // Only applystatus is loaded; if the referenced application no longer exists, this bill
        // adds nothing to the list.
        DynamicObject srcApply = TmcDataServiceHelper.loadSingle("cim_deposit_apply", "applystatus",
                new QFilter[]{new QFilter("id","=", apply.getPkValue())});
        if (EmptyUtil.isNoEmpty(srcApply)) {
            srcApply.set("applystatus", DepositApplyStatusEnum.HANDING.getValue());
            srcBillList.add(srcApply);
        }
    }

    // 处理源单BOTP数据
    private void dealSrcBillBotpRelation(DynamicObject agree) {
        // Bills that carry a sourcebillid are skipped, so no link is removed or saved for them.
        if (EmptyUtil.isNoEmpty(agree.getLong("sourcebillid"))) {
            return;
        }
        // With no apply on the bill, applyId falls back to 0L.
        Long applyId = Optional.ofNullable(agree.getDynamicObject("apply")).map(r -> r.getLong("id")).orElse(0L);
        deleteBotpRation("cim_agreement_deposit", agree.getLong("id"), "cim_deposit_apply", applyId);
        // The new link from the application to this bill is saved only when applyId passes the
        // EmptyUtil non-empty check.
        if (EmptyUtil.isNoEmpty(applyId)) {
            TmcBotpHelper.saveRelation("cim_deposit_apply", applyId, "cim_agreement_deposit", agree.getLong("id"));
        }
    }

    // 删除BOTP数据
    private void deleteBotpRation(String currEntity, Long currBillId, String sourceEntity, Long srcBillId) {
        // The query finds a row only when this bill is already stored and its stored apply differs
        // from srcBillId, so a bill not yet stored or one whose apply is unchanged returns early.
        boolean isDbExists = QueryServiceHelper.exists(currEntity, new QFilter[]{
                new QFilter("id", "=", currBillId),
                new QFilter("apply", "!=", srcBillId)
        });
        if (!isDbExists) {
            return;
        }
        // The current source bill is found through the BOTP relation to sourceEntity, and the link
        // between it and this bill is deleted.
        DynamicObject sourBill = TmcBotpHelper.getSourceBill(currEntity, currBillId, sourceEntity);
        if (EmptyUtil.isNoEmpty(sourBill)) {
            TmcBotpHelper.deleteRation(currEntity, sourBill.getLong("id"), currBillId);
        }
    }
}
