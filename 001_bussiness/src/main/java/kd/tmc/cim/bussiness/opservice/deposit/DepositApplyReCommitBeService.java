/*
 * Resubmits deposit apply bills. Each bill is reloaded by primary key, flagged isresubmit and
 * updated. Each reloaded bill is then cloned into a fresh draft with reset number, status, bank
 * fields, timestamps and creator. All clones pass through the save operation in one call.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 通知存款申请重新提交：标记原单已重提并生成新的申请单
 */
public class DepositApplyReCommitBeService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reloading by id lets the clones start from the stored bills rather than from the
        // operation's entities.
        Object[] applyIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] applyBills = TmcDataServiceHelper.load(applyIds,
                EntityMetadataCache.getDataEntityType("cim_deposit_apply"));
        for (DynamicObject applyBill : applyBills) {
            applyBill.set("isresubmit", true);
        }
        // The originals are flagged before cloning, so each clone copies isresubmit as true and
        // has to reset it below.
        SaveServiceHelper.update(applyBills);

        DepositApplyReCommitBeService.this.createNewApplyBill(applyBills);
    }

    private void createNewApplyBill(DynamicObject[] dataEntities) {
        List<DynamicObject> newBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject apply : dataEntities) {
            DynamicObject newReleaseBill = TmcDataServiceHelper.clone(apply);
            // A null bill number keeps the clone from carrying the original's number.
            newReleaseBill.set("billno", null);
            newReleaseBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            newReleaseBill.set("bebankstatus", "");
            newReleaseBill.set("isresubmit", false);
            newReleaseBill.set("returnmsg", "");
            newReleaseBill.set("submittime", DateUtils.getCurrentTime());
            newReleaseBill.set("createtime", DateUtils.getCurrentTime());
            newReleaseBill.set("creator", RequestContext.get().getCurrUserId());
            newBills.add(newReleaseBill);
        }
        // The new bills go through the save operation as one batch, rather than being written
        // directly, so that operation's processing applies to each of them.
        TmcOperateServiceHelper.execOperate("save", "cim_deposit_apply",
                newBills.toArray(new DynamicObject[0]), OperateOption.create());
    }
}
