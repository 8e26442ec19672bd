/*
 * Removes the BOTP link between each revenue bill and the deposit bill named by its loanbillno.
 * All deposit bills are loaded in one query and indexed by billno. For each revenue bill whose
 * deposit is found, the link is deleted using the right-hand entity of
 * DepositHelper.getOtherSideBotpPair, the same pair DptRevenueSaveOtherSideBotpService uses to
 * create it.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class DptRevenueDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loanbillno");
        selector.add("investvarieties");
        selector.add("finorginfo");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<String> dtpBillNos =
                Arrays.stream(dataEntities).map(v -> v.getString("loanbillno")).collect(Collectors.toList());
        DynamicObject[] dptBills = TmcDataServiceHelper.load("cim_deposit", "billno",
                new QFilter[]{new QFilter("billno", "in", dtpBillNos)});
        // If two loaded deposits share a billno, the merge function keeps the first one.
        Map<String, DynamicObject> dptBillMap =
                Arrays.stream(dptBills).collect(Collectors.toMap(v -> v.getString("billno"), r -> r, (o1, o2) -> o1, HashMap::new));
        for (DynamicObject revenue : dataEntities) {
            String dtpBillNo = revenue.getString("loanbillno");
            DynamicObject dtpBill = dptBillMap.get(dtpBillNo);
            // Revenue bills with no loanbillno, or whose deposit was not loaded, have no link to
            // remove and are skipped.
            if (EmptyUtil.isEmpty(dtpBill)) {
                continue;
            }
            Pair<String, String> otherSideBotpPair = DepositHelper.getOtherSideBotpPair(revenue);
            // Deletes only this revenue bill's id under the deposit's id, so links from the same
            // deposit to other revenue bills stay.
            TmcBotpHelper.deleteRation(otherSideBotpPair.getRight(), dtpBill.getLong("id"),
                    new Long[]{revenue.getLong("id")});
        }
    }
}
