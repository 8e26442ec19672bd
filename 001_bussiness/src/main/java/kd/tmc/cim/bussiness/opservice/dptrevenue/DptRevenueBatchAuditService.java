/*
 * Audits batch revenue-accrual bills. For each batch it loads the cim_deposit bills referenced by
 * its entry rows. It then hands each row, the deposit map and the batch revenue date to
 * DepositHelper.revenueAudit. Before commit it runs bindbotp on the same bills with operatekey
 * audit, which links each batch to its upstream deposits and its downstream revenue bills.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @Description 利息收益计提批量维护界面审核逻辑
 */
public class DptRevenueBatchAuditService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("loanbillid");//存单
		selector.add("intdetail_tag");
		selector.add("status");
		selector.add("intdetailnum");//收益明细编号
		selector.add("intbillid");//收益明细
		selector.add("intcomment");
		selector.add("intdetail_tag");
		selector.add("startdate");
		selector.add("actualinstamt");//实际收益金额
		selector.add("revenuedate");//收益日期
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject revBatch : dataEntities) {
			DynamicObjectCollection rows = revBatch.getDynamicObjectCollection("entry");
			// One deposit id per entry row, so the deposits are loaded in one call per batch
			// rather than one call per row.
			Object[] depositIds = rows.stream().map(r -> r.getLong("loanbillid")).toArray();
			DynamicObject[] depositBills = TmcDataServiceHelper.load(depositIds, MetadataServiceHelper.getDataEntityType("cim_deposit"));
			// Keyed by deposit id so that revenueAudit can find each row's deposit by its
			// loanbillid.
			Map<Long, DynamicObject> depositMap = Arrays.stream(depositBills).collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
			for (DynamicObject row : rows) {
				DepositHelper.revenueAudit(row, depositMap, revBatch.getDate("revenuedate"));
			}
		}
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);
		// 绑定利息收益计提上下游关联关系
		OperateOption option = OperateOption.create();
		option.setVariableValue("operatekey", "audit");
		// Uses the first bill's entity name for all bills. It runs in beforeCommit, after process
		// has handled every row.
		TmcOperateServiceHelper.execOperate("bindbotp", dataEntities[0].getDynamicObjectType().getName(), dataEntities, option);
	}
}
