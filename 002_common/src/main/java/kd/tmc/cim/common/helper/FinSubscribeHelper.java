/*
 * Static helpers for financial subscription bills: they work out how many copies an application
 * bill has left, apply a bank's online response to a subscription bill, find the bank category
 * behind a settlement or receiving account, and fill form fields from a chosen product. Response
 * handling runs from dealResponseResult through setStatus, writeBackFinsubscribe and
 * writeBackFinApply. The amount written back from the bank is already on the subscription bill
 * when it is added to the source application's appended amount. Both bills are saved separately,
 * the subscription bill last, whether the response succeeded or not.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.finsubscribe.FinsubscribeDetail;

public class FinSubscribeHelper {

    /**
     * Only linked subscription bills that are audited, not in subscribe-failed service status and
     * redeemed by copies reduce the count. Example: an application of 100 copies with audited copy
     * subscriptions of 30 and 20 copies returns 50.
     */
    public static BigDecimal getApplyLastCopies(DynamicObject applyBill) {

        BigDecimal addCopies = BigDecimal.ZERO;
        // Subscription ids come from the BOTP link trace from this application bill down to its
        // cim_finsubscribe target bills.
        Long[] subscribeIds = TmcBotpHelper.getTargetBillIds("cim_finapply", applyBill.getPkValue(), "cim_finsubscribe");
        DynamicObjectCollection subscribeBills = QueryServiceHelper.query("cim_finsubscribe","buycopies,redeemway",new QFilter[]{
                new QFilter("id","in", subscribeIds),
                new QFilter("finservicestatus","!=", FinServiceStatusEnum.subscribe_fail.getValue()),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
        });
        if (EmptyUtil.isNoEmpty(subscribeBills)){
            // The query also returns amount-redeem bills, so they are dropped here; the reduce
            // starts at zero, so when every bill is filtered out the deduction is zero.
            addCopies = subscribeBills.stream().filter(r -> RedeemWayEnum.copies_redeem.getValue().equals(r.getString("redeemway")))
                    .map(x -> x.getBigDecimal("buycopies"))
                    .reduce(BigDecimal.ZERO,BigDecimal::add);
        }
        // Nothing clamps the result, so subscriptions larger than the application give a negative
        // value.
        return applyBill.getBigDecimal("buycopies").subtract(addCopies);

    }

    /***
     * 用于单处理线上交易返回的结果
     * @param details
     * @param finSubscribeBill
     * @return
     */
    public static EBResult dealResponseResult(List<FinsubscribeDetail> details, DynamicObject finSubscribeBill, boolean isUpdate){

        // Only the first detail is read, so the list must not be empty; when its sequence id does
        // not equal the bill's primary key, the returned result carries no status code and the
        // bill is saved unchanged.
        FinsubscribeDetail detail = details.get(0);
        EBResult ebResult = new EBResult();
        // 判断每条生效的时候 对应关系 注意这里的SequenceId 是否对应 推送给银行的交易编号
        if(detail.getDetailSeqID().equals(finSubscribeBill.getPkValue().toString())){
            // With isUpdate the detail's update status is used, otherwise its first bank status;
            // transferState maps either one to a BeBillStatusEnum.
            BeBillStatusEnum status= BeServiceHelper.transferState(isUpdate ? detail.getUpdateStatus() : detail.getEbStatus());
            if (BeBillStatusEnum.TS.getValue().equals(status.getValue())){
                // 状态、错误信息
                setStatus(finSubscribeBill, detail, status);
                // 反写金额、返回的期号、账号、附言等
                FinSubscribeHelper.writeBackFinsubscribe(detail,finSubscribeBill);
                // 反写 认购申请单 追加金额
                writeBackFinApply(finSubscribeBill);
                ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
            } else {
                ebResult.setStatusCode(EBResultStatusCode.ERROR);
                ebResult.setErrMsg(detail.getEbStatusMsg());
                // A failed status query only records the bank message and leaves bank and service
                // status as they were; a failed first response writes the full status, so the
                // service status becomes failed or in progress.
                if (isUpdate){
                    finSubscribeBill.set("returnmsg",detail.getEbStatusMsg());
                }else {
                    setStatus(finSubscribeBill, detail, status);
                }
            }
        }
        // Save runs on every path, including the sequence id mismatch.
        SaveServiceHelper.save(new DynamicObject[]{ finSubscribeBill });
        return ebResult;
    }

    // 设置当前银行状态
    private static void setStatus(DynamicObject finSubscribeBill, FinsubscribeDetail detail, BeBillStatusEnum status) {
        // Records the bank status, the bank message, the current user and time as last modifier,
        // and the service status derived from the bank status.
        finSubscribeBill.set("bebankstatus",status.getValue());
        finSubscribeBill.set("returnmsg", detail.getEbStatusMsg());
        finSubscribeBill.set("lastmodifier", RequestContext.get().getCurrUserId());
        finSubscribeBill.set("lastmodifytime", new Date());
        finSubscribeBill.set("finservicestatus",getFinServiceStatus(status));
    }

    /***
     * 反写 金融理财申请单 的追加金额及剩余金额
     * @param finSubcribe
     */
    public static void writeBackFinApply(DynamicObject finSubcribe) {
        // The source application is found by tracing the BOTP link upward from this subscription.
        DynamicObject sourceApply = TmcBotpHelper.getSourceBill("cim_finsubscribe", finSubcribe.getPkValue(), "cim_finapply");

        // Renewal subscriptions and subscriptions with no source application leave the application
        // untouched.
        if(EmptyUtil.isNoEmpty(sourceApply) && !finSubcribe.getBoolean("isrenewal")){

            BigDecimal amount = finSubcribe.getBigDecimal("amount");

            // 反写 追加金额
            BigDecimal oldAddAmount = sourceApply.getBigDecimal("addamount");
            // Example: application amount 1000, addamount 200, subscription amount 300 give
            // addamount 500 and lastamount 500.
            BigDecimal addAmount = oldAddAmount.add(amount);
            sourceApply.set("addamount", addAmount);

            BigDecimal lastAmount = sourceApply.getBigDecimal("amount").subtract(addAmount);
            sourceApply.set("lastamount",lastAmount);

            TmcDataServiceHelper.save(new DynamicObject[]{sourceApply});
        }

    }

    // 获取当前业务的状态，设置到业务实体时用
    private static String getFinServiceStatus(BeBillStatusEnum status) {
        // TS maps to subscribe done, TF to subscribe failed, and any other bank status to
        // subscribe in progress.
        String finServiceStatus="";
        switch (status){
            case TS:
                finServiceStatus=FinServiceStatusEnum.subscribe_done.getValue();
                break;
            case TF:
                finServiceStatus=FinServiceStatusEnum.subscribe_fail.getValue();
                break;
            default:
                finServiceStatus=FinServiceStatusEnum.subscribe_ing.getValue();
                break;
        }
        return finServiceStatus;
    }

    /***
     * 反写认购订单 实际的金额、期号、账号、附言等
     * @param finSubscribeBill
     */
    private static void writeBackFinsubscribe(FinsubscribeDetail detail, DynamicObject finSubscribeBill) {

        // The bank's returned amount replaces the bill amount only when present, parsed through
        // getBigDecima.
        if (EmptyUtil.isNoEmpty(detail.getBackAmount())){
            finSubscribeBill.set("amount", getBigDecima(detail.getBackAmount()));
        }
        // ---->银行返回的消息id
        finSubscribeBill.set("notifyid",detail.getEbSeqId());
        finSubscribeBill.set("reqnbr",detail.getBankFinancingSeqId());
        finSubscribeBill.set("securitiesaccno",detail.getSecuritiesAccNo());

        // The three reserved fields of the response are stored as contract number, sub-contract
        // number and trace number.
        finSubscribeBill.set("contractno",detail.getReserved1());
        finSubscribeBill.set("subcontractno",detail.getReserved2());
        finSubscribeBill.set("traceno",detail.getReserved3());

    }

    /***
     * 获取当前的单据 对应的银行类别
     * @param finSubscribeBill
     * @return
     */
    public static Long getBankCateId(DynamicObject finSubscribeBill,String entityName) {

        // Any entity name other than the two handled leaves the account null, so the method
        // returns 0.
        DynamicObject bankAcct = null;
        switch (entityName) {
            case "cim_finsubscribe":
                bankAcct = finSubscribeBill.getDynamicObject("settleaccount");
                break;
            case "cim_redeem":
                bankAcct = finSubscribeBill.getDynamicObject("recaccountf7");
                break;
        }
        long bankCateId = 0L;

        if (bankAcct == null){
            return bankCateId;
        }

        DynamicObject bank = bankAcct.getDynamicObject("bank");

        if(EmptyUtil.isNoEmpty(bank)){
            // 获取关联的银行类别 id
            bank = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), bank.getDynamicObjectType().getName(), "bank_cate");
            bankCateId = bank.getDynamicObject("bank_cate").getLong("id");
        }

        return bankCateId;
    }

    /***
     * 转换String为 BigDecimal，空值返回null
     * @param convert
     * @return
     */
    public static BigDecimal getBigDecima(String convert){
        // Parsing goes through double, so the scale follows the double's shortest form: "100.50"
        // gives 100.5. A non-numeric string throws NumberFormatException.
        if (EmptyUtil.isNoEmpty(convert)){
            double convertDouble = Double.parseDouble(convert);
            return BigDecimal.valueOf(convertDouble);
        }
        return null;
    }

    /***
     * 按金融机构的银行类别过滤产品
     * @param evt
     * @param finOrg 金融机构
     */
    public static void setProductFilter(BeforeF7SelectEvent evt,DynamicObject finOrg){
        if(EmptyUtil.isNoEmpty(finOrg)){
            // An institution without a bank category filters on id 0; the filter is added to the
            // F7 list's filters, so only products of that category can be chosen.
            long bankCateId = Optional.ofNullable(finOrg.getDynamicObject("bank_cate")).map(r -> r.getLong("id")).orElse(0L);
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("bankcate","=",bankCateId));
        }
    }

    /***
     * 选择产品后，自动携带 产品信息
     * @param model
     */
    public static void productChgEvt(IDataModel model){
        DynamicObject product = (DynamicObject) model.getValue("product");
        if(EmptyUtil.isEmpty(product)){
            return;
        }
        model.setValue("productno",product.getString("number"));
        model.setValue("productname",product.getString("name"));
        model.setValue("currency",product.getDynamicObject("currency"));
        model.setValue("revenuetype",product.getString("revenuetype"));

        // The product's expected revenue is read as text because it may hold a range;
        // dealPlanRevenue turns it into a number.
        String planRevenueStr = product.getString("planrevenue");

        model.setValue("planrevenue",dealPlanRevenue(planRevenueStr));
        model.setValue("floatplanrevenue",product.getBigDecimal("floatplanrevenue"));

        String buyway = product.getString("buyway");

        // Redeem way is copied only when the product's buy way is amount or copies redeem; any
        // other value keeps the form's current redeem way.
        if (StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(),buyway) || StringUtils.equals(RedeemWayEnum.copies_redeem.getValue(),buyway)) {
            model.setValue("redeemway", buyway);
        }

    }

    /**
     *  预期收益 从产品带出时的处理，有些银行传的是区间值 即使currency类型也无法接收给默认值ZERO
     *  @param planRevenueStr
     *  @return
     */
    public static BigDecimal dealPlanRevenue(String planRevenueStr) {
        // Example: "3.5-4.2" fails to parse, '-' is found at index 3, so 3.5 is returned. "-2"
        // parses as a negative number, and text with a leading dash that fails to parse returns
        // zero. Empty or other unparseable text also gives zero.
        if (EmptyUtil.isNoEmpty(planRevenueStr)) {
            try {
                return new BigDecimal(planRevenueStr.trim());
            } catch (Exception e) {
                if (planRevenueStr.indexOf('-') > 0) {
                    String planReveNumber = planRevenueStr.substring(0, planRevenueStr.indexOf('-'));
                    return new BigDecimal(planReveNumber.trim());
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /***
     * 清空估值分录，按购买日期和金额只填充一条
     */
    public static void fillValueEntry(DynamicObject finsubBill){
        DynamicObjectCollection entry = finsubBill.getDynamicObjectCollection("valuationentry");
        if (null == entry) {
            return;
        }

        entry.clear();

        // After clearing, the entry holds exactly one row: purchase date and bill amount.
        DynamicObject row = entry.addNew();
        row.set("e_valuationdate",finsubBill.getDate("purchasedate"));
        row.set("e_valuation",finsubBill.getBigDecimal("amount"));
    }

    /***
     * 保存或提交状态下，按赎回方式设置剩余份额或剩余金额
     */
    public static void setBackColumnVals(DynamicObject finsubBill){
        String billStatus=  finsubBill.getString("billstatus");
        // Audited or other statuses keep their surplus values untouched.
        if (BillStatusEnum.isSave(billStatus)||BillStatusEnum.isSubmit(billStatus)){
            // 根据赎回方式 反写可购买份额及金额
            String redeemWay = finsubBill.getString("redeemway");
            // Copies redeem keeps surplus copies and clears surplus amount; every other redeem
            // way, including an empty one, keeps surplus amount and clears surplus copies.
            if (RedeemWayEnum.isCopiesRedeem(redeemWay)) {
                finsubBill.set("surpluscopies",finsubBill.getBigDecimal("buycopies"));
                finsubBill.set("surplusamount",null);
            } else {
                finsubBill.set("surplusamount",finsubBill.getBigDecimal("amount"));
                finsubBill.set("surpluscopies",null);
            }
        }
    }
}
