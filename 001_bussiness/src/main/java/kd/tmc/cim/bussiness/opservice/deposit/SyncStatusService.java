/*
 * Reads a JSON list of ids from the operation variable selectRowId and runs the syncstatus
 * operation on those ids against a related entity. The related entity is chosen from the entity
 * type of the first incoming bill, so that one type routes the whole batch.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @Description 同步对应业务单据状态
 */
public class SyncStatusService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(SyncStatusService.class);

	public void process(DynamicObject[] dataEntities) throws KDException {
		logger.info("-------同步状态，SyncStatusService.process():   ");
		// The ids come from the operation variable, not from dataEntities. The bills only supply
		// the entity type that picks the target.
		String selectRowId = (String) operationVariable.get("selectRowId");
		List<Long> idList = (List<Long>) SerializationUtils.fromJsonString(selectRowId, List.class);
		if(dataEntities.length>0&&idList.size()>0) {
			String entityName = null;
			// Each online or booking entity maps to its counterpart; for example,
			// cim_redeem_online runs syncstatus on cim_redeem. A type not listed here leaves
			// entityName null.
			switch (dataEntities[0].getDataEntityType().getName()) {
				case "cim_current_to_fixed":
					entityName = "cim_deposit";
					break;
				case "cim_fixed_to_current":
					entityName = "cim_release";
					break;
				case "cim_current_to_notice":
					entityName = "cim_noticedeposit";
					break;
				case "cim_notice_to_current":
					entityName = "cim_noticerelease";
					break;
				case "cim_finsubscribe_online":
					entityName = "cim_finsubscribe";
					break;
				case "cim_redeem_online":
					entityName = "cim_redeem";
					break;
				case "cim_noticetocur_booking":
					entityName = "cim_deposit_apply";
					break;
			}

			TmcOperateServiceHelper.execOperate("syncstatus", entityName, idList.toArray(new Long[0]), OperateOption.create());
		}
	}
	
}
