/*
 * Builds financial revenue registration bills from subscription bills. The bill status comes from
 * the conversion option variable billstatus. The subscription is then reloaded from the first
 * source row and the revenue period derived. It starts the day after the last interest end date,
 * or at the interest start date. It ends the day before today, or the day before expiry when
 * expiry has passed. RevenueCalcHelper.callInt computes the revenue for the period, and its amount
 * and detail rows are written to the bill.
 */
package kd.tmc.cim.formplugin.convert;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description :理财申购单转理财收益登记单单据插件
 */
public class FinSubscribeBill2RevenueBillConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(FinSubscribeBill2RevenueBillConvertPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("id");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String descEntity = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        DynamicObject revenueBill;
        Map<String, String> variables = this.getOption().getVariables();
        String status = variables.get("billstatus");
        logger.info("billstatus = " + status);
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            //根据传入的状态设置收益登记单状态：提交或审核时为已提交，否则为暂存
            revenueBill = dataEntity.getDataEntity();
            // Submit and audit both give a submitted bill; any other value, including a missing
            // variable, gives a saved one.
            if (("submit".equals(status)) || ("audit".equals(status))) {
                revenueBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            } else {
                revenueBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            }

            //通过源单据找源源单据数据
            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            //源单id
            Long srcId = (Long) ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRow);
            // Reloads the whole subscription so its dates and primary key are available for the
            // calculation.
            DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(srcId, getSrcMainType().getName());
            //关联单据
            DynamicObject finBill = finSubscribe;
            revenueBill.set("finbillno", finBill);

            //收益计算起始日
            Date revenueStartDate;
            Date endInstDate = finBill.getDate("endinstdate");
            // With no prior interest end date the period starts at the interest start date;
            // otherwise it starts the next day, e.g. an end on day 10 gives a start on day 11.
            if (EmptyUtil.isEmpty(endInstDate)) {
                revenueStartDate = finBill.getDate("intdate");
            } else {
                revenueStartDate = DateUtils.getNextDay(endInstDate, 1);
            }
            revenueBill.set("revenuestartdate", revenueStartDate);

            //截止日期：当前日期，若当前日期晚于到期日，则使用到期日
            Date endDate = DateUtils.getCurrentDate();
            Date expireDate = finBill.getDate("expiredate");
            // endDate is today unless the expiry date has already passed, in which case it is
            // capped at expiry; a missing expiry date keeps today.
            if (EmptyUtil.isNoEmpty(expireDate) && endDate.compareTo(expireDate) > 0) {
                endDate = expireDate;
            }
            //收益计算截止日为上一步日期减一天
            Date revenueEndDate = DateUtils.getLastDay(endDate, 1);
            // The stored revenue end date is one day before endDate, while expiredate receives
            // endDate itself.
            revenueBill.set("revenueenddate", revenueEndDate);
            revenueBill.set("expiredate",endDate);
            //持有天数
            if (EmptyUtil.isNoEmpty(revenueStartDate) && EmptyUtil.isNoEmpty(revenueEndDate)) {
                // Days are set only when both ends exist, so a missing interest start date leaves
                // revenuedays unset.
                revenueBill.set("revenuedays", DateUtils.getDiffDays(revenueStartDate, revenueEndDate));
            }

            //理财收益计算，赋值
            IntBillInfo intBill = RevenueCalcHelper.callInt((Long) finBill.getPkValue(), revenueStartDate, endDate);
            // A null result leaves amount, revenueamount and entries as mapped.
            if (intBill != null) {
                revenueBill.set("amount", intBill.getAmount());
                //应实际收益
                revenueBill.set("revenueamount", intBill.getAmount());
                DynamicObjectCollection entrys = revenueBill.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
                    RevenueCalcHelper.addDetail(entrys, intBill.getDetails());
                }
            }

        }
    }
}
