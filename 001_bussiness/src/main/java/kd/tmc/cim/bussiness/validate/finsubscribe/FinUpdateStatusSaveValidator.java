/*
 * Checks each record that changes the handling status of a wealth-management bill before the
 * record is saved. For each record, canUpdateState loads the source bill it points to and checks
 * that bill first. Only if the bill passes are the record's entries compared, to make sure at
 * least one status really changes and that every changed entry gives a reason. Each failing check
 * ends with continue, so a record gets at most one error message.
 */
package kd.tmc.cim.bussiness.validate.finsubscribe;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 理财修改全局状态暂存校验
 */
public class FinUpdateStatusSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the header fields and the entry fields to the selector so that they are loaded
        // before validate reads them.
        List<String> selector = super.getSelector();
        selector.add("sourcetype");
        selector.add("sourcebillid");
        selector.add("entrys");
        selector.add("statusnew");
        selector.add("bebankstatus");
        selector.add("reason");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            String sourceType = info.getString("sourcetype");
            Long sourceId = info.getLong("sourcebillid");
            // 源单
            DynamicObject targetBill = TmcDataServiceHelper.loadSingle(sourceId, sourceType);
            // A null result means the source bill passed every check. Any message stops the entry
            // checks for this record.
            String errMsg = canUpdateState(targetBill);
            if (errMsg != null) {
                addErrorMessage(data, errMsg);
                continue;
            }
            
            DynamicObjectCollection currEntries = info.getDynamicObjectCollection("entrys");
            
            // An entry counts as changed only when its new status differs from its current status.
            // Objects.equals treats two nulls as equal, so an entry with neither status filled is
            // dropped. For example, TS to TS is dropped and TS to TF is kept.
            List<DynamicObject> updatedRecList = currEntries.stream()
                    .filter(o -> !Objects.equals(o.get("statusnew"), o.get("bebankstatus")))
                    .collect(Collectors.toList());
            
            boolean existsTF = updatedRecList.stream()
                    .anyMatch(o -> Objects.equals(o.get("statusnew"), BebankStatusEnum.TF.getValue()));
            
            int size = updatedRecList.size();
            // When no entry changes, there is nothing to save, so the record is rejected before
            // the reason check runs.
            if (size == 0) {
                addErrorMessage(data, ResManager.loadKDString("未检测到状态变化, 请修改后在提交。", "FinUpdateStatusSaveValidator_0", "tmc-cim-business", new Object[0]));
                continue;
            }
            
            // Only changed entries must carry a reason. An unchanged entry with an empty reason
            // does not block the save.
            boolean reason = updatedRecList.stream().anyMatch(o -> EmptyUtil.isEmpty(o.getString("reason")));
            
            if (reason) {
                addErrorMessage(data, ResManager.loadKDString("请填写“修改原因”字段。", "FinUpdateStatusSaveValidator_1", "tmc-cim-business", new Object[0]));
                continue;
            }
        }
    }
    
    /**
     * Runs three checks in a fixed order and returns the first failing message, or null when all
     * pass.
     */
    private String canUpdateState(DynamicObject targetBill) {
        // 状态 已审核
        Object billStatus = targetBill.get("billstatus");
        // equals is called on the enum value, so a null billstatus yields the message rather than
        // an exception.
        if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            return ResManager.loadKDString("只有已审核的单据才能修改单据状态。", "FinUpdateStatusSaveValidator_2", "tmc-cim-business", new Object[0]);
        }
        
        // 理财办理状态为： 交易成功、交易失败、交易未确认
        Object[] validStatusArr = new Object[] {BebankStatusEnum.TS.getValue(),BebankStatusEnum.TF.getValue(),BebankStatusEnum.NC.getValue() };
        String beBankStatus = targetBill.getString("bebankstatus");
        // The source bill's status is compared as a string against the values of the three allowed
        // states.
        if (!Arrays.asList(validStatusArr).contains(beBankStatus)) {
            return ResManager.loadKDString("理财办理状态为交易成功、交易失败、交易未确认的单据才能修改单据状态。", "FinUpdateStatusSaveValidator_3", "tmc-cim-business");
        }
        
        // 包含修改理财办理状态的变更单，并且状态为已提交
        boolean isUpdatingStatus = isUpdatingStatus(targetBill);
        if (isUpdatingStatus) {
            return ResManager.loadKDString("当前单据包含未完成的修改理财办理状态单。请先完成修改状态流程后再进行操作。", "FinUpdateStatusSaveValidator_4", "tmc-cim-business");
        }
        return null;
    }

    
    /**
     * The bill's own isupdatingstatus flag short-circuits the query. Only when the flag is set
     * does the code look for a cim_finupdatestat record in submitted state with the same source id
     * and entity name. A set flag with no such record therefore passes.
     */
    private boolean isUpdatingStatus(DynamicObject sourceBill) {
        boolean isUpdatingStatus = sourceBill.getBoolean("isupdatingstatus");
        if (!isUpdatingStatus) {
            return false;
        }
        
        QFilter submitFilter = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        QFilter sourceBillIdFilter = new QFilter("sourcebillid", "=", sourceBill.getPkValue());
        QFilter sourceBillTypeFilter = new QFilter("sourcetype", "=", sourceBill.getDataEntityType().getName());
        
        return TmcDataServiceHelper.exists("cim_finupdatestat", new QFilter[]{ submitFilter, sourceBillTypeFilter, sourceBillIdFilter });
    }
}
