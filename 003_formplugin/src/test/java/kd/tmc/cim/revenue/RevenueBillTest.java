/*
 * Covers the deposit revenue bill end to end on the fixtures in /revenue/data.json: pushing it
 * from deposit DEP1, running its operations through the operation service, editing it in its form
 * and refusing list actions. pushedRevenue finds the pushed bill through the link store. Most
 * checks read the deposit back to see what an operation changed in its total amount, last revenue
 * date or revenue plan. Several tests change a stored bill or deposit directly with Store.save,
 * putting it in a state that the operations must then refuse.
 */
package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.host.ops.LinkStore;
import kd.bos.mvc.list.ListView;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** The revenue bill: pushed from a deposit, its operations, its form and its list. */
public class RevenueBillTest {
    /**
     * Fixed ids of deposit DEP1 and revenue bill REV-S1 in the loaded fixtures.
     */
    private static final long DEP1 = 1100000000001L;
    private static final long REV_S1 = 1100000000101L;

    @Before
    public void setUp() throws Exception {
        TestData.load("/revenue/data.json", "");
    }

    private static OperationResult op(String key, String entity, Object id) {
        // Never throws; failures come back in the result, which the tests read with
        // decodeErrorMsg.
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, entity, new Object[]{id}, OperateOption.create());
    }

    private static DynamicObject pushedRevenue() {
        // Takes the first bill linked to DEP1, which is only a definite choice while one exists;
        // where there are two, the test filters by id instead.
        Long id = LinkStore.findTargets("cim_deposit", DEP1, "cim_dptrevenue").get("cim_dptrevenue").iterator().next();
        return Store.load("cim_dptrevenue", id);
    }

    @Test
    public void depositPushGivesRevenueBillWithAccruedInterest() {
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("push2revenue", "cim_deposit",
                new Object[]{DEP1, 1100000000002L}, OperateOption.create());
        // The second deposit is refused for its business status, while DEP1 in the same call still
        // gets its bill.
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(result).contains("只能对已存款、已部分解活或已解活未收益业务状态"));
        DynamicObject revenue = pushedRevenue();
        // A pushed bill is saved, not submitted, and copies the deposit number, source id and
        // interest start date.
        assertEquals("A", revenue.getString("billstatus"));
        assertEquals("DEP1", revenue.getString("loanbillno"));
        assertEquals("revenue", revenue.getString("revenuesort"));
        assertEquals(DEP1, revenue.getLong("sourcebillid"));
        assertEquals(Store.load("cim_deposit", DEP1).getDate("intdate"), revenue.getDate("prestartdate"));
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : revenue.getDynamicObjectCollection("entrys")) {
            sum = sum.add(row.getBigDecimal("instamt"));
        }
        // the first row runs at the deposit rate up to expiry: 1,000,000 * 3.65% * 366 / 365
        assertEquals(0, new BigDecimal("36600").compareTo(revenue.getDynamicObjectCollection("entrys").get(0).getBigDecimal("instamt")));
        // The header's amount is the sum of the rows' amounts.
        assertEquals(0, sum.compareTo(revenue.getBigDecimal("actpreinstamt")));
        assertTrue(revenue.getBigDecimal("realrate").signum() > 0);
        // a second push is refused while this one is open
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(op("push2revenue", "cim_deposit", DEP1))
                .contains("该存款单存在暂存或已提交的收益单"));
    }

    @Test
    public void submitAuditUnauditDeleteKeepDepositTotals() {
        op("push2revenue", "cim_deposit", DEP1);
        Object id = pushedRevenue().getPkValue();
        BigDecimal amount = pushedRevenue().getBigDecimal("actpreinstamt");
        assertTrue(op("submit", "cim_dptrevenue", id).isSuccess());
        assertTrue(op("audit", "cim_dptrevenue", id).isSuccess());
        assertEquals("yetconfirm", Store.load("cim_dptrevenue", id).getString("confirmstatus"));
        // Auditing adds the bill's amount to the deposit's total; with nothing else counted, the
        // two are equal.
        assertEquals(0, amount.compareTo(Store.load("cim_deposit", DEP1).getBigDecimal("totalamount")));
        assertTrue(op("unaudit", "cim_dptrevenue", id).isSuccess());
        assertEquals("registrying", Store.load("cim_dptrevenue", id).getString("confirmstatus"));
        // Unaudit takes the amount back out, leaving the total at zero.
        assertEquals(0, Store.load("cim_deposit", DEP1).getBigDecimal("totalamount").signum());
        assertTrue(op("delete", "cim_dptrevenue", id).isSuccess());
        // Delete also drops the bill's link from the deposit.
        assertTrue(LinkStore.findTargets("cim_deposit", DEP1, "cim_dptrevenue").isEmpty());
    }

    @Test
    public void theAuditedBillCountsInTheDepositsPlanUntilUnaudited() {
        op("push2revenue", "cim_deposit", DEP1);
        DynamicObject first = pushedRevenue();
        HostFormView form = Forms.open("cim_dptrevenue", first.getString("billno"));
        // The revenue date is moved in the form so the audit has a date to write into the deposit.
        form.setValue("bizdate", "2024-06-20");
        assertTrue(form.invokeOperation("save").isSuccess());
        assertTrue(op("submit", "cim_dptrevenue", first.getPkValue()).isSuccess());
        assertTrue(op("audit", "cim_dptrevenue", first.getPkValue()).isSuccess());
        assertEquals("2024-06-20", DateUtils.formatString(Store.load("cim_deposit", DEP1).getDate("lastrevenuedate"), "yyyy-MM-dd"));
        op("push2revenue", "cim_deposit", DEP1);
        Long second = LinkStore.findTargets("cim_deposit", DEP1, "cim_dptrevenue").get("cim_dptrevenue").stream()
                .filter(id -> !id.equals(first.getPkValue())).findFirst().get();
        // The next push starts the day after the last audited revenue date, 2024-06-20.
        assertEquals("2024-06-21", DateUtils.formatString(Store.load("cim_dptrevenue", second).getDate("prestartdate"), "yyyy-MM-dd"));
        assertTrue(op("delete", "cim_dptrevenue", second).isSuccess());
        assertTrue(op("unaudit", "cim_dptrevenue", first.getPkValue()).isSuccess());
        // REV-S1, audited up to 2024-03-31, is the last revenue again
        assertEquals("2024-03-31", DateUtils.formatString(Store.load("cim_deposit", DEP1).getDate("lastrevenuedate"), "yyyy-MM-dd"));
    }

    /** A pushed bill is dated today, as a new one is, so once audited its row in the deposit's plan has a date. */
    @Test
    public void pushedBillIsDatedSoItsPlanRowIsToo() {
        op("push2revenue", "cim_deposit", DEP1);
        Object id = pushedRevenue().getPkValue();
        op("submit", "cim_dptrevenue", id);
        op("audit", "cim_dptrevenue", id);
        // Auditing writes the bill into the deposit's revenue plan entries.
        DynamicObjectCollection plan = Store.load("cim_deposit", DEP1).getDynamicObjectCollection("revenue_entry");
        assertFalse(plan.isEmpty());
        for (DynamicObject row : plan) {
            assertTrue(row.getDate("revenuedate") != null);
        }
        // The bill's date is the day of the push, read through the same date helper.
        assertEquals(DateUtils.getCurrentDate(), Store.load("cim_dptrevenue", id).getDate("bizdate"));
    }

    @Test
    public void changedLastRevenueDateAndIfmSourceAreRefused() {
        op("push2revenue", "cim_deposit", DEP1);
        DynamicObject revenue = pushedRevenue();
        DynamicObject deposit = Store.load("cim_deposit", DEP1);
        // The deposit's last revenue date no longer matches what it was when the bill was pushed,
        // so submit is refused.
        deposit.set("lastrevenuedate", revenue.getDate("prestartdate"));
        Store.save(deposit);
        OperationResult submit = op("submit", "cim_dptrevenue", revenue.getPkValue());
        assertFalse(submit.isSuccess());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(submit).contains("存款单的上次收益日期已变更"));

        // Marking the bill as sourced from ifm makes delete refuse it as a settlement-centre bill.
        revenue.set("datasource", "ifm");
        Store.save(revenue);
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(op("delete", "cim_dptrevenue", revenue.getPkValue()))
                .contains("该存款收益处理单的存款机构为结算中心，删除失败"));
    }

    @Test
    public void cancelConfirmTakesRevenueBackAndRedeemRevenueIsNotAuditedOrWithdrawnHere() {
        // Confirming REV-S1 adds its 9000 to the deposit's total and makes one receipt bill.
        assertTrue(op("confirm", "cim_dptrevenue", REV_S1).isSuccess());
        assertEquals(0, new BigDecimal("9000").compareTo(Store.load("cim_deposit", DEP1).getBigDecimal("totalamount")));
        assertEquals(1, Store.loadAll("cas_recbill").size());
        assertTrue(op("cancelconfirm", "cim_dptrevenue", REV_S1).isSuccess());
        // its receipt is taken back and deleted through the receipt's delete
        assertTrue(Store.loadAll("cas_recbill").isEmpty());
        DynamicObject revenue = Store.load("cim_dptrevenue", REV_S1);
        // Cancelling the confirmation puts the bill back to waiting and takes the 9000 out of the
        // total.
        assertEquals("waitconfirm", revenue.getString("confirmstatus"));
        assertEquals(0, Store.load("cim_deposit", DEP1).getBigDecimal("totalamount").signum());

        op("push2revenue", "cim_deposit", DEP1);
        DynamicObject pushed = pushedRevenue();
        // Type and status are set directly in the store so that audit and unsubmit meet a
        // submitted bill of the redeem type.
        pushed.set("revenuesort", "redeem_revenue");
        pushed.set("billstatus", "B");
        Store.save(pushed);
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(op("audit", "cim_dptrevenue", pushed.getPkValue()))
                .contains("解活收益类型的收益单据此处不允许审核"));
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(op("unsubmit", "cim_dptrevenue", pushed.getPkValue()))
                .contains("解活收益类型的收益单据此处不允许撤销。"));
    }

    @Test
    public void formRecomputesInterestWhenRevenueDateChanges() {
        op("push2revenue", "cim_deposit", DEP1);
        HostFormView form = Forms.open("cim_dptrevenue", pushedRevenue().getString("billno"));
        form.setValue("bizdate", "2023-12-01");
        // A revenue date of 2023-12-01 falls out of range and brings a message.
        assertTrue(form.getMessages().get(0).contains("out of the range of bizdate"));
        form.setValue("bizdate", "2024-03-31");
        // 1,000,000 * 3.65% * 90 / 365
        assertEquals(0, new BigDecimal("9000").compareTo((BigDecimal) form.getModel().getValue("actpreinstamt")));
        assertEquals(1, form.getModel().getEntryEntity("entrys").size());
        // One row at the deposit rate gives a real rate of 3.65, and the demand rate field stays
        // hidden.
        assertEquals(0, new BigDecimal("3.65").compareTo((BigDecimal) form.getModel().getValue("realrate")));
        assertFalse(form.isVisible("demandrate"));
        form.click("recaccount");
        // The account field opens a list as its first shown form; returning the selection fills
        // the field with RACC1.
        ListView accounts = Lists.open(form.getShownForms().get(0), form);
        accounts.select("RACC1");
        accounts.returnSelection();
        assertEquals("RACC1", form.getModel().getValue("recaccount"));
    }

    @Test
    public void listNamesTheOperationWhenRefusingASettleCentreBill() {
        ListView list = Lists.open("cim_dptrevenue");
        list.select("REV-S1");
        // REV-S1 belongs to the settlement centre, so the list refuses push2rec, and its message,
        // prefixed with tip, points to the internal revenue list.
        assertFalse(list.invokeOperation("push2rec").isSuccess());
        assertTrue(list.getMessages().toString(), list.getMessages()
                .contains("tip: 该存款收益单的存款机构为结算中心，生成收款单失败，请在内部存款收益单列表进行操作。"));
    }

    @Test
    public void listRefusesReceiptForUnauditedBill() {
        op("push2revenue", "cim_deposit", DEP1);
        ListView list = Lists.open("cim_dptrevenue");
        list.select(pushedRevenue().getString("billno"));
        // A pushed bill is still saved, not audited, so push2rec is refused and no receipt bill is
        // made.
        assertFalse(list.invokeOperation("push2rec").isSuccess());
        assertTrue(list.getMessages().toString().contains("单据状态必须为已审核才能生成收款单。"));
        assertTrue(Store.loadAll("cas_recbill").isEmpty());
    }
}
