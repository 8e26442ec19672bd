/*
 * Card form plugin that identifies a card by its c_number field and, for a given row, by that
 * row's s_number value.
 */
package kd.tmc.cim.formplugin.apply;

import kd.tmc.cim.formplugin.common.AbstractCardFormEdit;

public class FinApplyCardEdit extends AbstractCardFormEdit {
    @Override
    public String getSchemeField() {
        return "c_number";
    }

    @Override
    public String getSelectCard(int rowIndex) {
        return (String)this.getModel().getValue("s_number",rowIndex);
    }
}
