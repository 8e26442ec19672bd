/*
 * Lists deposit revenue plans limited to the organizations the user may access, and opens the
 * deposit behind a selected row. setFilter keeps the parent's filters and adds an organization
 * condition. afterDoOperation handles the "check_loan" operation: getBillFormId loads the selected
 * deposit to pick which bill form fits it, and that bill is shown read-only in a new main tab.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.formplugin.deposit.AbstractDepositList;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DptRevenuePlanList extends AbstractDepositList {
    @Override
    public String[] chooseInvestType() {
        return new String[]{InvestTypeEnum.fixed.getValue(), InvestTypeEnum.structure.getValue(),
                InvestTypeEnum.huge.getValue(), InvestTypeEnum.notice.getValue()};
    }

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String formId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        // The organization set depends on both the app id and the bill form id of the bills shown
        // by this list.
        Set<Long> authedOrgIds = DepositHelper.getRevPlanAuthedOrgIds(this.getView().getFormShowParameter().getAppId(), formId);
        e.getQFilters().add(new QFilter("org.id", "in", authedOrgIds));
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        switch(operateKey) {
            case "check_loan":
                BillShowParameter param = new BillShowParameter();
                Long selectedId = this.getSelectedId();
                // With no selected id, no form is opened.
                if (EmptyUtil.isNoEmpty(selectedId)) {
                    param.setPkId(selectedId);
                    param.setFormId(this.getBillFormId(selectedId));
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Both bill status and operation status are set to VIEW, so the bill opens for
                    // viewing only.
                    param.setBillStatus(BillOperationStatus.VIEW);
                    param.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(param);
                }
                break;
            default:
                break;
        }
    }

    private String getBillFormId(Long selectedId) {
        String formId = "";
        // Only the two fields needed for the choice are loaded from cim_deposit.
        DynamicObject depositBill = TmcDataServiceHelper.loadSingle("cim_deposit", "investvarieties,finorginfo", new QFilter[]{new QFilter("id", "=", selectedId)});
        boolean isSettCenter = DepositHelper.isSettleCenterBill(depositBill);
        // A missing investment variety leaves investType as an empty string.
        String investType = (String)Optional.ofNullable(depositBill.getDynamicObject("investvarieties")).map((r) -> {
            return r.getString("investtype");
        }).orElse("");
        // There are four outcomes. A settle-center notice deposit gives ifm_notice_deposit and any
        // other settle-center deposit gives ifm_deposit. Otherwise a notice type gives
        // cim_noticedeposit and anything else gives cim_deposit.
        if (isSettCenter) {
            if (InvestTypeEnum.isNotice(investType)) {
                formId = "ifm_notice_deposit";
            } else {
                formId = "ifm_deposit";
            }
        } else if (InvestTypeEnum.isNotice(investType)) {
            formId = "cim_noticedeposit";
        } else {
            formId = "cim_deposit";
        }

        return formId;
    }
}
