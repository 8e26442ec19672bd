/*
 * Gates the selectscheme list operation to a single selected bill. When it succeeds, opens that
 * bill as cim_finapply in edit mode in a new main tab, with the custom parameter fromselect set to
 * true. beforeDoOperation cancels the operation when more than one distinct primary key is
 * selected, so afterDoOperation only opens a form after a successful single-row run.
 * filterContainerInit also blanks the default value of the org.name common filter.
 */
package kd.tmc.cim.formplugin.apply;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class FinApplyList extends AbstractTmcBillBaseList {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if("selectscheme".equals(operateKey)) {
			// Keys go into a set, so rows sharing one primary key count once; an empty selection
			// has size 0 and passes this check.
			Set<Object> selectedIds = (Set<Object>)args.getListSelectedData().stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toSet());
			if(selectedIds.size() > 1){
				this.getView().showErrorNotification(ResManager.loadKDString("不支持批量操作。","FinApplyList_0","tmc-cim-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Both the key and a successful result are required, so a cancelled or failed selectscheme
		// opens nothing.
		if (StringUtils.equals(operateKey, "selectscheme")
				&& args.getOperationResult().isSuccess()) {
			// getSelectedId is inherited; the check in beforeDoOperation is what ensures only one
			// bill was selected here.
			Long selectedId = getSelectedId();
			BillShowParameter parameter = new BillShowParameter();
			parameter.setStatus(OperationStatus.EDIT);
			parameter.setFormId("cim_finapply");
			parameter.setPkId(selectedId);
			parameter.setCustomParam("fromselect", "true");
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilter.getFieldName();
			if ("org.name".equals(fieldName)) {
				//设置FilterColumn属性。
				commonFilter.setDefaultValue("");
			}
		}
	}
}
