/*
 * Lists fixed-group deposit bills for initialization, adding a not-yet-due initialization filter
 * to the base list filter.
 */
package kd.tmc.cim.formplugin.init;

import kd.bos.form.events.SetFilterEvent;
import kd.tmc.cim.formplugin.common.DepositListHelper;
import kd.tmc.cim.formplugin.deposit.AbstractDepositList;
import kd.tmc.fbp.common.enums.InvestTypeEnum;

/**
 * 定期类账户初始化 - （已投资未到期）存单（新的）列表插件
 */
public class FixedDepositInitList extends AbstractDepositList {

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filter runs first, and the initialization condition is then appended to the
        // same filter list of the billlistap control.
        super.setFilter(e);
        // 添加“初始化未到期”查询条件
        DepositListHelper.addDepositInitListQFilter(e.getQFilters(), this.getControl("billlistap"));
    }

    @Override
    public String[] chooseInvestType() {
        // Restricts the list to the fixed group of invest types.
        return InvestTypeEnum.getFixedGroup();
    }

}
