/*
 * Handles unsubmit of deposit bills generated by redeposit. process gathers their source deposit
 * numbers, then finds the redeposit revenue records for those numbers and unsubmits and deletes
 * them. The revenue entity is chosen from the first bill's entity name. Unlike unaudit,
 * iscreatewhenrelease is not checked here.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc 存款撤销提交单据处理
 */
public class DepositDealUnSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isredepositgenerate");
        selector.add("srcdepositno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only bills generated by redeposit contribute their srcdepositno; if none do, nothing is
        // queried.
        List<String> srcDepositNoList = Arrays.stream(dataEntities).filter(r -> r.getBoolean("isredepositgenerate"))
                .map(r -> r.getString("srcdepositno")).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(srcDepositNoList)) return;
        // The first bill's entity name decides the revenue entity for the whole batch.
        dealRevenueOfSrcDeposit(srcDepositNoList, dataEntities[0].getDynamicObjectType().getName());
    }

    private void dealRevenueOfSrcDeposit(List<String> srcBillNos, String currentDepositEntity) {
        QFilter qFilter = new QFilter("loanbillno", "in", srcBillNos);
        qFilter.and("revenuesort", "=", RevenueSortEnum.redeposit_revenue.getValue());
        // A name starting with "ifm" maps to ifm_dptrevenue; any other name maps to
        // cim_dptrevenue.
        String revenueEntity = currentDepositEntity.startsWith("ifm") ? "ifm_dptrevenue" : "cim_dptrevenue";
        List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(revenueEntity, new QFilter[]{qFilter}, "", -1);
        if (EmptyUtil.isEmpty(revenueIds)) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("fromReleaseAudit", "true");
        // Unsubmit runs first, then delete, on the same ids with the fromReleaseAudit variable
        // set.
        TmcOperateServiceHelper.execOperate("unsubmit", revenueEntity, revenueIds.toArray(), option);
        TmcOperateServiceHelper.execOperate("delete", revenueEntity, revenueIds.toArray(), option);
    }
}
