/*
 * Fills the interest accrual edit page for a single deposit. calIntAndFillIntEntry loads the
 * deposit named by sourcebillid and computes interest through DepositHelper from the day after its
 * last accrual end through prestenddate. The total goes into both the predicted and actual amount
 * fields, and each interest period becomes a row in entrys.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.formplugin.intbatch.AbstractIntPreEdit;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款预提编辑页面
 *
 */

public class DepositIntPreEdit extends AbstractIntPreEdit {

    @Override
    protected String chooseFinBillFormId() {
        return "cim_deposit";
    }

    @Override
    protected void calIntAndFillIntEntry() {
        Date intEndDate = (Date)getModel().getValue("prestenddate");
        DynamicObject finBill = TmcDataServiceHelper.loadSingleFromCache(this.getModel().getValue("sourcebillid"),
                this.chooseFinBillFormId());
        // If no deposit is found, the method returns and all amount fields and rows stay as they
        // were.
        if (EmptyUtil.isEmpty(finBill)) {
            return;
        }
        // For a deposit never accrued, the fallback is the day before intdate, so adding one day
        // below starts interest exactly on intdate. If endpreinstdate is day 10, interest starts
        // on day 11.
        Date tmpDate = Optional.ofNullable(finBill.getDate("endpreinstdate"))
                .orElseGet(() -> DateUtils.getNextDay(finBill.getDate("intdate"), -1));
        Date intStartDate = DateUtils.getNextDay(tmpDate, 1);

        IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(finBill, intStartDate, intEndDate);
        getModel().setValue("predictpreinstamt", intBillInfo.getAmount());
        // The actual amount starts out equal to the predicted amount.
        getModel().setValue("actpreinstamt", intBillInfo.getAmount());
        List<Map<String, Object>> intDetail = buildEntryData(intBillInfo);
        TmcViewInputHelper.batchFillEntity("entrys", (AbstractFormDataModel) this.getModel(), intDetail);
    }
    /**
     * Turns each interest period (dates, days, principal, rate, basis days, amount) into one row
     * map keyed by entrys field names. It returns null when there are no details.
     */
    private List<Map<String, Object>> buildEntryData(IntBillInfo intBillInfo) {
        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        if (EmptyUtil.isEmpty(details)) {
            return null;
        }
        List<Map<String, Object>> intDetails = new ArrayList<>(details.size());
        for (IntBillDetailInfo intDetail : details) {
            Map<String, Object> map = new HashMap<>();
            map.put("inststartdate", intDetail.getBeginDate());
            map.put("instenddate", intDetail.getEndDate());
            map.put("instdays", intDetail.getDays());
            map.put("instprincipalamt", intDetail.getPrinciple());
            map.put("rate", intDetail.getRate());
            map.put("ratetrandays", intDetail.getBasisDay());
            map.put("instamt",intDetail.getAmount());
            intDetails.add(map);
        }
        return intDetails;
    }
}
