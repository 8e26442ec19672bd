/*
 * Pushes revenue bills from batch revenue-accrual bills. Rows not yet marked success are handed to
 * DepositHelper.pushToRevenueAndAudit with their deposit and the batch revenue date, and then the
 * batches are updated. beforeCommit runs bindbotp limited to the deposit numbers that took part.
 * The three instance fields carry state from process to beforeCommit and onReturnOperation, which
 * reports the success and fail counts.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 利息收益计提批量维护界面下推利息收益单
 */
public class DptRevenueBatchPushService extends AbstractTmcBizOppService {

	/**
	 * Stays null until some batch has rows to push. beforeCommit treats null or empty as nothing
	 * to bind.
	 */
	private List<String> depositNoList;
	/**
	 * Rows whose push returned true, with failObjs holding the false ones. Only the sizes of these
	 * lists are used, in the result message.
	 */
	private List<DynamicObject> successObjs = new ArrayList<>();
	private List<DynamicObject> failObjs = new ArrayList<>();

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("status");
		selector.add("loanbillid");//存单
		selector.add("intcomment");
		selector.add("intdetailnum");//收益明细编号
		selector.add("intdetail_tag");
		selector.add("intbillid");//收益明细
		selector.add("startdate");
		selector.add("actualinstamt");//实际收益金额
		selector.add("revenuedate");//收益日期
		selector.add("loanbillno");//存单编号
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject revenueBatch : dataEntities) {
			DynamicObjectCollection entry = revenueBatch.getDynamicObjectCollection("entry");
			// Rows already marked success are left out, so a rerun only retries the others.
			List<DynamicObject> rowList = entry.stream().filter(r -> !"success".equals(r.getString("status"))).collect(Collectors.toList());
			Object[] depositIds = rowList.stream().map(r -> r.getLong("loanbillid")).toArray();
			// A batch whose rows are all success adds no deposit numbers and loads nothing.
			if (EmptyUtil.isEmpty(depositIds)) continue;
			// 汇总所有批量单中参与下推的存单编号
			if (depositNoList == null) {
				depositNoList = new ArrayList<>();
			}
			// Numbers from every batch are gathered into one list. For example, two batches with
			// rows D1 and D2 give depositnos "D1,D2".
			depositNoList.addAll(rowList.stream().map(r -> r.getString("loanbillno")).collect(Collectors.toList()));
			DynamicObject[] depositBills = TmcDataServiceHelper.load(depositIds, MetadataServiceHelper.getDataEntityType("cim_deposit"));
			Map<Long, DynamicObject> depositMap = Arrays.stream(depositBills).collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
			for (DynamicObject row : rowList) {
				boolean isSuccess = DepositHelper.pushToRevenueAndAudit(row, depositMap, revenueBatch.getDate("revenuedate"));
				if (isSuccess) {
					successObjs.add(row);
				} else {
					failObjs.add(row);
				}
			}
		}
		// Writes every batch back once the loop ends, including batches that were skipped.
		SaveServiceHelper.update(dataEntities);
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);
		// 没有参与下推的存单时不绑定关联关系
		if (EmptyUtil.isEmpty(depositNoList)) return;
		OperateOption option = OperateOption.create();
		option.setVariableValue("operatekey", "audit");
		// Limits downstream binding to rows pushed in this run; the bind service matches these
		// values against each row's loanbillno.
		option.setVariableValue("depositnos", String.join(",", depositNoList));
		TmcOperateServiceHelper.execOperate("bindbotp", dataEntities[0].getDynamicObjectType().getName(), dataEntities, option);
	}

	@Override
	public void onReturnOperation(IOperationResult e) throws KDException {
		super.onReturnOperation(e);
		// Reports the counts; for example, 3 rows pushed with 1 failure shows 2 succeeded and 1
		// failed.
		if (this.getOperationResult().isSuccess()) {
			String message = String.format(ResManager.loadKDString("下推成功%1$s条，失败%2$s条。", "DptRevenueBatchPushService_0", "tmc-cim-business", new Object[0]), successObjs.size(), failObjs.size());
			e.setMessage(message);
			e.setShowMessage(true);
		}
	}
}
