/*
 * Manages the transfer section of large-certificate deposit bills; entity ids checked include
 * cim_deposit_apply, cim_release and cim_deposit. The form events afterBindData, propertyChanged,
 * beforeFieldPostBack, click and closedCallBack call a shared set of helpers. These helpers show
 * or hide the accepttransfer switch, mark fields as required, rename captions, limit date pickers,
 * and recompute the transfer term and revenue. The accepttransfer flag in the model gates most of
 * the helpers. Entity ids that contain "release" take their start dates and deposit data from the
 * finbillno reference instead of from the bill's own fields.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 大额存单编辑插件：处理转让/受让相关字段
 */
public class HugeDepositEdit  extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 转让相关字段
     */
    private static List<String> transferCols = Arrays.asList("accepttransfer", "transferertype", "transferer", "transferdate", "transferterm", "transferamount", "transferrevenue");
    /**
     * Used two ways: as the applytype value compared in click, and as a substring of the entity
     * id, so any entity id containing it (such as cim_release) takes the finbillno branch in the
     * date and revenue helpers.
     */
    private static final String CONST_RELEASE_STR= "release";

    /**
     * Registering this plugin as the F7 listener routes the picker opening of these fields to
     * beforeF7Select. The click listener on the transferer text field sends clicks to click(),
     * which opens the picker. The deposit and transferer controls are null-checked because not
     * every form that uses this plugin has them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit investVarieties = this.getControl("investvarieties");
        investVarieties.addBeforeF7SelectListener(this);
        BasedataEdit finOrg = this.getControl("finorginfo");
        finOrg.addBeforeF7SelectListener(this);
        BasedataEdit deposit = this.getControl("deposit");
        if(EmptyUtil.isNoEmpty(deposit)){
            deposit.addBeforeF7SelectListener(this);
        }

        TextEdit transferer = this.getControl("transferer");
        if (EmptyUtil.isNoEmpty(transferer)) {
            transferer.addClickListener(this);
        }
    }

    /**
     * Each filter helper adds its condition only when accepttransfer is checked; otherwise the
     * picker opens unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String field = evt.getProperty().getName();
        switch (field) {
            case "finorginfo":
                setFinOrgInfoFilter(evt);
                break;
            case "investvarieties":
                /**
                 * 投资品种过滤投资类型是大额存单的数据
                 */
                setInvestVarietiesFilter(evt);
                break;
            case "deposit":
                setDepositF7Filter(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Restores the derived UI state after data loads. setTransferDateRange gets true so that a
     * transferdate already saved on the bill is not cleared on open.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setTransferSwitchVisible();
        setTransferInfoMustInput();
        setTransferPeopleMustInput();
        setTransferDateRange(true);
        setTransferColumnName();
        setRedeemDateRange();
    }

    /**
     * Cancelling the postback leaves the model untouched, so updateView is needed to put the old
     * value back in the control.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        switch (key){
            case "transferer":
                String typePropDisplayName = getTypeDisplayName("transferertype");
                // Typing into transferer is allowed only for type "other"; for any other type the
                // value must come from the list picker opened in click, which also fills
                // transfererid.
                if(!"other".equals(this.getModel().getValue("transferertype"))){
                    e.setCancel(true);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s非其他类型，不能直接输入，请通过点击选择。", "HugeDepositEdit_15", "tmc-cim-formplugin"), typePropDisplayName));
                    // 刷新控件，还原界面上的值
                    this.getView().updateView(key);
                }
                break;
            case "accepttransfer":
                // On cim_release the switch cannot be toggled until finbillno is chosen, because
                // the revenue and redeem-date helpers read their dates from that deposit.
                if("cim_release".equals(this.getView().getEntityId()) && EmptyUtil.isEmpty(this.getModel().getValue("finbillno"))){
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先进行“存款选单”。", "HugeDepositEdit_16", "tmc-cim-formplugin"));
                    // 刷新控件，还原界面上的值
                    this.getView().updateView(key);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        switch (field) {
            case "applytype":
                // 申请类型改变添加转让开关显示控制 以及修改转让控件的caption字段
                setTransferSwitchVisible();
                // 设置修改转让信息（受让人、转让人）caption字段
                setTransferColumnName();
                break;
            // The deposit and investvarieties pickers filter on accepttransfer, so values chosen
            // under the old flag are cleared to keep them consistent with the new filter.
            case "accepttransfer":
                setTransferInfoMustInput();
                setTransferPeopleMustInput();
                setTransferColumnName();
                // 清空存量存款信息
                clearDepositF7();
                clearInvestvarieties();
                break;
            // Any change to the interest period clears transferdate (isInit false) and resets its
            // allowed range, so an old date cannot fall outside the new period.
            case  "intdate":
            case "term":
            case "expiredate":
                // 受让日期的时间范围修改设置
                setTransferDateRange(false);

                break;
            case "estimatedate":
                // Uses a plain setValue rather than the no-event helpers used elsewhere, so the
                // transferdate case below can then recompute the term and revenue.
                getModel().setValue("transferdate", this.getModel().getValue("estimatedate"));
                break;
            case "transferertype":
                // 类型切换时清空转让人及其id
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "transferer", null);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "transfererid", null);
                setTransferPeopleMustInput();
                break;
            // Term is computed first, then revenue; both read transferdate together with the
            // interest start date from getIntStartDate.
            case "transferdate":
                calTransferTerm();
                calTransferRevenue();
                break;
            case "amount":
            case "interestrate":
            case "basis":
                calTransferRevenue();
                break;
            case "deposit":
                setEstimateRedeemDateRange();
                break;
            case "finbillno":
                setRedeemDateRange();
                break;
            case "investvarieties":
                setTransferSwitchVisible();
                break;
            default:
                break;
        }
    }

    /**
     * The transferertype value also serves as the form id of the list that is opened. For example,
     * choosing the BOSORG value opens that list filtered by the orgFuncId custom parameter.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String field = control.getKey();
        switch (field) {
            case "transferer":
                String transferType = (String) this.getModel().getValue("transferertype");
                if (EmptyUtil.isEmpty(transferType)) {
                    // With no type chosen, the message depends on the bill: cim_release and
                    // release applications ask for the transferee type, others ask for the
                    // transferor type.
                    switch (this.getView().getEntityId()) {
                        case "cim_release":
                            this.getView().showTipNotification(ResManager.loadKDString("请先选择受让人类型。", "DepositApplyEdit_9", "tmc-cim-formplugin"));
                        return;
                        case "cim_deposit_apply":
                            // On an application, release means the bill holder is transferring
                            // out, so the counterparty is a transferee; deposit and all other
                            // types refer to a transferor.
                            if(CONST_RELEASE_STR.equals(this.getModel().getValue("applytype"))){
                                this.getView().showTipNotification(ResManager.loadKDString("请先选择受让人类型。", "DepositApplyEdit_9", "tmc-cim-formplugin"));
                                return;
                            }else if("deposit".equals(this.getModel().getValue("applytype"))){
                                this.getView().showTipNotification(ResManager.loadKDString("请先选择转让人类型。", "DepositApplyEdit_10", "tmc-cim-formplugin"));
                                return;
                            }
                            else {
                                this.getView().showTipNotification(ResManager.loadKDString("请先选择转让人类型。", "DepositApplyEdit_10", "tmc-cim-formplugin"));
                                return;
                            }
                        case "cim_deposit":
                            this.getView().showTipNotification(ResManager.loadKDString("请先选择转让人类型。", "DepositApplyEdit_10", "tmc-cim-formplugin"));
                            return;
                        default:
                            break;
                    }
                }
                if ("other".equals(transferType)){
                    // 若为"其他"时，转让人应手动输入
                    return;
                }
                // Opened as single selection, so closedCallBack only needs the first returned row.
                ListShowParameter parameter = ShowFormHelper.createShowListForm(transferType, false, 0, true);
                // 若转让人类型为企业机构，则按组织职能过滤
                if (OppUnitTypeEnum.BOSORG.getValue().equals(transferType)) {
                    parameter.setCustomParam("orgFuncId", "08");
                }
                // The action id "transferer" is the key closedCallBack switches on to know which
                // picker returned.
                CloseCallBack closeCallBack = new CloseCallBack(this, "transferer");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Return data is empty when the picker is closed without a choice; the isNoEmpty check
        // below then leaves transferer and transfererid unchanged.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        switch (actionId){
            case "transferer":
                if(EmptyUtil.isNoEmpty(returnData)){
                    // The displayed name and the primary key are written together, which keeps
                    // transferer and transfererid paired.
                    this.getModel().setValue("transferer", returnData.get(0).getName());
                    // 将转让人的id存入字段
                    this.getModel().setValue("transfererid", returnData.get(0).getPrimaryKeyValue());
                }
                break;
            default:
                break;
        }
    }

    private void setFinOrgInfoFilter(BeforeF7SelectEvent evt){

        /**
         * 单据标识是否受让
         */
        boolean isAcceptTransfer = (boolean)this.getModel().getValue("accepttransfer");
        if(isAcceptTransfer){
            // The condition is appended to the picker's existing filter list in place, so the
            // list's default filters still apply.
            ListShowParameter listFormShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listFormShowParameter.getListFilterParameter().getQFilters();
            // 排除结算中心类型的金融机构
            List<Object> scFinOrgTypeIds = DepositHelper.getScFinOrgTypeIds();
            qFilters.add(new QFilter("finorgtype", "not in", scFinOrgTypeIds));
        }

    }

    /**
     * 设置转让开关是否可见：
     * 非结算中心单据，且投资品种为大额存单（或未填）时可见；
     * 存款申请还要求申请类型为deposit或release
     */
    private void setTransferSwitchVisible() {
        /**
         * 询价单不处理
         */
        if("cim_deposit_apply".equals(this.getView().getFormShowParameter().getFormId()) &&
                (boolean)this.getModel().getValue("inquiry")){
            // Inquiry applications keep whatever visibility the switch already has.
            return;
        }
        boolean isSc =DepositHelper.isSettleCenterBill(this.getModel().getDataEntity());
        // With no investvarieties chosen this yields "", and isHuge below treats that as true.
        String investType = Optional.ofNullable((DynamicObject) this.getModel().getValue("investvarieties")).map( r -> r.getString("investtype")).orElse("");
        boolean isHuge =EmptyUtil.isEmpty(investType)||InvestTypeEnum.huge.getValue().equals(investType); // 未填投资品种时按大额存单处理
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("cim_deposit_apply".equals(formId)){
            String applyType =Optional.ofNullable((String)this.getModel().getValue("applytype")).orElse("");
            // Example: applytype release on a non-settlement-centre bill with a large-certificate
            // variety gives true && true && true, so the switch is shown; any other applytype
            // hides it.
            boolean isDeposit = DepositApplyTypeEnum.DEPOSIT.getValue().equals(applyType) || DepositApplyTypeEnum.RELEASE.getValue().equals(applyType);
            this.getView().setVisible(!isSc && isDeposit && isHuge, "accepttransfer");
            // 申请类型为release且勾选转让开关时，预计日期必填
            boolean isMustInput = DepositApplyTypeEnum.RELEASE.getValue().equals(applyType) && (boolean)this.getModel().getValue("accepttransfer");
            // The same rule is applied again in clearDepositF7, so toggling accepttransfer updates
            // it too.
            TmcViewInputHelper.registerMustInput(getView(), isMustInput,"estimatedate");
        }else{
            // Forms other than applications ignore applytype and only check the settlement-centre
            // flag and the variety type.
            this.getView().setVisible(!isSc && isHuge, "accepttransfer");
        }

    }

    /**
     * 设置受(转)让相关必录
     */
    private void setTransferInfoMustInput() {
        // Passing the flag directly means unchecking accepttransfer also removes the required
        // marks.
        boolean acceptTrans = (boolean)this.getModel().getValue("accepttransfer");
        TmcViewInputHelper.registerMustInput(getView(), acceptTrans,
                "transferertype","transferdate","transferrevenue");
    }

    /** 设置受让人必录
     * 如果acceptTrans(受让）为true，且转(受让)人类型为bos_org,则为必录
     * @return void
     */
    private void setTransferPeopleMustInput() {
        // 受让人类型为bos_org，且受让标识为true
        boolean acceptTrans = (boolean)this.getModel().getValue("accepttransfer");
        String transferType = (String)this.getModel().getValue("transferertype");
        // Example: accepttransfer true with type "other" gives false, so a typed-in transferer is
        // optional; with bos_org it is required.
        boolean isMust = acceptTrans && "bos_org".equals(transferType);
        TmcViewInputHelper.registerMustInput(getView(), isMust,"transferer");
    }

    /** 设置受让日期的时间范围
     * 按起息日和到期日限定可选日期
     * @param isInit
     * @return void
     */
    private void setTransferDateRange(boolean isInit) {
        // Release bills limit redeemdate through setRedeemDateRange instead, using the chosen
        // deposit's dates.
        if(this.getView().getEntityId().contains(CONST_RELEASE_STR)){
            return;
        }
        if(!isInit){
            // Only called with false from propertyChanged; clearing makes the user pick again
            // inside the new range.
            getModel().setValue("transferdate", null);
        }
        DateEdit dateControl = this.getControl("transferdate");
        Date startDate = (Date) getModel().getValue("intdate");
        Date expireDate = (Date) getModel().getValue("expiredate");
        // If either date is missing, the previous min and max on the control stay in place.
        if(EmptyUtil.isAnyoneEmpty(dateControl, startDate, expireDate)){
            return;
        }
        // 最小日期取起息日的后一天，最大日期按到期日计算
        dateControl.setMinDate(DateUtils.getNextDay(startDate, 1));
        dateControl.setMaxDate(DateUtils.getLastDay(expireDate, 1));
    }

    /**
     * Writes the holding term without firing a property change, so transferterm does not trigger
     * further handlers.
     */
    private void calTransferTerm() {
        Date expireDate = (Date) getModel().getValue("transferdate");
        Date intDate = getIntStartDate();
        if(EmptyUtil.isAnyoneEmpty(intDate, expireDate)){
            return;
        }
        // The term comes from TermHelper.callTermLargeEqualZore, taken from the interest start
        // date to the transfer date.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(),
                "transferterm", TermHelper.callTermLargeEqualZore(intDate, expireDate));
    }

    /**
     * 投资品种过滤投资类型是大额存单的数据
     * @param e
     */
    private void setInvestVarietiesFilter(BeforeF7SelectEvent e) {
        boolean acceptTransfer = (boolean)this.getModel().getValue("accepttransfer");
        // Without the flag the investment-variety picker shows every variety.
        if(acceptTransfer){
            ListShowParameter listFormShowParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilters = listFormShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("investtype", "=",InvestTypeEnum.huge.getValue()));
        }
    }

    /**
     * 计算转让收益金额：按存款单的计息规则，从起息日计算到转让日期
     */
    private void calTransferRevenue() {
        /**
         * 没勾选转让，不计算
         */
        boolean isAccpt = (boolean)this.getModel().getValue("accepttransfer");
        // Unchecked bills keep whatever transferrevenue they already hold.
        if(!isAccpt){
            return;
        }

        /**
         * 存款申请中申请类型为release时不计算
         */
        if(this.getView().getEntityId().equals("cim_deposit_apply") && DepositApplyTypeEnum.RELEASE.getValue().equals(this.getModel().getValue("applytype"))){
            return;
        }

        Date startDate = getIntStartDate();
        Date endDate = (Date) this.getModel().getValue("transferdate");
        // Nothing is computed until both dates exist; for release bills the start date is missing
        // until finbillno is chosen.
        if(EmptyUtil.isAnyoneEmpty(startDate, endDate)){
            return;
        }
        DynamicObject deposit;
        // Release bills reload the referenced cim_deposit record by its primary key, and interest
        // is calculated from that record's fields.
        if(this.getView().getEntityId().contains(CONST_RELEASE_STR)){
            deposit = (DynamicObject) this.getModel().getValue("finbillno");
            if (EmptyUtil.isNoEmpty(deposit)) {
                deposit = TmcDataServiceHelper.loadSingle(deposit.getPkValue(), "cim_deposit");
            }
        }else{
            // Other bills compute interest from their own data entity, so amount, interestrate and
            // basis changes take effect here.
            deposit = (DynamicObject) this.getModel().getDataEntity();
        }
        if(deposit == null){
            return;
        }
        // A floating-rate deposit without a reference rate cannot be priced, so the revenue is
        // left as it is.
        if(InterestTypeEnum.isFloat(deposit.getString("interesttype")) && EmptyUtil.isEmpty(deposit.getDynamicObject("referencerate"))){
            return;
        }

        // Interest is computed from startDate to endDate using the deposit's own interest
        // settings; a null result leaves the field unchanged.
        IntBillInfo intBillInfo = DepositHelper.calcDepositBillInt(deposit, startDate, endDate);
        if (EmptyUtil.isNoEmpty(intBillInfo)) {
            getModel().setValue("transferrevenue", intBillInfo.getAmount());
        }
    }

    /**
     * 受(转)让信息内的文本字段名称随着申请类型的变化而变化
     */
    private void setTransferColumnName() {
        // Only applications with applytype release or deposit are relabelled; other forms and
        // types keep their designed captions.
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("cim_deposit_apply".equals(formId)){
            String applyType =(String)this.getModel().getValue("applytype");

            if(DepositApplyTypeEnum.RELEASE.getValue().equals(applyType) ||
                    DepositApplyTypeEnum.DEPOSIT.getValue().equals(applyType)) {
                // Example: release picks the transferee labels, so the switch reads 转让 and the
                // party field reads 受让人; deposit picks the transferor labels.
                Map<String, String> keyMap = DepositApplyTypeEnum.RELEASE.getValue().equals(applyType)
                        ? getTransfereeMap() : getTransfererMap();
                // Both caption maps have an entry for all seven keys in transferCols, so each
                // lookup finds a caption.
                for (String key : transferCols) {
                    FieldEdit control = this.getControl(key);
                    control.setCaption(new LocaleString(keyMap.get(key)));
                }
                Map<String, Object> flexMap = DepositApplyTypeEnum.RELEASE.getValue().equals(applyType)
                        ? getTranseeflexMap() : getTranserflexMap();
                // Renames the transferinfo panel to match the captions chosen above.
                this.getView().updateControlMetadata("transferinfo", flexMap);
            }

        }
    }

    /**
     * Limits the existing-deposit picker to deposits whose investment variety is an enabled
     * large-certificate variety, looked up first as a list of primary keys.
     */
    private void setDepositF7Filter(BeforeF7SelectEvent e) {
        boolean acceptTransfer = (boolean)this.getModel().getValue("accepttransfer");
        if(acceptTransfer){
            /**
             * 获取投资类型为大额存单、已启用的投资品种
             */
            QFilter invFilter = new QFilter("investtype", "=",InvestTypeEnum.huge.getValue());
            invFilter = invFilter.and(new QFilter("enable", "=","1"));
            // The key list is queried again on each picker open, so newly enabled varieties show
            // up without reopening the bill.
            List<Object> invarIds = QueryServiceHelper.queryPrimaryKeys("cim_investvarieties", new QFilter[]{invFilter}, "", -1);
            ListShowParameter listFormShowParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilters = listFormShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("investvarieties", "in",invarIds));
        }
    }

    /**
     * 存款申请修改是否受让，清空存量存款 预计受让日期设置是否必填字段
     */
    private void clearDepositF7(){
        // Only applications clear the stored deposit, and only for release, where the chosen
        // deposit depends on the accepttransfer filter.
        if("cim_deposit_apply".equals(this.getView().getEntityId())){
            String applyType = (String) this.getModel().getValue("applytype");
            if (DepositApplyTypeEnum.RELEASE.getValue().equals(applyType)){
                this.getModel().setValue("deposit",null);
            }
            // 申请类型为release且勾选转让开关时，预计日期必填
            boolean isMustInput = DepositApplyTypeEnum.RELEASE.getValue().equals(applyType) && (boolean)this.getModel().getValue("accepttransfer");
            TmcViewInputHelper.registerMustInput(getView(), isMustInput,"estimatedate");
        }

    }

    /**
     * 存款申请修改是否受让，清空投资品种
     */
    private void clearInvestvarieties(){
        // Applications always clear the variety on a flag change, because its picker filter
        // depends on accepttransfer.
        if("cim_deposit_apply".equals(this.getView().getEntityId())){
            this.getModel().setValue("investvarieties",null);
        }

    }

    /**
     * Runs when the deposit field changes and limits estimatedate to the period between the
     * model's intdate and expiredate.
     */
    private void setEstimateRedeemDateRange() {
        /**
         * 没有勾选受让标识不处理
         */

        if(!(boolean)this.getModel().getValue("accepttransfer")){
            return;
        }

        // If the form has no estimatedate control, the empty check below returns early.
        DateEdit dateControl = (DateEdit) this.getControl("estimatedate");
        /**
         * 起息日期
         */
        Date startDate = (Date) this.getModel().getValue("intdate");
        // 到期日期
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        if(EmptyUtil.isAnyoneEmpty(dateControl, startDate, expireDate)){
            return;
        }
        // 最小日期取起息日的后一天，最大日期按到期日计算
        dateControl.setMinDate(DateUtils.getNextDay(startDate, 1));
        dateControl.setMaxDate(DateUtils.getLastDay(expireDate, 1));

    }

    private void setRedeemDateRange(){
        /**
         * 没有勾选受让标识不处理
         */
        if(!(boolean)this.getModel().getValue("accepttransfer")){
            return;
        }
        // Only release bills have a redeemdate range; it is built from the chosen deposit, not
        // from this bill's fields.
        if(!this.getView().getEntityId().contains(CONST_RELEASE_STR)){
            return;
        }
        DateEdit dateControl = (DateEdit) this.getControl("redeemdate");
        // Runs after data binds and whenever finbillno changes, so the range follows the selected
        // deposit.
        DynamicObject deposit = (DynamicObject) this.getModel().getValue("finbillno");
        if (EmptyUtil.isEmpty(deposit)) {
            return;
        }
        // Dates are read from the reference object itself, without reloading the full deposit
        // record as calTransferRevenue does.
        Date startDate = deposit.getDate("intdate");
        Date expireDate = deposit.getDate("expiredate");
        if(EmptyUtil.isAnyoneEmpty(dateControl, startDate, expireDate)){
            return;
        }
        // 最小日期取起息日的后一天，最大日期按到期日计算
        dateControl.setMinDate(DateUtils.getNextDay(startDate, 1));
        dateControl.setMaxDate(DateUtils.getLastDay(expireDate, 1));
    }
    /**
     * 转让日期区间的起始日期
     * 转让单取所选存款单的起息日，其他单据取本单起息日
     */
    private Date getIntStartDate() {
        // Returns null on a release bill with no finbillno chosen; callers treat that as a reason
        // to skip.
        Date intDate;
        if(this.getView().getEntityId().contains(CONST_RELEASE_STR)){
            intDate = (Date) Optional.ofNullable((DynamicObject)this.getModel().getValue("finbillno")).map(r ->r.getDate("intdate")).orElse(null);
        }else{
            intDate = (Date) this.getModel().getValue("intdate");
        }
        return intDate;
    }

    /**
     * 获取转让人相关字段标题
     * @return
     */
    private Map<String,String > getTransfererMap(){
        // The capacity of 8 fits the seven captions without resizing; keys match transferCols.
        Map<String,String> transfererMap = new HashMap<>(8);
        transfererMap.put("accepttransfer", ResManager.loadKDString("受让", "HugeDepositEdit_8", "tmc-cim-formplugin"));
        // "转让人类型"
        transfererMap.put("transferertype",ResManager.loadKDString("转让人类型", "HugeDepositEdit_9", "tmc-cim-formplugin"));
        // 转让人
        transfererMap.put("transferer", ResManager.loadKDString("转让人", "HugeDepositEdit_10", "tmc-cim-formplugin"));
        // "转让日期"
        transfererMap.put("transferdate", ResManager.loadKDString("转让日期", "HugeDepositEdit_4", "tmc-cim-formplugin"));
        // 转让人持有期限（ymd）
        transfererMap.put("transferterm", ResManager.loadKDString("转让人持有期限（ymd）","HugeDepositEdit_11", "tmc-cim-formplugin"));
        // 转让金额
        transfererMap.put("transferamount",ResManager.loadKDString("转让金额", "HugeDepositEdit_6", "tmc-cim-formplugin"));
        // 转让人收益金额
        transfererMap.put("transferrevenue",ResManager.loadKDString("转让人收益金额", "HugeDepositEdit_12", "tmc-cim-formplugin"));
        return transfererMap;
    }
    /**
     * 获取受让人相关字段标题
     * @return
     */
    private Map<String,String > getTransfereeMap(){
        // Same keys as the transferor map with transferee wording; the date and amount captions
        // are the same in both.
        Map<String,String> transfereeMap = new HashMap<>(8);
        transfereeMap.put("accepttransfer", ResManager.loadKDString("转让", "HugeDepositEdit_1", "tmc-cim-formplugin"));
        // "受让人类型"
        transfereeMap.put("transferertype", ResManager.loadKDString("受让人类型", "HugeDepositEdit_2", "tmc-cim-formplugin"));
        // 受让人
        transfereeMap.put("transferer", ResManager.loadKDString("受让人", "HugeDepositEdit_3", "tmc-cim-formplugin"));
        // "转让日期"
        transfereeMap.put("transferdate", ResManager.loadKDString("转让日期", "HugeDepositEdit_4", "tmc-cim-formplugin"));
        // 持有期限（ymd）
        transfereeMap.put("transferterm", ResManager.loadKDString("持有期限（ymd）", "HugeDepositEdit_5", "tmc-cim-formplugin"));
        // 转让金额
        transfereeMap.put("transferamount", ResManager.loadKDString("转让金额", "HugeDepositEdit_6", "tmc-cim-formplugin"));
        // 收益金额
        transfereeMap.put("transferrevenue", ResManager.loadKDString("收益金额", "HugeDepositEdit_7", "tmc-cim-formplugin"));
        return transfereeMap;
    }

    private Map<String,Object > getTranserflexMap(){
        // getLocaleString returns a LocaleString, which is the value form that
        // updateControlMetadata receives for the panel text.
        Map<String,Object> transerflexMap = new HashMap<>(8);
        // 设置受让信息Text属性
        transerflexMap.put("text", ResManager.getLocaleString("受让信息", "HugeDepositEdit_13", "tmc-cim-formplugin"));
        return transerflexMap;
    }
    private Map<String,Object > getTranseeflexMap(){
        Map<String,Object> transeeflexMap = new HashMap<>(8);
        // 设置转让信息Text属性
        transeeflexMap.put("text",ResManager.getLocaleString("转让信息", "HugeDepositEdit_14", "tmc-cim-formplugin"));
        return transeeflexMap;
    }
    /**
     * 获取下拉字段对应的DisplayName属性
     * @param typePropName
     * @return java.lang.String
     **/
    private String getTypeDisplayName(String typePropName) {
        // Casts to ComboEdit, so typePropName must name a combo field; the property's display name
        // fills the tip shown in beforeFieldPostBack.
        ComboEdit control = this.getControl(typePropName);
        LocaleString typeDisplayName = control.getProperty().getDisplayName();
        String typePropDisplayName = typeDisplayName.toString();
        return typePropDisplayName;
    }
}
