/*
 * Lists notice deposit bills for initialization, adding the not-yet-due initialization filter to
 * the base list filter.
 */
package kd.tmc.cim.formplugin.init;

import kd.bos.form.events.SetFilterEvent;
import kd.tmc.cim.formplugin.common.DepositListHelper;
import kd.tmc.cim.formplugin.deposit.AbstractDepositList;
import kd.tmc.fbp.common.enums.InvestTypeEnum;

/**
 * 通知存款 - （已投资未到期）账户初始化列表
 */
public class NoticeDepositInitList extends AbstractDepositList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The initialization condition is appended after the base filters, so both apply to the
        // billlistap list.
        DepositListHelper.addDepositInitListQFilter(e.getQFilters(), this.getControl("billlistap"));
    }

    @Override
    public String[] chooseInvestType() {
        // Only the notice invest type is listed here.
        return new String[]{InvestTypeEnum.notice.getValue()};
    }

}
