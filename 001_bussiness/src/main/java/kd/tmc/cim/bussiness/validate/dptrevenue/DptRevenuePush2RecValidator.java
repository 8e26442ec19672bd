/*
 * Checks whether each revenue bill may be pushed down to a receipt bill, adding a separate error
 * for each rule it breaks. A bill needs a receipt account and must be audited, unless the
 * operation's innerautopushflag variable is "true". It must not come from historical data or
 * already be combined with a redemption into one receipt. Redemption revenue bills whose source
 * redemption accepted a transfer are also refused. getReleaseSet finds those redemptions up front
 * in one query for the whole batch, so the loop only tests set membership.
 */
package kd.tmc.cim.bussiness.validate.dptrevenue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 存款收益处理单 - 生成收款单 下推校验
 */
public class DptRevenuePush2RecValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("recaccount");
        selector.add("billstatus");
        selector.add("ishistorybuild");
        selector.add("combineinst");
        selector.add("revenuesort");
        selector.add("srcreleaseid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Set<Long> releaseSet = getReleaseSet(dataEntity);

        Map<String, String> opMap = getOption().getVariables();
        // Only the exact string "true" lifts the audit requirement; a missing variable or any
        // other value keeps it.
        String innerAutoPushFlag = opMap.get("innerautopushflag");

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject revenue = extData.getDataEntity();
            if (EmptyUtil.isEmpty(revenue.getString("recaccount"))){
                addErrorMessage(extData, ResManager.loadKDString("收款账户为空，不能生成收款单。", "DptRevenuePush2RecValidator_1", "tmc-cim-business"));
            }
            if (!StringUtils.equals("true", innerAutoPushFlag) && !BillStatusEnum.isAudit(revenue.getString("billstatus"))){
                addErrorMessage(extData, ResManager.loadKDString("单据状态必须为已审核才能生成收款单。", "DptRevenuePush2RecValidator_2", "tmc-cim-business"));
            }
            if (revenue.getBoolean("ishistorybuild")) {
                addErrorMessage(extData, ResManager.loadKDString("历史数据生成的收益单不允许生成收款单。", "DptRevenuePush2RecValidator_3", "tmc-cim-business"));
            }
            if (revenue.getBoolean("combineinst")) {
                addErrorMessage(extData, ResManager.loadKDString("收益单已经与解活单生成一笔收款单，不允许再次生成。", "DptRevenuePush2RecValidator_4", "tmc-cim-business"));
            }
            // Both conditions are needed, so a non-redemption bill whose srcreleaseid happens to
            // be in the set still passes.
            if (RevenueSortEnum.redeem_revenue.getValue().equals(revenue.getString("revenuesort"))
                    && releaseSet.contains(revenue.getLong("srcreleaseid"))) {
                // 转让解活生成的收益单，不允许生成收款单。
                addErrorMessage(extData, ResManager.loadKDString("转让解活生成的收益单，不允许生成收款单。", "DptRevenuePush2RecValidator_5", "tmc-cim-business"));
            }
        }
    }

    private Set<Long> getReleaseSet(ExtendedDataEntity[] dataEntity) {
        // Only redemption revenue bills with a non-empty source redemption id count, and the set
        // holds a redemption once even when several bills share it.
        Set<Long> srcReleaseSet = Arrays.stream(dataEntity).map(r -> r.getDataEntity())
                .filter(r -> RevenueSortEnum.redeem_revenue.getValue().equals(r.getString("revenuesort")))
                .map(r -> r.getLong("srcreleaseid")).filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toSet());
        Set<Long> releaseSet = new HashSet<>(8);
        // With no candidate ids the query is skipped and the empty set is returned, so the
        // transfer rule in validate cannot fire.
        if (EmptyUtil.isNoEmpty(srcReleaseSet)) {
            QFilter qFilter = new QFilter("id", "in", srcReleaseSet);
            qFilter.and(new QFilter("accepttransfer", "=", Boolean.TRUE));
            // Loads just the id of cim_release records that are among the candidates and have
            // accepttransfer set to true.
            DynamicObject[] releaseBills = TmcDataServiceHelper.load("cim_release","id", new QFilter[]{qFilter}, "", -1);
            if (EmptyUtil.isNoEmpty(releaseBills)) {
                // The loaded ids replace the empty default; if nothing matched, the empty set is
                // returned.
                releaseSet = Arrays.stream(releaseBills).map(r -> r.getLong("id")).collect(Collectors.toSet());
            }
        }
        return releaseSet;
    }
}
