/*
 * Guards pushing a financial application down to a redemption bill. Each bill is checked on three
 * independent conditions: audited status, redeem application type, and that no cim_redeem bill is
 * already sourced from it. Each failed condition adds its own error, so one bill can collect up to
 * three messages. getSelector adds the status and type fields that validate reads.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财申请单下推到赎回单校验器。
 */
public class FinApplyPush2RedeemValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("applytype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject finApp = (DynamicObject) extData.getDataEntity();
            // 校验是否流转到[已审核]状态
            if (!BillStatusEnum.isAudit(finApp.getString("billstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有已审核的单据允许下推赎回单。",
                        "FinApplyPush2RedeemValidator_1", "tmc-cim-business"));
            }
            // 校验申请类型为[赎回申请]
            if (!FinApplyTypeEnum.REDEEM.getValue().equals(finApp.getString("applytype"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("只有申请类型为赎回申请的单据允许下推赎回单。",
                        "FinApplyPush2RedeemValidator_2", "tmc-cim-business"));
            }
            // 校验是否有重复下推
            QFilter qFilter = new QFilter("sourcebillid", "=", finApp.getPkValue());
            // Issues one query per bill, matching redemption bills whose sourcebillid equals this
            // bill's primary key.
            DynamicObjectCollection redeemCols = QueryServiceHelper.query("cim_redeem", "billno",new QFilter[]{qFilter}, "");
            if (EmptyUtil.isNoEmpty(redeemCols)) {
                List<String> redeemBills = (List<String>) redeemCols.stream()
                        .map(r -> r.getString("billno"))
                        .collect(Collectors.toList());
                // The existing bill numbers are joined with commas and passed along with the
                // message, so the user sees which redemption bills already exist.
                this.addErrorMessage(extData, ResManager.loadKDString("已有下游赎回单【%s】，请勿重复下推。"
                        , "FinApplyPush2RedeemValidator_3", "tmc-cim-business"
                        , String.join(",", redeemBills)));
            }
        }
    }
}
