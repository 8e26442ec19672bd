/*
 * Runs the inherited paged product summary sync for the bank category
 * SuperMarketHelper.BANKCATEID_ABC.
 */
package kd.tmc.cim.bussiness.opservice.supermarket;

import kd.tmc.cim.common.helper.SuperMarketHelper;

public class MarketAbcAutoDeployService   extends AbstractMarketAutoDeployService {

    @Override
    protected Long getBankCateId() {
        return SuperMarketHelper.BANKCATEID_ABC;
    }

}
