/*
 * Guards cancelling the notice on a deposit apply bill. Each bill gets three independent checks.
 * Its bank status must be the success value. It must not already carry a cancel unless that cancel
 * failed. No downstream release bill found through the bill links may have a bank status set.
 * Messages accumulate, so one bill can report all three.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.NoticeCancelStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Descripition 撤销通知通知单校验
 **/
public class NoticeCancelStatusValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bebankstatus");
        selector.add("iscancel");
        selector.add("cancelstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject apply = extData.getDataEntity();
            String beBankStat = apply.getString("bebankstatus");
            // A null or empty bank status also fails, because equals is called on the enum value,
            // not on the field.
            if(!BebankStatusEnum.TS.getValue().equals(beBankStat)){
                this.addErrorMessage(extData, ResManager.loadKDString("只有操作状态为交易成功的记录允许撤销。",
                        "NoticeCancelStatusValidator_1", "tmc-cim-business", new Object[0]));

            }
            // An earlier cancel blocks a new one only while its status is not a failure, so a bill
            // whose cancel failed may be cancelled again.
            if(apply.getBoolean("iscancel") && !NoticeCancelStatusEnum.isFail(apply.getString("cancelstatus"))){
                this.addErrorMessage(extData, ResManager.loadKDString("已经操作过撤销通知。",
                        "NoticeCancelStatusValidator_2", "tmc-cim-business", new Object[0]));

            }

            // Finds the cim_noticerelease bill generated from this apply bill; when there is none,
            // the release check is skipped.
            DynamicObject noticeRelease = TmcBotpHelper.getTargetBill(
                    "cim_deposit_apply", apply.getPkValue(), "cim_noticerelease");
            if(EmptyUtil.isNoEmpty(noticeRelease)){
                // Any non-empty bank status on the release bill counts as a started draw
                // confirmation, whatever its value.
                if(EmptyUtil.isNoEmpty(noticeRelease.getString("bebankstatus"))){
                    this.addErrorMessage(extData, ResManager.loadKDString("解活单已发起过支取确认，不允许再撤销。",
                            "NoticeCancelStatusValidator_3", "tmc-cim-business", new Object[0]));

                }
            }

        }
    }
}
