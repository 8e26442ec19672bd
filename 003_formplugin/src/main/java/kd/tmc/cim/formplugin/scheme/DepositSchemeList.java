/*
 * Handles hyperlink clicks in the deposit scheme list: a click on the deposit application number
 * column opens the linked deposit application in view mode in a new main tab.
 */
package kd.tmc.cim.formplugin.scheme;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * class: 存款方案列表
 */
public class DepositSchemeList extends AbstractListPlugin {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 跳转到存款申请界面
        if ("depositapply_number".equals(fieldName)) {
            // Cancels the default hyperlink handling, then loads the full scheme by the focused
            // row's primary key to read its depositapply reference.
            args.setCancel(true);
            BillList billListAp = (BillList)getView().getControl("billlistap");
            DynamicObject scheme = TmcDataServiceHelper.loadSingle(billListAp.getFocusRowPkId(),
                    EntityMetadataCache.getDataEntityType("cim_depositscheme"));
            // Assumes the clicked scheme has a deposit application, since its primary key is read
            // directly.
            Object loanBillId = scheme.getDynamicObject("depositapply").getPkValue();
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId("cim_deposit_apply");
            parameter.setPkId(loanBillId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }
}
