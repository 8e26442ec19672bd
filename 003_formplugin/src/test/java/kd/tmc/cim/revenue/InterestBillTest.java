/*
 * Tests pre-drawn interest of a deposit and the interest-bill batch of subscriptions, through
 * forms, list navigation, operations and the interest micro-service interfaces. The revenue data
 * is reloaded before each test. navigate runs the batch list's navigation and records its messages
 * in refused when "next" fails. openBatch opens a batch form with a navigation result the way the
 * platform hands it over. The interest figures asserted are principal × 3.65% × days / 365, with
 * the days counted from the begin date to the end date.
 */
package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataLoader;
import kd.bos.host.Kinds;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.tmc.cim.TestData;
import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcDepositIntService;
import kd.tmc.cim.mservice.api.CalcFinsubIntService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** Pre-drawn interest of a deposit and the interest-bill batch of subscriptions. */
public class InterestBillTest {

    @Before
    public void setUp() throws Exception {
        // Fresh data for each test, so bills saved in one test never block another.
        TestData.load("/revenue/data.json", "");
    }

    @Test
    public void preIntAccruesToItsEndDateAndRefusesAnEarlierOne() {
        DataLoader.load("{\"cim_depositpreint\": [{\"billno\": \"PRE1\", \"billstatus\": \"A\", \"sourcebillid\": 1100000000001,"
                + " \"loanbillno\": \"DEP1\", \"prestartdate\": \"2024-01-01\"}]}");
        HostFormView form = Forms.open("cim_depositpreint", "PRE1");
        // From 2024-01-01 to 2024-03-31 is 31 + 29 + 31 − 1 = 90 days, which fills the entry's
        // instdays.
        form.setValue("prestenddate", "2024-03-31");
        // 1,000,000 * 3.65% * 90 / 365
        assertEquals(0, new BigDecimal("9000").compareTo((BigDecimal) form.getModel().getValue("actpreinstamt")));
        assertEquals(90, form.getModel().getEntryEntity("entrys").get(0).getInt("instdays"));
        form.setValue("prestenddate", "2023-12-01");
        assertTrue(form.getMessages().toString().contains("预提结束日不能早于预提开始日。"));
        // The refused earlier end date is undone and 2024-03-31 is kept.
        assertEquals("2024-03-31", String.format("%tF", form.getModel().getValue("prestenddate")));
    }

    /** What the last refused navigation showed. */
    private static String refused;

    /**
     * List "new" opens the navigation; "next" computes each subscription's interest for the batch
     * (null when refused).
     */
    private static FormShowParameter navigate(boolean withCompany) {
        ListView list = Lists.open("cim_intbill_batch");
        list.invokeOperation("new");
        HostFormView nav = list.openShownForm(list.getShownForms().get(0));
        // Without company and currency the navigation finds nothing to accrue, and "next" is
        // refused.
        if (withCompany) {
            DynamicObject data = nav.getModel().getDataEntity();
            // Fills the multi-select fields with the first organisation and the first currency in
            // the store.
            TmcDataServiceHelper.generateMultiPropValue(data, "company", new DynamicObject[]{Store.loadAll("bos_org").get(0)});
            TmcDataServiceHelper.generateMultiPropValue(data, "currency", new DynamicObject[]{Store.loadAll("bd_currency").get(0)});
        }
        nav.setValue("endintdate", "2024-03-31");
        OperationResult next = nav.invokeOperation("next");
        if (!next.isSuccess()) {
            refused = nav.getMessages().toString();
            return null;
        }
        // Index 0 is the navigation itself, so the batch that "next" shows is at index 1.
        return list.getShownForms().get(1);
    }

    /** Opens the batch bill with the navigation result as the platform hands it over: as JSON. */
    private static HostFormView openBatch(Object calcIntResult) {
        JSONObject navparam = new JSONObject();
        navparam.put("endintdate", "2024-03-31");
        navparam.put("calcIntResult", calcIntResult);
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId("cim_intbill_batch");
        parameter.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        // The result travels inside navparam together with the end date, as the batch form
        // expects.
        parameter.setCustomParam("navparam", navparam);
        return Forms.open(parameter, null);
    }

    @Test
    public void navigationFillsTheBatchAndItsDetail() {
        // The refusal leaves null and stores its message in refused.
        assertEquals(null, navigate(false));
        assertTrue(refused.contains("没有可预提的数据。"));
        Object calcIntResult = ((Map<?, ?>) navigate(true).getCustomParams().get("navparam")).get("calcIntResult");
        HostFormView batch = openBatch(calcIntResult);
        DynamicObjectCollection rows = batch.getModel().getEntryEntity("entry");
        assertEquals(1, rows.size());
        assertEquals("FS1", rows.get(0).getString("finbillno"));
        // 100,000 * 3.65% * 90 / 365
        assertEquals(0, new BigDecimal("900").compareTo(rows.get(0).getBigDecimal("interestamt")));
        assertEquals("FS1", batch.getModel().getValue("loannum"));
        assertEquals(1, batch.getModel().getEntryEntity("intentry").size());
        // The interest cell's link opens the calculation detail card for that row.
        batch.hyperLinkClick("entry", "interestamt", 0);
        assertEquals("cim_revcaldetailcard", batch.getShownForms().get(0).getFormId());
        assertTrue(batch.invokeOperation("save").isSuccess());

        // saved on its form, the batch is an interest batch: a second navigation refuses FS1, pending in it
        assertEquals(null, navigate(true));
        assertTrue(refused, refused.contains("存在FS1正在处理的预提操作"));
        OperationResult second = openBatch(calcIntResult).invokeOperation("save");
        assertFalse(second.isSuccess());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(second).contains("申购单【FS1】存在在途的理财收益批量预提单"));
    }

    /**
     * The batch the list shows after its navigation opens with the navigation's result (handed over
     * as JSON); its add-rows navigation opens with the batch's end date, handed over as text.
     */
    @Test
    public void listNavigationOpensTheBatch() {
        HostFormView batch = Forms.open(navigate(true), null);
        assertEquals("FS1", batch.getModel().getEntryEntity("entry").get(0).getString("finbillno"));
        batch.invokeOperation("addentryloans");
        // The add-rows navigation is the last form the batch showed.
        HostFormView addRows = Forms.open(batch.getShownForms().get(batch.getShownForms().size() - 1), batch);
        // The end date arrives as text and is read back as the date 2024-03-31.
        assertEquals(Kinds.toDate("2024-03-31"), addRows.getModel().getValue("endintdate"));
    }

    @Test
    public void interestMicroServicesAnswerThroughTheirInterfaces() {
        // Both services are found through ServiceLoader and called only through their interfaces.
        CalcDepositIntService deposits = ServiceLoader.load(CalcDepositIntService.class).findFirst().orElseThrow();
        CalcFinsubIntService finsubs = ServiceLoader.load(CalcFinsubIntService.class).findFirst().orElseThrow();
        // 1,000,000 at 3.65% on 365 days for 90 days; 100,000 likewise for 182 days
        assertEquals(0, new BigDecimal("9000").compareTo(deposits.calcDepositInt(1100000000001L,
                Kinds.toDate("2024-01-01"), Kinds.toDate("2024-03-31")).getAmount()));
        // 2024-01-01 to 2024-07-01 is 182 days, and 3650 × 182 / 365 = 1820.
        assertEquals(0, new BigDecimal("1820").compareTo(finsubs.batchCalcFinsubInt(List.of(1100000000201L),
                Kinds.toDate("2024-01-01"), Kinds.toDate("2024-07-01")).get(1100000000201L).getAmount()));
    }

    /** Two batch requests for one deposit give the interest to the later request's end date. */
    @Test
    public void batchDepositInterestKeepsTheLaterOfTwoRequests() {
        CalcBillIntReq first = new CalcBillIntReq();
        first.setBillId(1100000000001L);
        first.setBeginDate(Kinds.toDate("2024-01-01"));
        first.setEndDate(Kinds.toDate("2024-02-29"));
        CalcBillIntReq later = new CalcBillIntReq();
        later.setBillId(1100000000001L);
        later.setBeginDate(Kinds.toDate("2024-01-01"));
        later.setEndDate(Kinds.toDate("2024-03-31"));
        BatchCalcBillIntReq batch = new BatchCalcBillIntReq();
        batch.setRequests(List.of(first, later));
        // 1,000,000 * 3.65% * 90 / 365
        assertEquals(0, new BigDecimal("9000").compareTo(ServiceLoader.load(CalcDepositIntService.class).findFirst()
                .orElseThrow().batchCalcDepositInt(batch).get(1100000000001L).getAmount()));
    }

    /** The accrual navigation offers the open deposits and returns the chosen one's interest to the end date. */
    @Test
    public void accrualNavigationReturnsTheChosenDepositsInterest() {
        HostFormView nav = Forms.open("cim_depositpre_navigate", null);
        nav.setValue("endintdate", "2024-03-31");
        nav.click("finbillno");
        ListView deposits = Lists.open(nav.getShownForms().get(0), nav);
        // Only one deposit is offered, DEP1, and returning the selection fills finbillno on the
        // navigation.
        assertEquals(1, deposits.getRows().size());
        deposits.select("DEP1");
        deposits.returnSelection();
        assertEquals("DEP1", nav.getModel().getValue("finbillno"));
        assertTrue(nav.invokeOperation("next").isSuccess());
        // The navigation returns calcIntResult as a JSON string that holds one entry per deposit.
        Map<?, ?> result = JSONObject.parseObject((String) ((Map<?, ?>) nav.getReturnData()).get("calcIntResult"));
        // 1,000,000 * 3.65% * 90 / 365
        assertEquals(0, new BigDecimal("9000").compareTo(((JSONObject) result.values().iterator().next()).getBigDecimal("amount")));
    }

    @Test
    public void unauditAndUnwriteoffAreRefusedWhileLaterBillsExist() {
        // IR1 is red-written-off and IR2 is a later accrual of FS1 created after it. IR3 is a
        // write-off. IB1 is audited and IB2 is saved, both batches for FS1.
        DataLoader.load("{\"cim_intbill_revenue\": ["
                + "{\"billno\": \"IR1\", \"finbillno\": \"FS1\", \"operatype\": \"interestrev\", \"datasource\": \"interestrev\","
                + " \"writeoffstatus\": \"red_writeoff\", \"createtime\": \"2024-04-01 10:00:00\"},"
                + "{\"billno\": \"IR2\", \"finbillno\": \"FS1\", \"operatype\": \"interestrev\", \"datasource\": \"interestrev\","
                + " \"createtime\": \"2024-05-01 10:00:00\"},"
                + "{\"billno\": \"IR3\", \"finbillno\": \"FS1\", \"operatype\": \"writeoffrev\", \"writeoffpreintbillid\": 1}],"
                + " \"cim_intbill_batch\": [{\"billno\": \"IB1\", \"billstatus\": \"C\", \"entry\": [{\"finbillid\": 1100000000201,"
                + " \"finbillno\": \"FS1\", \"intbillid\": 0}]}, {\"billno\": \"IB2\", \"billstatus\": \"A\","
                + " \"entry\": [{\"finbillid\": 1100000000201, \"finbillno\": \"FS1\"}]}]}");
        // IR1's id exists only after loading, so IB1's entry is pointed at it here and saved.
        DynamicObject ib1 = Store.query("cim_intbill_batch", new kd.bos.orm.query.QFilter("billno", "=", "IB1")).get(0);
        ib1.getDynamicObjectCollection("entry").get(0).set("intbillid", DataLoader.idOf("cim_intbill_revenue", "IR1"));
        Store.save(ib1);
        String unaudit = TmcOperateServiceHelper.decodeErrorMsg(TmcOperateServiceHelper.execOperateWithoutThrow("unaudit",
                "cim_intbill_batch", new Object[]{ib1.getPkValue()}, OperateOption.create()));
        // The unaudit of IB1 reports both reasons, the batch in transit and the written-off IR1,
        // in one result.
        assertTrue(unaudit, unaudit.contains("存在在途的批量预提，不允许反审核。"));
        assertTrue(unaudit, unaudit.contains("预提记账处理单【IR1】已经红字冲销"));
        String unwriteoff = TmcOperateServiceHelper.decodeErrorMsg(TmcOperateServiceHelper.execOperateWithoutThrow(
                "unwriteoff", "cim_intbill_revenue", new Object[]{DataLoader.idOf("cim_intbill_revenue", "IR3")},
                OperateOption.create()));
        // IR2 is a later accrual for FS1, so reversing the write-off IR3 is refused.
        assertTrue(unwriteoff, unwriteoff.contains("已存在后续预提单不能反冲销。"));
    }
}
