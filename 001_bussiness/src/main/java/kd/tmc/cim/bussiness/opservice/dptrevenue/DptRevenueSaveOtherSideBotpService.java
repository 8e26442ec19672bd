/*
 * On save, links each settlement-type revenue bill to its source deposit bill through BOTP. The
 * deposit is found by matching its billno to the revenue bill's loanbillno. The relation runs from
 * the pair's left entity, with the deposit id, to its right entity, with the revenue bill id.
 * DptRevenueDeleteService removes this relation later using the same pair.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc 保存时，构建来源单据与收益单间的botp关系（正向botp）
 */
public class DptRevenueSaveOtherSideBotpService extends AbstractTmcBizOppService {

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
        for (DynamicObject dataEntity : dataEntities) {
            buildOtherSideBotp(dataEntity);
        }
    }

    private void buildOtherSideBotp(DynamicObject revenueBill) {
        String dptBillNo = revenueBill.getString("loanbillno");
        boolean settleBill = DepositHelper.isSettleBill(revenueBill);
        // Bills without a deposit number, and bills that are not settlement bills, get no link.
        if (EmptyUtil.isEmpty(dptBillNo) || !settleBill){
            return;
        }
        // Reads the deposit through the cache helper, matching its billno to the revenue bill's
        // loanbillno.
        DynamicObject dptBill = TmcDataServiceHelper.loadSingleFromCache("cim_deposit",new QFilter[]{new QFilter("billno","=",dptBillNo)});
        Pair<String, String> otherSideBotpPair = DepositHelper.getOtherSideBotpPair(revenueBill);
        // Left entity and deposit id form the source side, right entity and revenue id the target
        // side.
        TmcBotpHelper.saveRelation(otherSideBotpPair.getLeft(), dptBill.getLong("id"), otherSideBotpPair.getRight(), revenueBill.getLong("id"));
    }
}
