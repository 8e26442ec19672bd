/*
 * Checks interest and revenue-plan rules against one deposit loaded from the JSON fixture
 * /revenue/deposit.json. The tests cover interest over a span crossing the deposit's expiry, plan
 * rows rebuilt by DepositIntPlanService for custom and hand-entered dates, the weighted real rate
 * of RevenueCalcHelper, and how RevenuePlanCalHelper writes a plan back onto a subscription bill.
 * setUp runs before each test, so every test starts from a freshly loaded deposit even though
 * several tests change it.
 */
package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataLoader;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.cim.common.service.deposit.DepositCalcIntService;
import kd.tmc.cim.common.service.deposit.DepositIntPlanService;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;

/** Interest and revenue-plan rules of the common part. */
public class InterestRulesTest {
    /**
     * Deposit with id 1100000000001 from the fixture. Tests set its fields directly and read back
     * the collections that the services rebuild.
     */
    private DynamicObject deposit;

    @Before
    public void setUp() throws Exception {
        Store.reset();
        Session.set(1L, "admin", 0L);
        try (InputStream in = getClass().getResourceAsStream("/revenue/deposit.json")) {
            DataLoader.load(in);
        }
        deposit = Store.load("cim_deposit", 1100000000001L);
    }

    private static Date day(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    @Test
    public void fixedDepositPastExpiryEarnsTheDemandRate() {
        IntBillInfo info = new DepositCalcIntService().calcDepositBillInt(deposit, day("2024-12-01"), day("2025-01-31"));
        // 800,000 after the release: 31 days at 3.65% to expiry (2480), then 30 days at 0.35% (230.14)
        assertEquals(0, new BigDecimal("2710.14").compareTo(info.getAmount()));
        // Detail index 1 is the stretch after expiry, so its rate is the 0.35 demand rate rather
        // than 3.65.
        assertEquals(0, new BigDecimal("0.35").compareTo(info.getDetails().get(1).getRate()));
        // The end date is kept as passed in and is not cut back to the expiry.
        assertEquals(day("2025-01-31"), info.getEndDate());

        // A span whose begin equals its end still yields a result, with a zero amount and the
        // begin date echoed back.
        IntBillInfo none = new DepositCalcIntService().calcDepositBillInt(deposit, day("2024-03-31"), day("2024-03-31"));
        assertEquals(0, none.getAmount().signum());
        assertEquals(day("2024-03-31"), none.getBeginDate());
    }

    @Test
    public void handPlanDatesGivePendingRowsInDateOrder() {
        // The scheme found under the code CUS is set, and with no hand dates entered the reset
        // leaves the plan empty.
        deposit.set("revenueproject", DataLoader.idOf("cim_profitscheme", "CUS"));
        new DepositIntPlanService().resetRevenueProjectEntry(deposit);
        assertTrue("a custom cycle without dates plans nothing", deposit.getDynamicObjectCollection("revenue_entry").isEmpty());

        // With handinstplan on, the rows already in revenue_entry supply the plan dates. They are
        // added out of order, and the reset must return them sorted.
        deposit.set("handinstplan", true);
        DynamicObjectCollection rows = deposit.getDynamicObjectCollection("revenue_entry");
        rows.addNew().set("revenuedate", day("2024-06-30"));
        rows.addNew().set("revenuedate", day("2024-03-31"));
        new DepositIntPlanService().resetRevenueProjectEntry(deposit);
        // The collection is fetched again, since the reset may replace it rather than edit it in
        // place.
        rows = deposit.getDynamicObjectCollection("revenue_entry");
        assertEquals(2, rows.size());
        assertEquals(day("2024-03-31"), rows.get(0).getDate("revenuedate"));
        // 3100 + 4720 to 2024-03-31, then 800,000 * 3.65% * 91 / 365 = 7280
        assertEquals(0, new BigDecimal("7820").compareTo(rows.get(0).getBigDecimal("revenuecalamount")));
        // planamount is the sum of the two rows: 7820 + 7280 = 15100.
        assertEquals(0, new BigDecimal("15100").compareTo(deposit.getBigDecimal("planamount")));

        // With no remaining principal nothing is planned, even with hand dates present, and
        // planamount falls to zero.
        deposit.set("surplusamount", BigDecimal.ZERO);
        new DepositIntPlanService().resetRevenueProjectEntry(deposit);
        assertTrue(deposit.getDynamicObjectCollection("revenue_entry").isEmpty());
        assertEquals(0, deposit.getBigDecimal("planamount").signum());
    }

    @Test
    public void realRateIsThePrincipalWeightedYearlyRate() {
        // Two sub-rows under a new plan row, each with 1000 principal over 180 of 360 days,
        // earning 20 and 10.
        DynamicObjectCollection rows = deposit.getDynamicObjectCollection("revenue_entry").addNew()
                .getDynamicObjectCollection("revenue_subentry");
        for (String amount : new String[]{"20", "10"}) {
            DynamicObject row = rows.addNew();
            row.set("finamount", new BigDecimal("1000"));
            row.set("days", 180);
            row.set("convertdays", 360);
            row.set("erevenueamount", new BigDecimal(amount));
        }
        // 3 matches the total 30 divided by the day-weighted principal 1000 × 180/360 + 1000 ×
        // 180/360 = 1000, expressed as a percentage.
        assertEquals(0, new BigDecimal("3").compareTo(RevenueCalcHelper.calcRealRate(rows, new BigDecimal("30"))));
        // Once one row has 0 days, the expected rate is zero rather than a rate over the remaining
        // row.
        rows.get(1).set("days", 0);
        assertEquals(0, RevenueCalcHelper.calcRealRate(rows, new BigDecimal("30")).signum());
    }

    @Test
    public void subscriptionPlanKeepsDoneRowsFirstAndStopsWhenFinished() {
        // An initial subscription bill in the done status, with 50 of hand-entered revenue up to
        // 2024-01-31.
        DynamicObject fin = Store.newObject("cim_finsubscribe");
        fin.set("isinit", true);
        fin.set("handrevenueamt", new BigDecimal("50"));
        fin.set("handlastrevenuedate", day("2024-01-31"));
        fin.set("finservicestatus", "subscribe_done");
        List<IntBillInfo> plan = new ArrayList<>();
        // The plan entries are given with 2024-06-30 before 2024-03-31, and the write-back is
        // expected to order them by date.
        for (String date : new String[]{"2024-06-30", "2024-03-31"}) {
            IntBillInfo info = new IntBillInfo();
            info.setBizDate(day(date));
            info.setAmount(new BigDecimal("150"));
            plan.add(info);
        }
        RevenuePlanCalHelper.finBillWriteBack(Pair.of(new BigDecimal("300"), plan), fin);
        DynamicObjectCollection rows = fin.getDynamicObjectCollection("revenue_entry");
        // Three rows are expected: the hand-entered revenue first with state 1, then the two
        // planned dates.
        assertEquals(3, rows.size());
        assertEquals("1", rows.get(0).getString("revenuestate"));
        assertEquals(day("2024-03-31"), rows.get(1).getDate("revenuedate"));
        // Sequence numbers run on from the first row, so 2024-03-31 is seq 2.
        assertEquals(2, rows.get(1).getInt("seq"));
        // futureamount takes the left value of the pair, 300.
        assertEquals(0, new BigDecimal("300").compareTo(fin.getBigDecimal("futureamount")));

        // Once the subscription has ended, the same write-back keeps only the first row and clears
        // futureamount.
        fin.set("finservicestatus", "subscribe_end");
        RevenuePlanCalHelper.finBillWriteBack(Pair.of(new BigDecimal("300"), plan), fin);
        assertEquals(1, fin.getDynamicObjectCollection("revenue_entry").size());
        assertNull(fin.get("futureamount"));
    }
}
