/*
 * Supplies the three refusal messages AbstractReDepositValidator reports for notice deposits: an
 * in-progress redeposit bill, an in-progress release bill, or an in-progress release apply bill.
 * The checks that choose among these messages are inherited.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import kd.bos.dataentity.resource.ResManager;

public class NoticeDepositReDepositValidator extends AbstractReDepositValidator {
    @Override
    String getExistReDepositBillTip() {
        return ResManager.loadKDString("转存失败，已存在在途的转存单。", "NoticeDepositReDepositValidator_0",
                "tmc-cim-business",new Object[0]);
    }

    @Override
    String getExistReleaseBillTip() {
        return ResManager.loadKDString("转存失败，存在在途的解活单。", "NoticeDepositReDepositValidator_1",
                "tmc-cim-business",new Object[0]);
    }

    @Override
    String getExistReleaseApplyTip() {
        return ResManager.loadKDString("转存失败，存在在途的解活申请单。", "NoticeDepositReDepositValidator_2",
                "tmc-cim-business",new Object[0]);
    }

}
