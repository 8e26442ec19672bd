/*
 * Turns selected financial subscription bills into redemption bills. Each bill is reloaded and
 * pushed through the conversion rule to a cim_redeem bill. When its product factory names a grace
 * adjustment rule and it has a work calendar, the new bill gets calendar-adjusted redeem and
 * expiry dates. All pushed bills are saved in one batch, then submitted and audited as the target
 * status in the operation variables asks. A failure on one subscription is logged and only that
 * bill is left out.
 */
package kd.tmc.cim.bussiness.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 理财申购到期自动推赎回单服务
 */
public class FinSubscribeAutoRedeemService extends AbstractTmcBizOppService {
    private static final Log LOG = LogFactory.getLog(FinSubscribeAutoRedeemService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The target status defaults to saved. A non-empty billstatus_param variable overrides it
        // and decides below how far the new bills are carried.
        Map<String, String> opMap = getOperationVariable();
        String revenueBillStatus = BillStatusEnum.SAVE.getValue();
        String billstatusParam = opMap.get("billstatus_param");
        if (EmptyUtil.isNoEmpty(billstatusParam)) {
            revenueBillStatus = billstatusParam;
        }
        // The bills are reloaded by primary key with the full cim_finsubscribe type. Fields such
        // as productfactory, workcalendar and expiredate are therefore read from the loaded
        // copies, not from the passed entities.
        Object[] finsubIds = Arrays.stream(dataEntities).map(entity -> entity.getLong("id")).toArray();
        DynamicObject[] finsubBills = TmcDataServiceHelper.load(finsubIds, MetadataServiceHelper.getDataEntityType("cim_finsubscribe"));
        List<DynamicObject> redeemList = new ArrayList<>(dataEntities.length);
        for (DynamicObject finsub : finsubBills) {
            try {
                DynamicObject[] redeemBills = TmcBotpHelper.push(finsub, "cim_redeem");
                // Only the first pushed bill is kept. If the push yields none, this index fails
                // and the catch below skips the subscription.
                DynamicObject redeemBill = redeemBills[0];

                //推出的到期日调整
                String redeemRule = Optional.ofNullable(finsub.getDynamicObject("productfactory"))
                        .map(productFactory->productFactory.getString("graceadjustrule"))
                        .orElse("");
                DynamicObjectCollection workCalendars = finsub.getDynamicObjectCollection("workcalendar");
                // Without both a rule and a calendar, the dates the push filled in stay unchanged.
                if (EmptyUtil.isNoEmpty(redeemRule) && EmptyUtil.isNoEmpty(workCalendars)) {
                    // A rule text that names no enum constant makes valueOf throw. The whole
                    // subscription is then dropped by the catch, not just left unadjusted.
                    AdjustMethodEnum adjustMethod = AdjustMethodEnum.valueOf(redeemRule);
                    Date expireDate = finsub.getDate("expiredate");
                    Date adjustExpireDate = TermHelper.callAdjustSettleDate(workCalendars, expireDate, adjustMethod);
                    redeemBill.set("redeemdate", adjustExpireDate);
                    // The expiry is derived from the adjusted redeem date, not the original one,
                    // shifted through getNextDay by the bill's redeempattern value. That is why
                    // redeemdate is set first.
                    int redeemPattern = redeemBill.getInt("redeempattern");
                    redeemBill.set("expiredate", DateUtils.getNextDay(adjustExpireDate, redeemPattern));
                }
                redeemList.add(redeemBill);
            } catch (Exception e) {
                LOG.error("AutoRedeem Schedule occured an exception: finsubNo={},exception={},e={}",
                        finsub.getString("billno"), e.getMessage(), e);
            }
        }
        OperateOption option = OperateOption.create();
        // Save runs even when the list is empty. The helper reports failure in its result instead
        // of throwing, and the same option object is reused for submit and audit.
        OperationResult saveResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cim_redeem", redeemList.toArray(new DynamicObject[0]), option);
        if (!BillStatusEnum.SAVE.getValue().equals(revenueBillStatus) && !EmptyUtil.isEmpty(saveResult) && saveResult.isSuccess()) {
            // The WF flag is set only after saving, so it reaches submit and audit but not save.
            option.setVariableValue("WF", "TRUE");
            // Only bills that saved successfully are submitted, and only those that then submitted
            // successfully are audited.
            List<Object> releaseIds = saveResult.getSuccessPkIds();
            OperationResult submitResult = TmcOperateServiceHelper.execOperateWithoutThrow("submit", "cim_redeem", releaseIds.toArray(), option);
            if (BillStatusEnum.isAudit(revenueBillStatus) && EmptyUtil.isNoEmpty(submitResult) && submitResult.isSuccess()) {
                releaseIds = submitResult.getSuccessPkIds();
                TmcOperateServiceHelper.execOperateWithoutThrow("audit", "cim_redeem", releaseIds.toArray(), option);
            }
        }
    }
}
