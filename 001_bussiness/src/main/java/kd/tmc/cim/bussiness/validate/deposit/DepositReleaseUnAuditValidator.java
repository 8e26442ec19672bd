/*
 * Decides whether an audited release bill may be unaudited. For each bill it first asks
 * BusinessHelper.checkDirtTargetBills about downstream bills of the mapped entity types. It then
 * rejects bills whose direct-link status is set to anything other than TF, bills flagged
 * isresubmit, and online agreed releases with automatic withdrawal unless fromApplyCancel is set.
 * It also rejects bills that are not the latest release of their deposit, and init-generated bills
 * unless pass_isinit_validate is set. All failures accumulate as messages on the same entity
 * rather than stopping at the first.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 解活单-反审核验证器
 */
public class DepositReleaseUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("finbillno");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add("isresubmit");
        selector.add("releasetype");
        selector.add("isautodraw");
        selector.add("accepttransfer");
        selector.add("isinit");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject releaseBill = extendData.getDataEntity();

            // 查询是否存在下游单据
            Map<String, QFilter> filterMap = new HashMap<>();

            // 收益记录
            String releaseBillName = releaseBill.getDynamicObjectType().getName();
            // The revenue entity follows the release bill's own prefix: a "cim" entity is checked
            // against cim_dptrevenue, any other against ifm_dptrevenue.
            String revenueName = releaseBillName.startsWith("cim") ? "cim_dptrevenue" : "ifm_dptrevenue";
            filterMap.put(revenueName, new QFilter("id", "=", 0));

            // 受让转让时，同时校验下游存款单
            if(releaseBill.getBoolean("accepttransfer")){
                filterMap.put("cim_deposit",new QFilter("id","=",0));
            }

            // A non-blank returned message means downstream bills were reported, and it is shown
            // to the user unchanged.
            String checkTargetBillsMsg = BusinessHelper.checkDirtTargetBills(releaseBill.getDataEntityType().getName(),
                    releaseBill.getLong("id"), filterMap);

            if (StringUtils.isNotBlank(checkTargetBillsMsg)) {
                this.addErrorMessage(extendData, checkTargetBillsMsg);
            }

            String beBankStat = releaseBill.getString("bebankstatus");
            // An empty bebankstatus passes, and so does TF. Any other value blocks the unaudit.
            if (EmptyUtil.isNoEmpty(beBankStat) && !BebankStatusEnum.TF.getValue().equals(beBankStat)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("已经提交银企直联的单据不允许反审核。",
                    "DepositReleaseUnAuditValidator_2", "tmc-cim-business"));
            }

            if (releaseBill.getBoolean("isresubmit")) {
                this.addErrorMessage(extendData, ResManager.loadKDString("已失败重提的解活单，不允许反审核。",
                    "DepositReleaseUnAuditValidator_3", "tmc-cim-business"));
            }

            // 来自申请撤销时跳过该验证
            Map<String, String> opMap = getOption().getVariables();
            // All four conditions must hold: fromApplyCancel is absent, the channel is online, the
            // release type is agreed-on and isautodraw is true. Any value at all for
            // fromApplyCancel switches the check off.
            if (EmptyUtil.isEmpty(opMap.get("fromApplyCancel")) && TradeChannelEnum.ONLINE.getValue()
                .equals(releaseBill.getString("tradechannel"))
                && ReleaseTypeEnum.isAgreeon(releaseBill.getString("releasetype"))
                && releaseBill.getBoolean("isautodraw")) {
                this.addErrorMessage(extendData,
                    ResManager.loadKDString("交易渠道为银企直联&解活类型为约定解活&自动支取为是的单据，不允许反审核。",
                        "DepositReleaseUnAuditValidator_5", "tmc-cim-business"));
            }

            // 是否最后一张解活单验证
            this.validateIsLastRelease(extendData);

            // 是否是初始化生成的解活单
            if (releaseBill.getBoolean("isinit") && EmptyUtil.isEmpty(opMap.get("pass_isinit_validate"))) {
                this.addErrorMessage(extendData, ResManager.loadKDString("初始化生成的解活单，只能在存款初始化单操作反审核。",
                        "DepositReleaseUnAuditValidator_6", "tmc-cim-business"));
            }

        }

    }

    // 是否最后一张解活单验证
    private void validateIsLastRelease(ExtendedDataEntity extendData) {
        DynamicObject releaseBill = extendData.getDataEntity();
        // 是否是最后一张解活单，不是的话，不允许反审核
        boolean allowUnaudit = false;

        // Order is taken from redeemdate. The query returns only the one cim_release of this
        // deposit with the latest redeem date, and only that bill may be unaudited.
        DynamicObject depositBill = releaseBill.getDynamicObject("finbillno");// 存款单
        if (EmptyUtil.isNoEmpty(depositBill)) {
            // 查找关联该存款单最后一张解活单
            DynamicObjectCollection releaseDyn = QueryServiceHelper.query("cim_release", "id",
                new QFilter[] {new QFilter("finbillno", "=", depositBill.getPkValue())}, "redeemdate desc", 1);
            if (EmptyUtil.isNoEmpty(releaseDyn)) {
                // 当前选中单据是最后一张解活单
                if (releaseBill.getLong("id") == releaseDyn.get(0).getLong("id")) {
                    allowUnaudit = true;
                }
            }
        }

        // allowUnaudit stays false when there is no deposit reference, when no release is found,
        // or when the ids differ. Example: with releases R1 and a later R2, unauditing R1 fails
        // while R2 exists.
        if (!allowUnaudit) {
            this.addErrorMessage(extendData, ResManager.loadKDString("该解活单不是最后一张解活单，请根据生成的顺序倒序反审核。",
                "DepositReleaseUnAuditValidator_4", "tmc-cim-business"));
        }

    }

}
