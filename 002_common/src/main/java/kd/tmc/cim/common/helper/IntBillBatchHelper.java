/*
 * Helpers for interest revenue bills: open one bill in view status or a list filtered by ids, load
 * interest detail saved as JSON into the intentry grid, and read whether automatic red write-off
 * is turned on. loanIntDetailInfo turns the JSON into an IntBillInfo, sorts its details by begin
 * date and skips details with an empty principal. Each remaining detail becomes one map keyed by
 * intentry field names. batchFillEntity writes the maps into the model, and the view is refreshed
 * so the grid shows them.
 */
package kd.tmc.cim.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

public class IntBillBatchHelper {


    public static void showIntRevBillForm(Object pkid, IFormView formView){

        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setPkId(pkid);
        parameter.setFormId("cim_intbill_revenue");
        // The bill opens in a new main tab.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.setStatus(OperationStatus.VIEW);
        formView.showForm(parameter);
    }

    public static void showIntRevBillListForm(List<Long> collectId, IFormView formView){

        QFilter qFilter = new QFilter("id", "in", collectId);

        // Opens the cim_intbill_revenue list, limited to the given ids.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("cim_intbill_revenue", true, 0, false);

        parameter.getListFilterParameter().getQFilters().add(qFilter);

        // Passes the clearExpireDate flag to the list as a custom parameter.
        parameter.getCustomParams().put("clearExpireDate","true");
        formView.showForm(parameter);
    }

    public static void loanIntDetailInfo(DynamicObject entry, AbstractFormPlugin formPlugin, IDataModel dataModel) {
        // The entry must have a currency, since it is read before the empty-detail check.
        Object currency = entry .getDynamicObject("currency").getPkValue();
        // Holds the staged interest detail as JSON.
        String callIntStr = entry.getString("intdetail_tag");// 暂存计息明细
        if (EmptyUtil.isEmpty(callIntStr)) {
            return;
        }
        IntBillInfo intBillInfo = SerializationUtils.fromJsonString(callIntStr, IntBillInfo.class);
        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        // Sorts the deserialized list in place so the rows follow begin date order.
        details.sort(Comparator.comparing(IntBillDetailInfo::getBeginDate));
        List<Map<String, Object>> dataMap = new ArrayList<>(details.size());
        for (IntBillDetailInfo intDetail : details) {
            if (EmptyUtil.isEmpty(intDetail.getPrinciple())) {
                continue;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("intstartdate", intDetail.getBeginDate());
            data.put("intenddate", intDetail.getEndDate());
            data.put("intentrydays", intDetail.getDays());
            data.put("intfinamount", intDetail.getPrinciple());
            data.put("planrevenuerate", intDetail.getRate());
            // Every row takes the entry's currency primary key rather than a value from the
            // detail.
            data.put("intcurrency", currency);
            data.put("convertdays", intDetail.getBasisDay());
            data.put("erevenueamount", intDetail.getAmount());
            dataMap.add(data);
        }
        // 更新模型数据
        TmcViewInputHelper.batchFillEntity("intentry", (AbstractFormDataModel) dataModel, dataMap);
        formPlugin.getView().updateView("intentry");
    }

    public static boolean isAutoWriteRed(DynamicObject bill){
        String param = TmcParameterHelper.getAppStringParameter(TmcAppEnum.CIM.getId(), bill.getLong("org_id"), "autoredwriteoff");
        // Only the exact lowercase string "true" turns write-off on; the parameter is read for the
        // bill's organization.
        return EmptyUtil.isNoEmpty(param) && StringUtils.equals(param,"true");
    }

}
