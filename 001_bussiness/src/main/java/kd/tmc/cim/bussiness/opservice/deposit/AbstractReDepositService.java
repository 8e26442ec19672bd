/*
 * Builds re-deposit bills by cloning source deposit bills. process reloads the selected bills in
 * full by their entity type and clones each one. setRedepositBillValues then resets the clone's
 * identity, dates, links and amounts, and subclasses add their own values through setExtValue. A
 * single bill run by a user that passed validation is not saved: its clone is serialized into
 * reDepositBills and handed back as the success pk ids in onReturnOperation. In every other case
 * the clones are saved, and in non-user runs billstatus_param can take them on through submit and
 * audit, with handleRollBack unsubmitting and deleting any clone that missed the target status.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 产生重定：复制源存款单生成重定存款单
 */
public abstract class AbstractReDepositService extends AbstractTmcBizOppService {

    /**
     * Holds the serialized clones from the user single-bill path; onReturnOperation puts them in
     * place of the success pk ids when the operation succeeded and the list is non-empty.
     */
    private List<Object> reDepositBills = new ArrayList<>();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The bills are reloaded by primary key against the main entity type of the first entity,
        // so the whole batch is treated as one type and each clone carries every field of that
        // type.
        Object[] billIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dataEntities[0].getDynamicObjectType()
                .getName());
        DynamicObject[] depositBills = TmcDataServiceHelper.load(billIds, entityType);
        List<DynamicObject> newDepositBills = new ArrayList<>(depositBills.length);
        for (DynamicObject depositBill : depositBills) {
            DynamicObject newDepositBill = TmcDataServiceHelper.clone(depositBill);
            setRedepositBillValues(newDepositBill, depositBill);
            newDepositBills.add(newDepositBill);
        }

        String operateByUser = (String) this.getOperationVariable().get("OPERATE_BY_USER");
        // 用户单张操作且校验通过时，只返回序列化后的重定单，不保存
        List<ValidateResult> validateErrors = this.getOperationResult().getValidateResult().getValidateErrors();
        // All three conditions must hold: exactly one bill, no validation errors recorded so far,
        // and a non-empty OPERATE_BY_USER variable; otherwise the clones go to saveRedepositBill.
        if (dataEntities.length == 1 && EmptyUtil.isEmpty(validateErrors) && EmptyUtil.isNoEmpty(operateByUser)) {
            reDepositBills.add(DynamicObjectSerializeUtil.serialize(newDepositBills.toArray(), entityType));
            return;
        }
        saveRedepositBill(newDepositBills);
    }

    private void saveRedepositBill(List<DynamicObject> newDepositBills) {
        if (EmptyUtil.isNoEmpty(newDepositBills)) {
            Map<String, String> opMap = this.getOperationVariable();
            OperationResult saveResult;
            // The entity name is read from the first clone, since all clones come from one type.
            String entityName = newDepositBills.get(0).getDataEntityType().getName();
            saveResult = TmcOperateServiceHelper.execOperate("save", entityName,
                    newDepositBills.toArray(new DynamicObject[0]), OperateOption.create(), true);
            // Only the ids the save reports as successful take part in the submit, audit and
            // rollback steps.
            List<Object> redepositIds = saveResult.getSuccessPkIds();
            // When the OPERATE_BY_USER key is present, even with an empty value, the saved clones
            // stay in save status and nothing further runs.
            if (!opMap.containsKey("OPERATE_BY_USER")) {
                String revenueBillStatus = BillStatusEnum.SAVE.getValue();
                // Example: a billstatus_param equal to the audit value sends the clones through
                // submit and then audit; a missing or empty parameter keeps the save value and
                // returns at the next check.
                String billstatusParam = opMap.get("billstatus_param");
                if (EmptyUtil.isNoEmpty(billstatusParam)) {
                    revenueBillStatus = billstatusParam;
                }
                if (BillStatusEnum.SAVE.getValue().equals(revenueBillStatus) || EmptyUtil.isEmpty(redepositIds)) {
                    return;
                }
                OperationResult submitResult;
                OperateOption option = OperateOption.create();
                option.setVariableValue("WF", "TRUE");
                // Submit runs in a new transaction named cim_deposit_redeposit through the
                // non-throwing helper, with WF set to TRUE; its result decides whether audit is
                // tried.
                try (TXHandle txHandle = TX.requiresNew("cim_deposit_redeposit")) {
                    submitResult = TmcOperateServiceHelper.execOperateWithoutThrow("submit", entityName,
                            redepositIds.toArray(), option);
                }
                // Audit is tried only when the target is the audit status and submit succeeded,
                // and only on the ids that submit reported as successful.
                if (BillStatusEnum.AUDIT.getValue().equals(revenueBillStatus) && EmptyUtil.isNoEmpty(submitResult)
                        && submitResult.isSuccess()) {
                    TmcOperateServiceHelper.execOperateWithoutThrow("audit", entityName,
                            submitResult.getSuccessPkIds().toArray(), option);
                }

                // 如果生成 提交/审核 失败 反提交/删除
                handleRollBack(redepositIds, entityName, revenueBillStatus);

            }
        }
    }

    /**
     * 子类设置其他参数
     * @param newDepositBill 新生成的重定单
     * @param depositBill 源存款单
     */
    abstract void setExtValue(DynamicObject newDepositBill, DynamicObject depositBill);

    @Override
    public void onReturnOperation(IOperationResult operationResult) throws KDException {
        super.onReturnOperation(operationResult);
        if (this.getOperationResult().isSuccess() && EmptyUtil.isNoEmpty(reDepositBills)) {
            operationResult.setSuccessPkIds(reDepositBills);
        }
    }

    /**
     * 产生重定替换值
     * @param newDepositBill 新生成的重定单
     * @param depositBill 源存款单
     */
    private void setRedepositBillValues(DynamicObject newDepositBill, DynamicObject depositBill) {
        // setExtValue runs first, so any field it sets that is also set below is overwritten here.
        setExtValue(newDepositBill, depositBill);
        String entityName = newDepositBill.getDynamicObjectType().getName();
        String orgId = String.valueOf(newDepositBill.getDynamicObject("org").getPkValue());
        // A new bill number is drawn from the code rule of this entity for the clone's org, so the
        // clone never keeps the source number.
        newDepositBill.set("billno", CodeRuleServiceHelper.getNumber(entityName, newDepositBill, orgId));
        // bizdate is today with the time part truncated.
        newDepositBill.set("bizdate", DateUtils.truncateDate(new Date()));
        newDepositBill.set("isredepositgenerate", Boolean.TRUE);
        newDepositBill.set("srcdepositno", depositBill.getString("billno"));
        newDepositBill.set("srcdepositid", depositBill.getPkValue());
        // The redemption, revenue and pre-interest dates copied from the source are cleared.
        newDepositBill.set("lastredeemdate", null);
        newDepositBill.set("lastrevenuedate", null);
        newDepositBill.set("endpreinstdate", null);
        // 产生重定标识清空来源申请单
        newDepositBill.set("apply", null);
        // Source-bill links, bank-processing fields, submit data, the EAS source id and the init
        // flag are emptied so the clone carries none of the source's processing history.
        newDepositBill.set("sourcebillid", null);
        newDepositBill.set("sourcebilltype", null);
        newDepositBill.set("bankcheckflag", null);
        newDepositBill.set("bebankstatus", null);
        newDepositBill.set("isresubmit", null);
        newDepositBill.set("submittime", null);
        newDepositBill.set("returnmsg", null);
        // The clone starts in the subscribing business status whatever state the source was in.
        newDepositBill.set("bizstatus", FinServiceStatusEnum.subscribe_ing.getValue());
        newDepositBill.set("redeemamount", null);
        // Example: with an amount of 100000 the clone's surplusamount is 100000, while
        // redeemamount and totalamount are cleared.
        newDepositBill.set("surplusamount", newDepositBill.getBigDecimal("amount"));
        newDepositBill.set("totalamount", null);
        newDepositBill.set("eassrcid", null);
        newDepositBill.set("isinit", null);
        // Creator and create time become the current user and now; billstatus is always the save
        // value here, and any submit or audit happens later in saveRedepositBill.
        newDepositBill.set("creator", RequestContext.get().getCurrUserId());
        newDepositBill.set("createtime", new Date());
        newDepositBill.set("billstatus", BillStatusEnum.SAVE.getValue());
       
        BigDecimal surplusAmt = depositBill.getBigDecimal("surplusamount");
        
        // 源方单据的剩余金额作为重定单的源本金
        newDepositBill.set("srcprincipal", surplusAmt);
    }

    /**
     * 根据业务状态，对单据进行反提交/删除处理
     * @param ids 重定单id
     * @param entityName 实体名
     * @param billstatus 目标单据状态
     */
    private void handleRollBack(List<Object> ids, String entityName, String billstatus) {
        // 查询未达到目标单据状态的重定单
        QFilter filter = new QFilter("id", "in", ids);
        // For a submit target the query keeps bills still in save status; for an audit target it
        // keeps any bill not yet audited, submitted ones included; for any other target only the
        // id filter applies.
        if (BillStatusEnum.isSubmit(billstatus)) {
            filter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
        } else if (BillStatusEnum.isAudit(billstatus)) {
            filter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        }
        DynamicObjectCollection depositBills = QueryServiceHelper.query(entityName, "id,billstatus", filter.toArray());
        if (EmptyUtil.isNoEmpty(depositBills)) {
            // Only bills in submit status are unsubmitted before the delete.
            Object[] submitIds = depositBills.stream().filter(v -> BillStatusEnum.isSubmit(v.getString("billstatus")))
                    .map(r -> r.get("id")).toArray();
            if (EmptyUtil.isNoEmpty(submitIds)) {
                TmcOperateServiceHelper.execOperate("unsubmit", entityName, submitIds, OperateOption.create(), true);
            }
            // Every queried bill, including those just unsubmitted, is deleted.
            Object[] releaseIds = depositBills.stream().map(r -> r.get("id")).toArray();
            if (EmptyUtil.isNoEmpty(releaseIds)) {
                TmcOperateServiceHelper.execOperate("delete", entityName, releaseIds, OperateOption.create(), true);
            }
        }
    }
}
