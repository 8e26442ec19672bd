/*
 * Completes release bills produced by pushing deposit-processing bills, after field mapping has
 * run. For each target bill, afterConvert first rejects the push if another release bill that is
 * not yet audited points at the same source bill. It then sets the release type from the product's
 * investment type and lets DepositHelper fill the floating rate. Next it recomputes the redeem and
 * settlement dates from the deposit's work calendar, and finally lets DepositHelper fill the entry
 * values. Because validation comes first, a rejected bill is thrown out before any of its fields
 * are changed.
 */
package kd.tmc.cim.formplugin.convert;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款处理单下推到解活单自定义插件
 * 
 */
public class DepositDeal2ReleaseConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        String entityName = getTgtMainType().getName();
        // Only entities of the target main type are taken, one per generated release bill.
        ExtendedDataEntity[] dataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(entityName);
        for (ExtendedDataEntity extendData : dataEntities) {

            DynamicObject releaseBill = extendData.getDataEntity();

            // 校验是否存在在途的解活单
            dealValidateAndAcceptTransfer(releaseBill);

            // 设置解活方式
            setReleaseType(releaseBill);

            // 获取浮息产品的当前存款利率
            DepositHelper.setDepositRateWhenFloat(releaseBill);

            // 计算赎回日期与结息日期
            resetRedeemDate(releaseBill);

            // 设置解活单单据分录日期等信息
            DepositHelper.setReleaseBillValue(releaseBill);
        }
    }

    /**
     * 设置解活方式
     * 
     * @param releaseBill
     */
    private void setReleaseType(DynamicObject releaseBill) {
        // A missing product gives an empty string, so neither enum check matches and releasetype
        // keeps whatever field mapping put there.
        String investType = Optional.ofNullable(releaseBill.getDynamicObject("investvarieties"))
                .map(r -> r.getString("investtype")).orElse("");
        if (InvestTypeEnum.isNotice(investType)) {// 通知
            releaseBill.set("releasetype", ReleaseTypeEnum.agreeon.getValue());
        } else if (InvestTypeEnum.isFixed(investType)) {// 定期
            releaseBill.set("releasetype", ReleaseTypeEnum.expire.getValue());
        }
    }

    /**
     * 校验是否存在在途的解活单
     * 
     * @param releaseBill
     */
    private void dealValidateAndAcceptTransfer(DynamicObject releaseBill) {
        // 重复生成校验
        // 关联同一存款单 存在非审核状态的解活单时不允许生成
        QFilter qFilter = new QFilter("sourcebillid", "=", releaseBill.get("sourcebillid"));
        // Collects every existing release bill with the same source bill id, whatever its status.
        DynamicObjectCollection existsReleaseCols = QueryServiceHelper.query("cim_release",
            "id,billstatus", qFilter.toArray(), "", -1);
        if (EmptyUtil.isNoEmpty(existsReleaseCols)) {
            // Counts the bills whose status is not audited; for example, with one audited and one
            // saved bill the count is 1, and the push is refused.
            long releaseDoingNum = existsReleaseCols.stream()
                    .filter(r -> !BillStatusEnum.isAudit(r.getString("billstatus"))).count();
            if (releaseDoingNum >= 1L) {
                throw new KDBizException(ResManager.loadKDString("该存款单存在其他在途的解活单，请先处理。",
                    "DepositDeal2ReleaseConvertPlugin_0", "tmc-cim-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 计算赎回日期 与资金解活单的结息日期
     * 
     * @param releaseBill
     */
    private void resetRedeemDate(DynamicObject releaseBill) {
        // 非资金解活单，零售解活单都不进行这两个值的处理
        String releaseEntity = releaseBill.getDynamicObjectType().getName();
        // Every other entity type keeps its mapped redeem and settlement dates.
        if (!"cim_release".equals(releaseEntity)
                && !"ifm_release".equals(releaseEntity)) {
            return;
        }
        // 存款单未带出产品时不处理
        Optional<DynamicObject> prdFactoryOp = Optional
                .ofNullable(releaseBill.getDynamicObject("finbillno"))
                .map(r -> r.getDynamicObject("productfactory"));
        // With no deposit bill, or no product on it, the dates stay as mapped.
        if (!prdFactoryOp.isPresent()) {
            return;
        }
        // Reloads the deposit by the primary key of finbillno, fetching only the calendar, expiry
        // date and product.
        DynamicObject depositBill = TmcDataServiceHelper.loadSingle("cim_deposit",
            "workcalendar,expiredate,productfactory",
            new QFilter[] {new QFilter("id", "=",
                releaseBill.getDynamicObject("finbillno").getPkValue()) });
        if (EmptyUtil.isEmpty(depositBill)) {
            return;
        }
        DynamicObjectCollection workCalendarCols =
                depositBill.getDynamicObjectCollection("workcalendar");
        // Without a work calendar there is nothing to adjust the expiry date against, so the
        // mapped dates are kept.
        if (EmptyUtil.isEmpty(workCalendarCols)) {
            return;
        }
        // The product's graceadjustrule text must equal an AdjustMethodEnum constant name, or
        // valueOf throws.
        AdjustMethodEnum adjustMethod = AdjustMethodEnum
                .valueOf(depositBill.getDynamicObject("productfactory")
                        .getString("graceadjustrule"));
        Date adjustExpireDate = TermHelper.callAdjustSettleDate(workCalendarCols,
            depositBill.getDate("expiredate"), adjustMethod);

        // Both the redeem date and the settlement date take the same calendar-adjusted expiry
        // date.
        releaseBill.set("redeemdate", adjustExpireDate);
        releaseBill.set("accountdate", adjustExpireDate);
    }

}
