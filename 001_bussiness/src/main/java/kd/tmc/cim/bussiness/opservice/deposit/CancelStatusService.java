/*
 * Runs the cancelstatus operation on deposit apply bills whose ids come as a JSON list in the
 * selectRowId operation variable. The entities passed in are not themselves changed; they only
 * decide whether the call happens.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 对所选行的通知存款申请单执行取消状态操作
 */
public class CancelStatusService extends AbstractTmcBizOppService {
	
	@Override
    public void process(DynamicObject[] dataEntities) throws KDException {
		String selectRowId = (String) this.operationVariable.get("selectRowId");
		List<Long> idList = (List<Long>) SerializationUtils.fromJsonString(selectRowId, List.class);
		// The operation runs only when both the batch and the parsed id list are non-empty.
		if (dataEntities.length > 0 && idList.size() >0) {
			TmcOperateServiceHelper.execOperate("cancelstatus", "cim_deposit_apply", (Object[]) idList.toArray(new Long[0]), (OperateOption) OperateOption.create());
		}
	 }
	
}
