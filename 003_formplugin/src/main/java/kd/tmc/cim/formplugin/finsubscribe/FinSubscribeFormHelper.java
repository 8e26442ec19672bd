/*
 * Checks one revenue date of a revenue plan against the bill held by the model and returns the
 * messages for each bound it breaks. The lower bound is the interest start date worked out by
 * RevenueCalcHelper from the bill, and the upper bound is the expiry date. The import plugin calls
 * this only for rows whose status is not done, and it treats a non-empty result as a row error.
 */
package kd.tmc.cim.formplugin.finsubscribe;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class FinSubscribeFormHelper {

    /**
     * Returns an empty string when the date passes both checks; otherwise it returns one line per
     * broken bound, each ending in a newline.
     */
    public static String checkRevePlanRevenueDate(IDataModel model, Date revenueDate, String dateFormat) {
        StringBuilder errors = new StringBuilder();
//        因为起息日和止息日 需要重新获取值, 因此重新取model里dataEntity取起息日和止息日
        DynamicObject finSubBill = (DynamicObject)model.getDataEntity();
        Date intBeginDate = RevenueCalcHelper.getIntBeginDate(finSubBill);
        Date endIntDate = finSubBill.getDate("endinstdate");

        // A date on the start date itself passes, because only a strictly earlier date fails. The
        // message names the end-interest field when that field is set, and otherwise the
        // interest-date field.
        if (revenueDate.compareTo(intBeginDate) < 0) {
            IDataEntityProperty property;
            if (endIntDate != null) {
                property = model.getProperty("endinstdate");
            } else {
                property = model.getProperty("intdate");
            }
            errors.append(CimFormResourceEnum.FinSubscribeIntPlanPlugin_2.loadKDString(property.getDisplayName(),
                    DateUtils.formatString(intBeginDate, dateFormat))).append("\n");
        }

        Date expireDate = (Date)model.getValue("expiredate");
        // With no expiry date the upper check is skipped, so any date on or after the start
        // passes.
        if (expireDate != null && revenueDate.compareTo(expireDate) > 0) {
            errors.append(
                    CimFormResourceEnum.FinSubscribeIntPlanPlugin_3.loadKDString(DateUtils.formatString(expireDate, dateFormat))).append(
                    "\n");
        }
        return errors.toString();
    }
}
