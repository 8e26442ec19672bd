/*
 * A list plugin for deposit bills that narrows rows to the investment types a subclass returns and
 * filters by financial organization type. Before an operation it checks the selected bill, and
 * after a successful operation it refreshes the list or opens a follow-up form. beforeDoOperation
 * routes each operation key to a check that stops the operation through args.setCancel(true).
 * afterDoOperation acts only when the result is non-null and successful, and the link-to-apply
 * flow passes the apply id from the before phase to the after phase through the operate option
 * variable depositApplyId. For revenue, a modal navigation form opens first, and its close
 * callback then opens a new revenue batch bill with the returned data.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @Description : 存款处理主页面
 */
public abstract class AbstractDepositList extends AbstractTmcListPlugin {

	/**
	 * Option variable key written by validateLinkQueryApply before the operation and read back by
	 * openApplyBill after it succeeds, so the two must keep using the same key.
	 */
	private static final String DEPOSIT_APPLYID = "depositApplyId";

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Removes extra filter columns for the bill form bound to the billlistap control before
		// the default values are adjusted.
		DepositHelper.removeSpareFilter(args, ((BillList)this.getControl("billlistap")).getBillFormId());
		List<FilterColumn> filterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : filterColumns) {
			String fieldName = filterColumn.getFieldName();
			// Only the first common filter column on org.name is changed, and the loop stops
			// there, so the organization filter opens with an empty default.
			if (StringUtils.equals("org.name", fieldName)) {
				filterColumn.setDefaultValue("");
				break;
			}
		}
	}

	/**
	 * When the dataInclude custom parameter is absent or empty, rows are limited to investment
	 * varieties whose type is in chooseInvestType(); the organization-type filter is added only
	 * for bill forms whose id does not start with "ifm".
	 */
	public void setFilter(SetFilterEvent e) {
		String dataInclude = (String)this.getView().getFormShowParameter().getCustomParam("dataInclude");
		if(EmptyUtil.isEmpty(dataInclude)) {
			e.getQFilters().add(new QFilter("investvarieties.investtype", "in", chooseInvestType()));
		}
		BillList billList = this.getControl("billlistap");
		if(!billList.getBillFormId().startsWith("ifm")) {
			QFilter filter;
			// With the related-app setting on, the filter is built as finorg type "1" and audited,
			// or finorg type other than "1"; with it off, bills at a type "1" organization are
			// excluded altogether.
			if(DepositHelper.isCimRelateAppSet()) {
				 filter = new QFilter("finorginfo.finorgtype.type", "=", "1").and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
							.or(new QFilter("finorginfo.finorgtype.type", "!=", "1"));
			}else {
				 filter = new QFilter("finorginfo.finorgtype.type", "!=", "1");
			}
			e.getQFilters().add(filter);
		}
	}

	/**
	 * The investvarieties.name filter column offers only varieties whose investtype is in the
	 * subclass list; for any other field the returned list is empty, so no extra condition is
	 * added.
	 */
	protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
		List<QFilter> filters = new ArrayList<>(1);
		if (StringUtils.equals("investvarieties.name", fieldName)) {
			filters.add(new QFilter("investtype", "in", chooseInvestType()));
		}
		return filters;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Keys without a case pass through untouched; the handled ones either cancel through args
		// or, for redeposit, mark the option.
		switch (operateKey) {
			case "pushrelease" :
				dealPush2Release(args);
				break;
			case"redeposit":
				OperateOption option = operate.getOption();
				// Sets the OPERATE_BY_USER option variable to "true" so the redeposit operation
				// receives it along with the request.
				option.setVariableValue("OPERATE_BY_USER", "true");
				break;
			case "pushintorevenue":
				dealPush2Revenue(args);
				break;
			case "pushandsavepaybill":
				dealPush2PayBill(args);
				break;
			case "updaterevenueplan":
				validateUpdateRevenuePlan(args);
				break;
			case "linkqueryapply":
				validateLinkQueryApply(args);
				break;
			default :
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		// A null or failed result skips every follow-up below, including the refresh.
		if (EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()) {
			return;
		}
		String operateKey = args.getOperateKey();
		switch (operateKey) {
			case "commitbe" :
			case "recommitbe" :
			case "activedeposit" :
			case "enddeposit" :
				BillList billList = this.getControl("billlistap");
				billList.refreshData();
				break;
			case "redeposit" :
				BillList bill = this.getControl("billlistap");
				bill.refreshData();
				List<Long> selectedIdList = getSelectedIdList();
				// The redeposit bill form opens only when exactly one row was selected, using the
				// first successful pk id; for example, selecting three rows only refreshes the
				// list.
				if (EmptyUtil.isNoEmpty(selectedIdList)&&selectedIdList.size()==1) {
					showSingleRedepositBill(args.getOperationResult().getSuccessPkIds().get(0));	
				}
				break;
			case "updaterevenueplan" :
				// The selection was already checked in validateUpdateRevenuePlan, so the plan form
				// can read the first selected row.
				openRevenuePlanForm();
				break;
			case "pushintorevenue" :
				openIntBatchEdit();
				break;
			case "linkqueryapply":
				openApplyBill(args);
				break;
			default :
				break;
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillList billlistap = (BillList)this.getView().getControl("billlistap");
		// Cancelling the default hyperlink action stops the platform's own handling, so only the
		// source-deposit lookup runs.
		if(StringUtils.equals("srcdepositno",args.getFieldName())) {
			args.setCancel(true);
			doHyperLinkForSrcDepositNo(billlistap);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Reacts only to the navigation form opened by openIntBatchEdit; if that form closes
		// without return data, nothing opens.
		if (StringUtils.equals("close_bake_key_filter", actionId)) {
			if (null != evt.getReturnData()) {
				BillShowParameter parameter = new BillShowParameter();
				parameter.setStatus(OperationStatus.ADDNEW);
				String currentEntity = getDataEntityName();
				// The list entity prefix picks the batch form: a "cim_" list opens
				// cim_dptrevenuebatch, and any other list opens ifm_dptrevenuebatch.
				String batchEntity = currentEntity.startsWith("cim_") ? "cim_dptrevenuebatch" : "ifm_dptrevenuebatch";
				parameter.setFormId(batchEntity);
				// The navigation form's return data goes to the new batch bill unchanged as
				// navparam.
				parameter.setCustomParam("navparam", evt.getReturnData());
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(parameter);
			}
		}
	}

	/**点击源存款单号：按单号查到源存款单后以查看状态打开**/
	private void doHyperLinkForSrcDepositNo(BillList billlistap) {
		ListSelectedRow currentSelectedRowInfo = billlistap.getCurrentSelectedRowInfo();
		Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
		String formId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
		// The first query reads the clicked row's srcdepositno by its primary key, and the second
		// finds bills in the same form whose billno matches it; a missing row at either step shows
		// the same tip and stops.
		DynamicObject loadSingle = QueryServiceHelper.queryOne(formId, "srcdepositno",new QFilter[] {new QFilter("id","=",primaryKeyValue)});
		if (loadSingle == null) {
			this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查！",
					"DepositDealList_3", "tmc-cim-formplugin", new Object[0]));
			return ;
		}
		// The srcdepositno value is read from loadSingle once the clicked row is known to still
		// exist.
		List<Object> srcDepositBillIds = QueryServiceHelper.queryPrimaryKeys(formId, new QFilter[] {new QFilter("billno","=",loadSingle.getString("srcdepositno"))}, "",-1);
		if(EmptyUtil.isEmpty(srcDepositBillIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查！",
					"DepositDealList_3", "tmc-cim-formplugin", new Object[0]));
			return ;
		}
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setStatus(OperationStatus.VIEW);
		// If several bills share that billno, the first id returned by queryPrimaryKeys is the one
		// opened.
		parameter.setPkId(srcDepositBillIds.get(0));
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(parameter);
	}

	/**
	 * 选择投资类型供子类实现
	 * */
	public abstract String[] chooseInvestType();
	
	/**
	 * Opens the list's own bill form in add-new state on a new tab, passing the redeposit result
	 * id as the flage_redeposit custom parameter for that form to read.
	 */
	private void showSingleRedepositBill(Object data) {
		String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.ADDNEW);
		Map<String, Object> customParams = showParameter.getCustomParams();
		customParams.put("flage_redeposit", data);
		this.getView().showForm(showParameter);
	}
	
	/**
	 * 解活前校验：
	* 1.业务状态为已存款、部分解活，才能解活
	* 2.不能存在在途的续存单及未审核的存款申请单
	 * @param args 操作事件参数
	 */
	private void dealPush2Release(BeforeDoOperationEventArgs args) {
		// The checks run in order: selection, load, pending transaction, settle validation,
		// business status, existing redeposit bill, then unaudited subsist apply. The first check
		// that fails shows its tip and cancels, and the later checks do not run.
		Long billPkId = this.getSelectedId();
		if (EmptyUtil.isEmpty(billPkId)) {
			args.setCancel(true);
			return;
		}
		
		BillList billList = this.getControl("billlistap");
		String billFormId = billList.getBillFormId();
		DynamicObject depositBill = TmcDataServiceHelper.loadSingle(billPkId, billFormId,
				"id,billno,finorginfo,bizstatus");
		// An empty load returns here without setting cancel.
		if (EmptyUtil.isEmpty(depositBill))
			return;

		String pkValue = depositBill.getString("id");
		// 判断操作单据是否存在未处理完的分布式事务
		boolean txCheck = txCheck(pkValue);
		if (!txCheck) {
			args.setCancel(true);
			return;
		}

		String operateName = ((AbstractOperate)args.getSource()).getOperateName().getLocaleValue();
		// The operation's localized name is passed in so the helper can build its message; any
		// non-empty message blocks the release.
		String validateMsg = DepositHelper.validateSettleBill(depositBill, operateName);
		if (EmptyUtil.isNoEmpty(validateMsg)) {
			this.getView().showTipNotification(validateMsg);
			args.setCancel(true);
			return;
		}
		
		String bizStatus = depositBill.getString("bizstatus");
		// Only subscribe_done and subscribe_part pass; every other business status is rejected
		// with the tip.
		if (!StringUtils.equals(FinServiceStatusEnum.subscribe_done.getValue(), bizStatus)
				&& !StringUtils.equals(FinServiceStatusEnum.subscribe_part.getValue(), bizStatus)) {
			this.getView().showTipNotification(ResManager.loadKDString("只有存款业务中的“已存款”和“部分解活”才能进行解活。",
					"DepositDealList_2", "tmc-cim-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		// 当前单据是否存在续存单
		if (DepositHelper.isExistsRedepositBill(depositBill.getString("billno"))) {
			this.getView().showTipNotification(getTips());
			args.setCancel(true);
			return;
		}

		// Looks in cim_deposit_apply for an apply whose status is not audited, whose type is
		// SUBSIST and whose deposit is this bill; finding one blocks the release.
		QFilter applyQfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
		applyQfilter.and(new QFilter("applytype", "=", DepositApplyTypeEnum.SUBSIST.getValue()));
		applyQfilter.and(new QFilter("deposit", "=", depositBill.getPkValue()));
		boolean exists = QueryServiceHelper.exists("cim_deposit_apply", new QFilter[] {applyQfilter});
		if (exists) {
			this.getView().showTipNotification( CimFormResourceEnum.DepositDealList_10.loadKDString());
			args.setCancel(true);
			return;
		}
	}

	
	/**
	 * 推付款单：判断分布式事务
	 * @param args
	 */
	private void dealPush2PayBill(BeforeDoOperationEventArgs args) {
		Long billPkId = this.getSelectedId();
		if (EmptyUtil.isEmpty(billPkId)) {
			args.setCancel(true);
			return;
		}
		
		// The id is passed as a string because txCheck compares it with the string ids returned by
		// loadUnfinishedTx.
		boolean txCheck = txCheck(String.valueOf(billPkId));
		if (!txCheck) {
			args.setCancel(true);
		}
	}

	/**
	 * 推收益：判断是否存在未生效的分布式事务、业务状态为已存款或已部分解活或已解活未收益、并且不存在关联未完成的收益单、
	 * 如果交易渠道为网银直联，直联提交状态需要为交易成功，否则提示用户需要等待直联提交状态为交易成功后才能操作
	* @param args
	 */
	private void dealPush2Revenue(BeforeDoOperationEventArgs args) {
		// The same selection, load and transaction checks as for release come first; after them
		// this path checks revenue status, open revenue bills and the bank-link state.
		Long billPkId = this.getSelectedId();
		if (EmptyUtil.isEmpty(billPkId)) {
			args.setCancel(true);
			return;
		}
		
		BillList billList = this.getControl("billlistap");
		String billFormId = billList.getBillFormId();
		DynamicObject depositBill = TmcDataServiceHelper.loadSingle(billPkId, billFormId,
				"billno,finorginfo,bizstatus,tradechannel,bebankstatus");
		if (EmptyUtil.isEmpty(depositBill))
			return;
		
		String pkValue = depositBill.getString("id");
		// 判断操作单据是否存在未处理完的分布式事务
		boolean txCheck = txCheck(pkValue);
		if (!txCheck) {
			args.setCancel(true);
			return;
		}
		
		String bizStatus = depositBill.getString("bizstatus");
		// Accepts subscribe_norevenue in addition to the two statuses that release allows, so a
		// fully released bill still awaiting revenue can be pushed.
		if (!StringUtils.equals(FinServiceStatusEnum.subscribe_done.getValue(), bizStatus)
				&& !StringUtils.equals(FinServiceStatusEnum.subscribe_part.getValue(), bizStatus)
				&& !StringUtils.equals(FinServiceStatusEnum.subscribe_norevenue.getValue(), bizStatus)) {
			this.getView().showTipNotification(ResManager.loadKDString("只能对已存款或已部分解活或已解活未收益业务状态的定期（通知）存款单进行操作，请重新选择数据。",
					"DepositDealList_15", "tmc-cim-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		// Revenue bills are matched to this deposit by sourcebillid, using the selected id
		// directly.
		QFilter qFilter = new QFilter("sourcebillid", "=", billPkId);
		// 存在未审核的收益单时不能推送
		qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
		boolean exists = QueryServiceHelper.exists("cim_dptrevenue", new QFilter[] {qFilter});
		if (exists) {
			this.getView().showTipNotification(ResManager.loadKDString("该定期（通知）存款单存在暂存或已提交的收益单，请先删除或审核。",
					"DepositDealList_7", "tmc-cim-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		// 交易渠道是网银直联校验
		String tradeChannel = depositBill.getString("tradechannel");
		String bankStatus = depositBill.getString("bebankstatus");
		// bebankstatus matters only when the trade channel is ONLINE, where it must equal TS;
		// bills on other channels skip this check.
		if (StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel)
				&& !StringUtils.equals(BebankStatusEnum.TS.getValue(), bankStatus)) {
			this.getView().showTipNotification(ResManager.loadKDString("如果交易渠道为银企直联，直联提交状态需要为交易成功才能进行操作，请重新选择数据。",
					"DepositDealList_8", "tmc-cim-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
	}

	/**
	 * 更新收益计划：打开收益计划表单
	 */
	private void openRevenuePlanForm() {
		// Opens cim_dptrevenue_plan with the first selected row's pk, using bill status VIEW and
		// operation status EDIT on a new main tab.
		IListView listview = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = listview.getSelectedRows();
		BillShowParameter param = new BillShowParameter();
		param.setPkId(selectedRows.get(0).getPrimaryKeyValue());
		param.setFormId("cim_dptrevenue_plan");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setBillStatus(BillOperationStatus.VIEW);
		param.setStatus(OperationStatus.EDIT);
		this.getView().showForm(param);
	}
	
	/**
	 * “更新收益计划” 操作校验：必须选中单据
	 *
	 * @param args 操作事件参数
	 */
	private void validateUpdateRevenuePlan(BeforeDoOperationEventArgs args) {
		Long billPkId = this.getSelectedId();
		// Unlike the push checks, this one only requires a selection and shows no tip when it
		// cancels.
		if (EmptyUtil.isEmpty(billPkId)) {
			args.setCancel(true);
			return;
		}
	}

	// 打开存款收益导航表单
	protected void openIntBatchEdit() {
		// Opens a modal navigation form chosen by entity prefix, passing the selected id as
		// loanbill; its close is routed to closedCallBack through the close_bake_key_filter action
		// id.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setStatus(OperationStatus.ADDNEW);
		String entityName = getDataEntityName();
		String formId = entityName.startsWith("cim_") ? "cim_dptrevenue_navigate" : "ifm_dptrevenue_naviga";
		parameter.setFormId(formId);
		Long billPkId = getSelectedId();
		parameter.setCustomParam("loanbill", billPkId);

		parameter.setCloseCallBack(new CloseCallBack(this, "close_bake_key_filter"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	/**
	 * Protected so subclasses can replace the message shown when an in-progress redeposit bill
	 * blocks the release.
	 */
	protected String getTips() {
		return ResManager.loadKDString("该存款单存在在途的续存单，请将续存单删除后再操作。", "DepositDealList_4",
				"tmc-cim-formplugin", new Object[0]);
	}
	
	private boolean txCheck(String pkValue) {
		// Starts as true, and becomes false only when the unfinished-transaction list contains
		// this pk; a null or empty list lets the operation go on.
		boolean result = true;
		// 判断操作单据是否存在未处理完的分布式事务
		List<String> tx_lockedIds = TxCheckUtil.loadUnfinishedTx(Collections.singletonList(pkValue));
		if (EmptyUtil.isNoEmpty(tx_lockedIds) && tx_lockedIds.contains(pkValue)) {
			// 有未处理完的分布式事务时提示用户，禁止操作。
			this.getView().showTipNotification(ResManager.loadKDString("审核下推付款处理的分布式事务执行失败或正在执行中，请稍后重试。",
					"AbstractDepositList_0", "tmc-cim-formplugin", new Object[0]));
			result = false;
		}
		return result;
	}
	
	private void validateLinkQueryApply(BeforeDoOperationEventArgs args) {
		Long billPkId = this.getSelectedId();
		if (EmptyUtil.isEmpty(billPkId)) {
			args.setCancel(true);
			return;
		}
		// 在此将存款申请单id带给afterdo
		FormOperate formOperate = (FormOperate)args.getSource();
		OperateOption option = formOperate.getOption();
		DynamicObject depositBill = QueryServiceHelper.queryOne("cim_deposit", "apply,isredepositgenerate,srcdepositno", new QFilter[] {new QFilter("id", "=", billPkId)});
		
		// A bill not created by redeposit uses its own apply field; an empty apply id cancels with
		// the "no upstream apply" tip.
		if(!depositBill.getBoolean("isredepositgenerate")) {
			long applyId = depositBill.getLong("apply");
			if (EmptyUtil.isEmpty(applyId)) {
				args.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("没有上游申请单。",
						"AbstractDepositList_1", "tmc-cim-formplugin", new Object[0]));
				return;
			}
			option.setVariableValue(DEPOSIT_APPLYID, String.valueOf(applyId));
		}else {
			// A bill created by redeposit is traced back through srcdepositno, one bill per loop,
			// until a bill not created by redeposit is found. For example, if C came from B and B
			// came from A, the loop reads B, then A, and takes A's apply; a missing link cancels.
			boolean isLoop = false;
			do {
				QFilter qFilter = new QFilter("billno","=",depositBill.getString("srcdepositno"));
				 depositBill = QueryServiceHelper.queryOne("cim_deposit", "apply,isredepositgenerate,srcdepositno", new QFilter[] {qFilter});
				 if(EmptyUtil.isEmpty(depositBill)) {
					 this.getView().showTipNotification(ResManager.loadKDString("没有上游申请单。",
								"AbstractDepositList_1", "tmc-cim-formplugin", new Object[0]));
					 args.setCancel(true);
					 return;
				 }
				 if(!depositBill.getBoolean("isredepositgenerate")) {
					 long applyId = depositBill.getLong("apply");
					 // An empty apply id on the origin bill cancels the operation and shows the
					 // same tip as the other dead ends.
					 if (EmptyUtil.isEmpty(applyId)) {
						 	args.setCancel(true);
							this.getView().showTipNotification(ResManager.loadKDString("没有上游申请单。",
									"AbstractDepositList_1", "tmc-cim-formplugin", new Object[0]));
						}
					// Stores the apply id as a string for openApplyBill and ends the walk,
					// whatever the check above found.
					option.setVariableValue(DEPOSIT_APPLYID, String.valueOf(applyId));
					return;
				 }else {
					 isLoop = true;
				 }
			}while(isLoop);
			
		}
					
	}
	
	/**
	 * Reads back the string apply id stored by validateLinkQueryApply, parses it to a Long and
	 * opens that cim_deposit_apply bill in view mode on a new tab.
	 */
	protected void openApplyBill(AfterDoOperationEventArgs args) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setStatus(OperationStatus.VIEW);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId("cim_deposit_apply");
		FormOperate formOperate = (FormOperate)args.getSource();
		OperateOption option = formOperate.getOption();
		String applyIdStr = (String) option.getVariableValue(DEPOSIT_APPLYID);
		parameter.setPkId(Long.valueOf(applyIdStr));
		this.getView().showForm(parameter);
	}

}
