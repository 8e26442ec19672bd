/*
 * Fills in a redemption or revenue bill header from the bill picked in finbillno, and lets the
 * user pick the receiving account from a bank-account list. When finbillno changes, checkRedeem
 * blocks the choice if that bill still has unfinished redemption bills; otherwise a fixed set of
 * fields is copied over and the redemption count is worked out. The recaccount button opens the
 * account list, and closedCallBack writes the choice back. During that write-back, closedCallBack
 * sets the "finclick" page-cache flag so the recaccount change handler keeps recaccountf7. Any
 * other edit of recaccount clears recaccountf7.
 */
package kd.tmc.cim.formplugin.finbase;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RedeemRevenueBaseEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both listeners must be registered here: without them beforeF7Select never narrows the
        // finbillno list, and click never opens the account list.
        BasedataEdit finBillNo = this.getControl("finbillno");
        finBillNo.addBeforeF7SelectListener(this);
        TextEdit finAccount = this.getControl("recaccount");
        finAccount.addButtonClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "finbillno":
                FinBillNoChgEvt();
                break;
            case "recaccount":
                isClearFinAccountF7();
                break;
            default:
                break;
        }
    }

    /**
     * 赎回申购单变更,根据申购单带出赎回收益单头信息
     */
    private void FinBillNoChgEvt() {

        DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
        if (EmptyUtil.isNoEmpty(finBillNoF7)) {
            if (!checkRedeem(finBillNoF7)) {
                // Clearing the field fires propertyChanged again, but the empty value makes
                // FinBillNoChgEvt do nothing on that second pass.
                this.getModel().setValue("finbillno", null);
                return;
            }
            // 清空billhead_lk分录
            this.getModel().deleteEntryData("billhead_lk");
            // 将申购单中指定的字段复制到当前单据头，name写入productname
            DataEntityPropertyCollection propertys = finBillNoF7.getDataEntityType().getProperties();
            DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
            // A source property is copied only if its name is in copyPropertys and the current
            // bill has a property of the same name. "name" is the exception: it is always written
            // to productname, even though the bill has no "name" field.
            for (IDataEntityProperty prop : propertys) {
                if (copyPropertys().contains(prop.getName())) {
                    if (props.containsKey(prop.getName()) || "name".equals(prop.getName())) {
                        if ("name".equals(prop.getName())) {
                            this.getModel().setValue("productname", finBillNoF7.get(prop.getName()));
                        } else {
                            this.getModel().setValue(prop.getName(), finBillNoF7.get(prop.getName()));
                        }
                    }
                }
            }
            // 赎回次数：取该申购单下最近一张赎回单的次数加一
            QFilter qFilter = new QFilter("finbillno", QCP.equals, finBillNoF7.getPkValue());
            // When an existing bill is edited, its own record is left out of the lookup, so it
            // does not count itself as the previous redemption.
            if (OperationStatus.EDIT.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
                qFilter.and("id", QCP.not_equals, this.getModel().getValue("id"));
            }
            // Only the newest redemption bill for this finbillno is fetched (ordered by createtime
            // descending, one row), so only its count matters.
            DynamicObjectCollection lastBill = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "count",
                    qFilter.toArray(), "createtime desc", 1);

            // The count starts at 1 when no earlier redemption exists. If the latest one has count
            // 3, this bill gets 4.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "count", 1);
            if (EmptyUtil.isNoEmpty(lastBill)) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "count", lastBill.get(0).getInt("count") + 1);
            }
        }
    }

    /**
     * Returns false and shows a tip if any redemption bill for this finbillno matches either
     * branch of the OR below: not audited, or audited online with a bebankstatus outside TF and
     * TS.
     */
    private boolean checkRedeem(DynamicObject finBillNoF7) {
        QFilter idFilter = new QFilter("finbillno", QCP.equals, finBillNoF7.getPkValue());
        QFilter auditFilter = idFilter.and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue()));// 未审核的赎回单
        QFilter beBankFilter = new QFilter("finbillno", QCP.equals, finBillNoF7.getPkValue()).and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())
                .and("tradechannel", QCP.equals, TradeChannelEnum.ONLINE.getValue())
                .and("bebankstatus", QCP.not_in, new String[]{BebankStatusEnum.TF.getValue(), BebankStatusEnum.TS.getValue()});// 已审核但银企交易尚未结束的线上赎回单
        QFilter qFilter = auditFilter.or(beBankFilter);
        boolean existsRed = TmcDataServiceHelper.exists(CimEntityEnum.cim_redeem.getValue(), qFilter.toArray());
        if (existsRed) {
            this.getView().showTipNotification(ResManager.loadKDString("该申购单下存在流程中的赎回单记录未处理，不允许进行赎回收益操作。",
                    "RedeemRevenueBaseEdit_0", "tmc-cim-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 收款账号不是通过F7选择变更时，清空recaccountf7字段
     */
    private void isClearFinAccountF7() {
        // No flag means recaccount was typed in by hand, so the account id in recaccountf7 no
        // longer matches and is cleared. With the flag present, only the flag is dropped.
        if (!this.getPageCache().getAll().containsKey("finclick")) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "recaccountf7", null);
        } else {
            this.getPageCache().remove("finclick");
        }
    }

    /**
     * Names of the properties FinBillNoChgEvt copies from the selected finbillno bill. It is
     * protected, so a subclass can return a different list.
     */
    protected List copyPropertys() {
        return Arrays.asList("currency", "name", "productno", "finorginfo", "finaccount", "redeemway",
                "redeempattern", "revenuetype", "bonusway", "revenueproject", "finaccountf7", "investvarieties",
                "basis", "securitiesaccno");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String property = evt.getProperty().getName();
        switch (property) {
            case "finbillno":
                // Adds filters to the finbillno selection list so it shows only audited bills of
                // the current org.
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParam = showParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParam.getQFilters();
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Without an org there is nothing to filter by, so the list is cancelled and org
                // is marked as a required input.
                if (EmptyUtil.isEmpty(org)) {
                    evt.setCancel(true);
                    TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), true, "org");
                    break;
                }
                Long orgId = org.getLong("id");
                qFilters.add(new QFilter("org", QCP.equals, orgId));
                qFilters.add(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only the recaccount control reacts here. It reaches this method because registerListener
        // added a button click listener to it.
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            if ("recaccount".equals(key)) {
                showF7AccountBank(key);
            }
        }
    }

    /**
     * 显示F7 账户银企
     */
    private void showF7AccountBank(String key) {
        // The callback action id is the control key "recaccount", which is the value
        // closedCallBack checks for.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_accountbanks", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter statusFilter = new QFilter("acctstatus", QCP.equals, BankAcctStatusEnum.NORMAL.getValue());
        // With no org chosen, the list is not opened and the org field is flagged as required.
        if (EmptyUtil.isEmpty(org)) {
            TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), true, "org");
            return;
        }
        // The list shows accounts of the bill's org with normal status. For online redemption
        // bills it also requires issetbankinterface to be "1".
        QFilter acctFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));// 当前单据组织下的银行账户
        QFilter qFilter = statusFilter.and(acctFilter);
        if (this.isOnline()) {
            qFilter.and("issetbankinterface", QCP.equals, "1");
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (StringUtils.equals("recaccount", e.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                // Only the first selected row is used. recaccount gets its number and recaccountf7
                // gets its primary key.
                ListSelectedRow selectedRow = rows.get(0);
                String number = selectedRow.getNumber();
                // Setting recaccount fires propertyChanged. The flag is put in the cache first
                // and removed afterwards, so it never outlives this selection.
                this.getPageCache().put("finclick", "true");// 表示用户手动点击的F7
                this.getModel().setValue(e.getActionId(), number);
                this.getPageCache().remove("finclick");
                // recaccountf7 is set only after the recaccount change has been handled, so
                // isClearFinAccountF7 can never wipe the newly chosen id.
                this.getModel().setValue("recaccountf7", selectedRow.getPrimaryKeyValue());
            }
        }
    }

    /**
     * 判断当前赎回单是否为线上交易
     */
    private boolean isOnline() {
        // Only the cim_redeem form can be online. Every other form returns false, so its account
        // list is never narrowed by bank interface.
        String formId = ((BillView) this.getView()).getFormId();
        if ("cim_redeem".equals(formId)) {
            String tradeChannel = (String) this.getModel().getValue("tradechannel");
            return TradeChannelEnum.ONLINE.getValue().equals(tradeChannel);
        }
        return false;
    }
}
