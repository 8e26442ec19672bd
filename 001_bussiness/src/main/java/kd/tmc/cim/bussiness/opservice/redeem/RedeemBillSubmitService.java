package kd.tmc.cim.bussiness.opservice.redeem;

import java.util.Comparator;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 赎回单提交服务
 * <p>
 * A redemption with revenue to push (isrevenue, ispushrev) makes, once stored, the revenue bill
 * that the rest of the redemption finds by its redeemid (RedeemBillEdit, RedeemRevenueBaseList,
 * RedeemBillHelper.revenueBillAudit). Pushed from the subscription as its revenue bills are
 * (FinSubscribeInitAuditService), it carries the redemption's plan rows and planned revenue, the
 * revenue that the redemption realises and the dates that the rows cover, and is submitted. Its
 * sort, redeem_revenue, counts its amount in the subscription's total without making it the
 * subscription's last revenue (RevenuePlanCalHelper).
 */
public class RedeemBillSubmitService extends AbstractTmcBizOppService {

    private static final String[] ROW_FIELDS = {"startdate", "enddate", "days", "finamount", "eplanrevenue", "convertdays", "erevenueamount"};

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject redeem : dataEntities) {
            if (redeem.getBoolean("isrevenue") && redeem.getBoolean("ispushrev")) {
                DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(redeem.getDynamicObject("finbillno").getPkValue(),
                        CimEntityEnum.cim_finsubscribe.getValue());
                DynamicObject revenue = TmcBotpHelper.push(finSubscribe, CimEntityEnum.cim_revenue.getValue())[0];
                revenue.set("redeemid", redeem.getPkValue());
                revenue.set("revenuesort", RevenueSortEnum.redeem_revenue.getValue());
                revenue.set("revenueamount", redeem.getBigDecimal("revenueamount"));
                revenue.set("amount", redeem.getBigDecimal("realrevenue"));
                DynamicObjectCollection rows = revenue.getDynamicObjectCollection("entrys");
                rows.clear();
                for (DynamicObject redeemRow : redeem.getDynamicObjectCollection("entrys")) {
                    DynamicObject row = rows.addNew();
                    for (String field : ROW_FIELDS) {
                        row.set(field, redeemRow.get(field));
                    }
                }
                revenue.set("revenuestartdate", rows.stream().map(r -> r.getDate("startdate")).min(Comparator.naturalOrder()).orElse(null));
                revenue.set("revenueenddate", rows.stream().map(r -> r.getDate("enddate")).max(Comparator.naturalOrder()).orElse(null));
                revenue.set("expiredate", redeem.getDate("redeemdate"));
                TmcOperateServiceHelper.execOperate("submit", CimEntityEnum.cim_revenue.getValue(), new DynamicObject[]{revenue},
                        OperateOption.create());
            }
        }
    }
}
