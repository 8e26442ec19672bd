/*
 * Resubmits deposit deals by copying each one into a new saved deal and flagging the original as
 * resubmitted. The copy points back to the original through srcdepositid, which the delete service
 * uses to clear the flag again. When the original has a source bill, the copy is also linked to
 * that source bill.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @describe 存款交易单重新提交
 */
public class DepositDealReCommitBeService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // The first bill's entity type is used to reload the whole batch by primary key before
        // copying.
        String currentEntity = dataEntities[0].getDynamicObjectType().getName();
        // 加载数据
        DynamicObject[] depositBills = TmcDataServiceHelper.load(
                Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType(currentEntity));

        for (DynamicObject depositBill : depositBills) {
            // The original's flag is saved only by the single update that runs after all copies
            // are created.
            depositBill.set("isresubmit", true);
            // 复制源上单据生成一个新存款交易单
            this.createNewDepositBill(depositBill);
        }
        SaveServiceHelper.update(depositBills);
    }

    /**
     * 复制源上单据生成一个新存款交易单
     */
    private void createNewDepositBill(DynamicObject depositBill) {
        // The clone has its number, statuses, bank status, message and flag reset, its times set
        // to now and its creator set to the current user; it is then run through the save
        // operation of the original's entity.
        DynamicObject newDepositBill = TmcDataServiceHelper.clone(depositBill);
        newDepositBill.set("billno", null);
        newDepositBill.set("bizstatus", "subscribe_ing");
        newDepositBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        newDepositBill.set("bebankstatus", "");
        newDepositBill.set("isresubmit", false);
        newDepositBill.set("returnmsg", "");
        newDepositBill.set("submittime", DateUtils.getCurrentTime());
        newDepositBill.set("srcdepositid", depositBill.getPkValue());
        newDepositBill.set("createtime", DateUtils.getCurrentTime());
        newDepositBill.set("creator", RequestContext.get().getCurrUserId());
        TmcOperateServiceHelper.execOperate("save", depositBill.getDynamicObjectType().getName(), new DynamicObject[]{newDepositBill}, OperateOption.create());

        // 复制下推关系到新生成的交易单上
        String sourcebilltype = depositBill.getString("sourcebilltype");
        // Only when the original has a source bill type is its source bill looked up under
        // cim_deposit; a source that is found is linked to the new deal after that deal has been
        // saved.
        if (EmptyUtil.isNoEmpty(sourcebilltype)) {
            // 取源单
            DynamicObject srcBill = TmcBotpHelper.getSourceBill("cim_deposit",
                    depositBill.getPkValue(), sourcebilltype);
            if (EmptyUtil.isNoEmpty(srcBill)) {
                TmcBotpHelper.saveRelation(srcBill, newDepositBill);
            }
        }
    }

}
