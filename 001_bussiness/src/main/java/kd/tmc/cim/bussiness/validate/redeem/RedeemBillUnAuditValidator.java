/*
 * Checks each redeem bill before un-audit and records an error message through addErrorMessage for
 * every rule it breaks, so one bill can collect several messages. getSelector appends to the
 * parent's field list the fields that validate later reads from each loaded bill. validate then
 * runs independent checks in turn: bank submission status, the resubmit flag, whether a later
 * redeem exists on the same subscription, a linked receipt bill, the latest revenue record,
 * downstream bills of a renewal subscription, and the init flag.
 */
package kd.tmc.cim.bussiness.validate.redeem;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/*
 *赎回单-反审核校验器
 */
public class RedeemBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Every field read in validate is listed here, added to whatever the parent selector
        // already returns.
        List<String> sid = super.getSelector();
        sid.add("finbillno");
        sid.add("count");
        sid.add("isrevenue");
        sid.add("id");
        sid.add("isrenewal");
        sid.add("bebankstatus");
        sid.add("isresubmit");
        sid.add("ispushrev");
        sid.add("isinit");
        return sid;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // No check skips the others for a bill, so each failing rule adds its own message.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redeem = dataEntity.getDataEntity();
            //若赎回单已提交银企，不允许反审核
            String beBankStatus = redeem.getString("bebankstatus");
            // Any non-empty status value blocks un-audit, whatever that value is.
            if(EmptyUtil.isNoEmpty(beBankStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已提交银企，不允许反审核。", "RedeemBillUnAuditValidator_4", "tmc-cim-business", new Object[0]));
            }
            //若赎回单已失败重提，不允许反审核
            boolean isResubmit = redeem.getBoolean("isresubmit");
            if(isResubmit) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已失败重提，不允许反审核。", "RedeemBillUnAuditValidator_6", "tmc-cim-business", new Object[0]));
            }

            //赎回确认反审核校验同一申购单下是否存在后续的赎回单,存在则不能反审核
            int count = redeem.getInt("count");
            DynamicObject finBillF7 = redeem.getDynamicObject("finbillno");
            // Redeems under one subscription are ordered by count. If this bill has count 2 and a
            // redeem with count 3 exists on the same finbillno, it is rejected, so un-audits must
            // run from the highest count down.
            QFilter qFilter = new QFilter("finbillno", "=", finBillF7.getPkValue());
            qFilter.and("count", ">", count);
            boolean exists = TmcDataServiceHelper.exists(CimEntityEnum.cim_redeem.getValue(), qFilter.toArray());
            if (exists) {
                addErrorMessage(dataEntity, ResManager.loadKDString("不是最后一笔赎回，请按照时间顺序反审核。", "RedeemBillUnAuditValidator_1", "tmc-cim-business", new Object[0]));
            }

            //检查是否有下游单据不允许操作反审核
            DynamicObject targetBill = TmcBotpHelper.getTargetBill(CimEntityEnum.cim_redeem.getValue(), redeem.getPkValue(), CimEntityEnum.cas_recbill.getValue());
            if(EmptyUtil.isNoEmpty(targetBill)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已被收款单关联，请先删除下游单据再做反审核。", "RedeemBillUnAuditValidator_2", "tmc-cim-business", new Object[0]));
            }

            //若已做收益推单，校验关联的收益记录是否为同一申购单下最新的收益记录
            boolean isRevenue = redeem.getBoolean("isrevenue");
            boolean isPushRev = redeem.getBoolean("ispushrev");
            // The revenue check runs only when both flags are set.
            if (isRevenue && isPushRev) {
                QFilter filter1 = new QFilter("redeemid", "=", redeem.getLong("id"));
                List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(CimEntityEnum.cim_revenue.getValue(), new QFilter[]{filter1}, "", -1);
                if (EmptyUtil.isNoEmpty(revenueIds)) {
                    // When several revenue records carry this redeem id, only the first key
                    // returned is loaded and checked.
                    DynamicObject revBill = TmcDataServiceHelper.loadSingle(revenueIds.get(0), CimEntityEnum.cim_revenue.getValue());
                    // The helper returns a message string, and a non-empty result means the
                    // revenue record is not the latest one for this subscription.
                    String checkRev = RedeemBillHelper.checkIsLastRevenue(finBillF7.getPkValue(), revBill, "revenue");
                    if(EmptyUtil.isNoEmpty(checkRev)) {
                        addErrorMessage(dataEntity, checkRev);
                    }
                }
            }

            //若理财续期选择是，需要校验是否存在下游单据(理财申购单) 若存在理财申购单下游单据则不能反审核
            boolean isRenewal = redeem.getBoolean("isrenewal");
            if (isRenewal) {
                //下游申购单
                QFilter finFilter = new QFilter("sourbillno", "=", finBillF7.getString("number"));
                finFilter.and("isrenewal", "=", "1");
                DynamicObject finBill = TmcDataServiceHelper.loadSingle(CimEntityEnum.cim_finsubscribe.getValue(),
                    "id", finFilter.toArray());
                if (EmptyUtil.isNoEmpty(finBill)) {
                	//获取所有下游单据
                    Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(CimEntityEnum.cim_finsubscribe.getValue(), 
                    	new Long[] {finBill.getLong("id")});
                    // Entries keyed by the subscription entity itself are dropped, so only bills
                    // of other entities count. For example, a map holding the subscription entity
                    // with id 5 and another entity with id 9 leaves [9], and the error is raised.
                    Object[] downbillIds = botpMap.entrySet().stream()
                    		.filter(o -> !CimEntityEnum.cim_finsubscribe.getValue().equals(o.getKey()))
                    		.map(Map.Entry::getValue).flatMap(Collection::stream).toArray();
                    if(downbillIds.length > 0) {
                        addErrorMessage(dataEntity,
                            ResManager.loadKDString("续期的理财申购单已生成下游单据，请先删除下游单据后再操作。", "RedeemBillUnAuditValidator_3", "tmc-cim-business", new Object[0]));
                    }
                }
            }

            Map<String, String> opMap = this.getOption().getVariables();
            // An init-generated bill fails unless the operation sets the variable
            // pass_isinit_validate to any non-empty value.
            if (redeem.getBoolean("isinit") && EmptyUtil.isEmpty(opMap.get("pass_isinit_validate"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的赎回单，只能在申购初始化单操作反审核。", "RedeemBillUnAuditValidator_7", "tmc-cim-business", new Object[0]));
            }
        }

    }
}
