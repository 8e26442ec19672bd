/*
 * Pushes and submits revenue bills from batch revenue-accrual bills under a per-deposit mutex. For
 * each batch it loads the referenced cim_deposit bills and requests the submit lock on each. It
 * fails the batch if any lock is refused; otherwise it calls DepositHelper.pushtoRevenueAndSubmit
 * for every row and releases the locks it obtained in finally. checkFail then rolls the batch back
 * to saved status and throws if fewer revenue bills came back than there are rows. beforeCommit
 * binds the links through bindbotp with operatekey audit.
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
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 利息收益计提批量维护界面下推利息收益单并提交
 */
public class DptRevenueBatchSubmitService extends AbstractTmcBizOppService {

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
			Object[] depositIds = rows.stream().map(r -> r.getLong("loanbillid")).toArray();
			DynamicObject[] depositBills = TmcDataServiceHelper.load(depositIds, MetadataServiceHelper.getDataEntityType("cim_deposit"));
			Map<Long, DynamicObject> depositMap = Arrays.stream(depositBills).collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
			List intBillIds = new ArrayList<>(rows.size());
			// Lock keys are the deposit primary keys as strings, matching the
			// String.valueOf(loanbillid) lookup below.
			List<String> ids = Arrays.stream(depositBills).map(depositBill->depositBill.getPkValue().toString()).collect(Collectors.toList());
			Map<String, Boolean> limitMap = MutexServiceHelper.batchRequest(ids,"cim_deposit", "submit");
			// Only keys whose request returned true are held by this call, and only these are
			// released in finally.
			List<String> lockIds = limitMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
			try {
				// Collects the rows whose deposit lock was refused; for example, deposits D1 and
				// D3 locked elsewhere give "D1,D3" in the error. A row missing from limitMap
				// yields null, not FALSE, and is not reported.
				String lockErrorBillNos = rows.stream().filter(b -> Boolean.FALSE.equals(limitMap.get(String.valueOf(b.getLong("loanbillid")))))
						.map(b -> depositMap.get(b.getLong("loanbillid")).getString("billno"))
						.collect(Collectors.joining(","));
				if (EmptyUtil.isNoEmpty(lockErrorBillNos)) {
					throw new KDBizException(String.format(ResManager.loadKDString("%s正在下推收益单, 请稍后重试。",
							"DptRevenueBatchSubmitService_1", "tmc-cim-business", new Object[0]), lockErrorBillNos));
				}
				for (DynamicObject row : rows) {
					// An empty result counts as a failed row. The collected ids are compared with
					// each entry's intbillid in checkFail.
					Object intBill = DepositHelper.pushtoRevenueAndSubmit(row, depositMap, revBatch.getDate("revenuedate"));
					if (EmptyUtil.isNoEmpty(intBill)) {
						intBillIds.add(intBill);
					}
				}
			} catch (Exception e) {
				throw new KDBizException(String.format(ResManager.loadKDString("下推收益单失败:%s。",
						"DptRevenueBatchSubmitService_2", "tmc-cim-business", new Object[0]), e.getMessage()));
			} finally {
				// Releasing in finally frees the obtained locks whether the push succeeded or
				// threw.
				if (!lockIds.isEmpty()) {
					MutexServiceHelper.batchRelease(lockIds, "cim_deposit", "submit");
				}
			}
			// Runs only when no exception escaped, after the locks have been released.
			checkFail(intBillIds, revBatch, rows);
		}
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);
		// 绑定利息收益计提上下游关联关系
		OperateOption option = OperateOption.create();
		option.setVariableValue("operatekey", "audit");
		TmcOperateServiceHelper.execOperate("bindbotp", dataEntities[0].getDynamicObjectType().getName(), dataEntities, option);
	}

	/**
	 * 下推成功的收益单少于分录数时，清空已下推分录的收益信息并退回保存状态
	 */
	private void checkFail(List intBillIds, DynamicObject batchIntBill, DynamicObjectCollection batchInEntrys) {
		// For example, 5 rows but only 3 revenue bills: the 3 pushed rows lose their status,
		// comment, detail number and intbillid. The batch then returns to save status and is
		// saved, and the exception stops the operation.
		if (intBillIds.size() < batchInEntrys.size()) {
			DynamicObjectCollection batchEntrys = batchIntBill.getDynamicObjectCollection("entry");
			for (DynamicObject intEntry : batchEntrys) {
				// Rows whose intbillid equals a returned id are cleared; other rows are left as
				// they are.
				if (intBillIds.contains(intEntry.getLong("intbillid"))) {
					intEntry.set("status", "");
					intEntry.set("intcomment", "");
					intEntry.set("intdetailnum", null);
					intEntry.set("intbillid", null);
				}
			}
			// 变成保存状态
			batchIntBill.set("billstatus", BillStatusEnum.SAVE.getValue());
			// Saved before the throw, which ends this operation.
			SaveServiceHelper.save(new DynamicObject[]{batchIntBill});
			throw new KDBizException(ResManager.loadKDString("有提交失败的记录，请重新提交，或者删除。",
					"DptRevenueBatchSubmitService_0", "tmc-cim-business", new Object[0]));
		}
	}
}
