/*
 * Card edit for deposit applications that tells the base card form which field holds the deposit
 * scheme, and keeps each entry row's scheme number in step with its chosen scheme.
 */
package kd.tmc.cim.formplugin.deposit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.cim.formplugin.common.AbstractCardFormEdit;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;

/**
 * @Description 存款申请单卡片编辑界面
 */
public class DepositApplyCardEdit extends AbstractCardFormEdit {

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);

        // 同步 "存款方案" 与 "存款方案编码_entry"
        if (propertyChangedArgs.getProperty().getName().equals("c_depositscheme")) {
            int rowIndex = getModel().getEntryCurrentRowIndex("s_entry");

            DynamicObject scheme = (DynamicObject) getModel().getValue("c_depositscheme", 0, rowIndex);
            // A cleared scheme writes an empty number rather than null.
            String schemeNumber = null != scheme ? scheme.getString("number") : "";

            // Written without a property-change event, so setting s_number does not raise another
            // change event.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "s_number", schemeNumber, rowIndex);
        }
    }

    @Override
    public String getSchemeField() {
        return "c_depositscheme";
    }

    @Override
    public String getSelectCard(int rowIndex) {
        // The selected card key is the scheme number, or empty when the row has no scheme.
        DynamicObject scheme = (DynamicObject) getModel().getValue("c_depositscheme", 0, rowIndex);
        return null != scheme ? scheme.getString("number") : "";
    }
}
