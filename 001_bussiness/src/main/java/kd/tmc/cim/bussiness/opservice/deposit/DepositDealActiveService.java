/*
 * Reactivates deposit deals: each bill's business status becomes subscribe_norevenue, its clearing
 * date is emptied, and all bills are saved in one call.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 存款交易激活：激活后存款状态变为存款认购，收益清算日置空
 *
 */
public class DepositDealActiveService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("bizstatus");
		selector.add("cleardate");
		return selector;
	}
	
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject dataEntity : dataEntities) {
			// The status is set unconditionally, whatever the deal's current status.
			dataEntity.set("bizstatus", FinServiceStatusEnum.subscribe_norevenue.getValue());
			dataEntity.set("cleardate", null);
		}
		SaveServiceHelper.save(dataEntities);
	}

}
