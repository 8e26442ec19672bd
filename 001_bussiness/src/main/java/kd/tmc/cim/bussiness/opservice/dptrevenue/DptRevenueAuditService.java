/*
 * Audits revenue bills. Bills for which DepositHelper.isNeedConfirm returns false are confirmed at
 * once through the cim_dptrevenue confirm operation. Every bill's confirmstatus is then set from
 * the same check, so the auto-confirmed bills and the status they get always agree.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 利息收益单审核
 */
public class DptRevenueAuditService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("sourcebillid");
		selector.add("prestenddate");
		selector.add("actpreinstamt");
		selector.add("finorginfo");
		selector.add("confirmstatus");
		selector.add("bankcheckflag");
		selector.add("loanbillno");
		selector.add("investvarieties");
		selector.add("revenuesort");
		selector.add("recbillno");
		selector.add("combineinst");
		selector.add("isinit");
		selector.add("bizdate");
		return selector;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		autoConfirm(dataEntities);
		modifyConfirmStatus(dataEntities);
	}

	/**
	 * 不需要确认的单据自动执行确认
	 */
	private void autoConfirm(DynamicObject[] dataEntities) {
		DynamicObject[] revenueBills = Arrays.stream(dataEntities).filter(v -> !DepositHelper.isNeedConfirm(v))
				.toArray(DynamicObject[]::new);
		// Skips the nested confirm call when every bill needs manual confirmation.
		if (EmptyUtil.isNoEmpty(revenueBills)) {
			TmcOperateServiceHelper.execOperate("confirm", "cim_dptrevenue", revenueBills, OperateOption.create());
		}
	}

	/**
	 * 审核后更新单据确认状态
	 */
	private void modifyConfirmStatus(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			// Bills that still need confirmation wait for submission; the rest, already confirmed
			// in autoConfirm, are marked yetconfirm.
			String confirmStatus = DepositHelper.isNeedConfirm(dataEntity) ? "waitsubmit" : "yetconfirm";
			dataEntity.set("confirmstatus", confirmStatus);
		}
	}
}
