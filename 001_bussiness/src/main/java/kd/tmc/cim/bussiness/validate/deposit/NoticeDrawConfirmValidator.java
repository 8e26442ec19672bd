/*
 * Checks a notice release bill before draw confirmation. It looks up the upstream deposit apply
 * bill through the bill links and refuses the confirmation when that apply bill is cancelled.
 * Separately, it refuses release bills that are not audited, and both messages can land on one
 * bill.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class NoticeDrawConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Nothing is added to the parent's field list; the apply bill is loaded by its own lookup
        // in validate.
        List<String> selector = super.getSelector();
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject release = extData.getDataEntity();
            DynamicObject apply = TmcBotpHelper.getSourceBill("cim_noticerelease",
                    release.getPkValue(), "cim_deposit_apply");
            // A release bill with no upstream apply bill skips the cancel check and still goes on
            // to the status check.
            if (EmptyUtil.isNoEmpty(apply)) {
                if (apply.getBoolean("iscancel")) {
                    this.addErrorMessage(extData, ResManager.loadKDString("上游解活申请单已撤销，不允许再点击支取确认。",
                            "NoticeDrawConfirmValidator_1", "tmc-cim-business", new Object[0]));
                }
            }
            // The raw billstatus value is compared, so any other status, including an empty one,
            // is refused.
            if (!BillStatusEnum.AUDIT.getValue().equals(release.get("billstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("非已审核的解活单不允许支取确认。",
                        "NoticeDrawConfirmValidator_2", "tmc-cim-business", new Object[0]));

            }
        }

    }
}
