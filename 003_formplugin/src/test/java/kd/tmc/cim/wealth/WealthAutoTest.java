/*
 * Tests the automatic paths on wealth subscriptions. These are the scheduled
 * FinsubAuto2RedeemTask, which redeems expiring subscriptions, and the autopushredeem and
 * autorevenue operations with their status options. EXPIRING holds two audited offline
 * subscriptions of 100000 at 3.65%, valued at YEARAGO and expiring at TODAY; only FS010 has a rate
 * adjustment row.
 */
package kd.tmc.cim.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cim.bussiness.task.FinsubAuto2RedeemTask;
import kd.tmc.fbp.common.util.DateUtils;

/** Automatic redemption at expiry and automatic revenue. */
public class WealthAutoTest extends WealthTestBase {

    private static final String EXPIRING = "{\"cim_finsubscribe\": ["
            + bill(1010, "FS010", "\"rateadjust_entry\": [{\"ra_effectdate\": \"YEARAGO\", \"ra_yearrate\": 3.65}]") + ", "
            + bill(1011, "FS011", "\"rateadjust_entry\": []") + "]}";

    /**
     * Builds one subscription as JSON text; rates is spliced in as the last member, so it must be
     * a complete name and value pair with no trailing comma.
     */
    private static String bill(int id, String no, String rates) {
        return "{\"id\": " + id + ", \"billno\": \"" + no + "\", \"number\": \"" + no + "\", \"org\": \"ORG1\","
                + " \"currency\": \"CNY\", \"billstatus\": \"C\", \"redeemway\": \"amount_redeem\", \"basis\": \"Actual_365\","
                + " \"tradechannel\": \"offline\", \"finservicestatus\": \"subscribe_done\", \"finaccount\": \"6222001\","
                + " \"expireredeposit\": \"principalintredeposit\", \"amount\": 100000, \"surplusamount\": 100000,"
                + " \"surpluscopies\": 1, \"planrevenue\": 3.65, \"purchasedate\": \"YEARAGO\", \"valuedate\": \"YEARAGO\","
                + " \"intdate\": \"YEARAGO\", \"expiredate\": \"TODAY\", " + rates + "}";
    }

    @Test
    public void expiringSubscriptionIsRedeemedAndRenewedWithRevenue() throws Exception {
        load(EXPIRING);
        // The task is run directly with the current RequestContext and an empty parameter map.
        new FinsubAuto2RedeemTask().execute(RequestContext.get(), new HashMap<>());
        List<DynamicObject> redeems = Store.loadAll("cim_redeem");
        // FS011 has no rate to calculate its revenue with, so it is left out; FS001 is not due
        assertEquals(1, redeems.size());
        DynamicObject redeem = redeems.get(0);
        assertEquals(1010L, redeem.getDynamicObject("finbillno").getPkValue());
        assertEquals("A", redeem.getString("billstatus"));
        assertEquals(DateUtils.getCurrentDate(), redeem.getDate("redeemdate"));
        assertTrue(redeem.getBoolean("isrenewal") && redeem.getBoolean("isrollcapital") && redeem.getBoolean("ispushrev"));
        BigDecimal revenue = redeem.getBigDecimal("realrevenue");
        // At 10 a day (100000 × 3.65% / 365), a year's revenue is 3650; the window from 3640 to
        // 3670 allows a span of 364 to 367 days between YEARAGO and TODAY.
        assertTrue(revenue.compareTo(new BigDecimal("3640")) >= 0 && revenue.compareTo(new BigDecimal("3670")) <= 0);
        // The renewal amount is the principal plus the revenue: 100000 + revenue.
        assertEquals(0, new BigDecimal("100000").add(revenue).compareTo(redeem.getBigDecimal("renewalamount")));
    }

    @Test
    public void autoRedeemMovesRedeemToConfiguredStatus() {
        load(EXPIRING);
        OperateOption option = OperateOption.create();
        // With billstatus_param set to C, the pushed redemption is left audited.
        option.setVariableValue("billstatus_param", "C");
        assertTrue(op("autopushredeem", "cim_finsubscribe", "FS010", option).isSuccess());
        assertEquals("C", Store.loadAll("cim_redeem").get(0).getString("billstatus"));
        // its revenue, made on its submit, is audited with it
        assertEquals("C", Store.loadAll("cim_revenue").get(0).getString("billstatus"));
    }

    @Test
    public void autoRevenueSavesSubmitsAndAudits() {
        load("");
        OperateOption option = OperateOption.create();
        // With billstatus set to audit, the revenue bill ends in C for 3650, a year at 3.65% on
        // 100000; with save, a second bill is made and stays in A, so exactly one of the two is in
        // A.
        option.setVariableValue("billstatus", "audit");
        assertTrue(op("autorevenue", "cim_finsubscribe", "FS001", option).isSuccess());
        DynamicObject revenue = Store.loadAll("cim_revenue").get(0);
        assertEquals("C", revenue.getString("billstatus"));
        assertEquals(0, new BigDecimal("3650").compareTo(revenue.getBigDecimal("amount")));
        OperateOption save = OperateOption.create();
        save.setVariableValue("billstatus", "save");
        assertTrue(op("autorevenue", "cim_finsubscribe", "FS001", save).isSuccess());
        assertEquals(2, Store.loadAll("cim_revenue").size());
        assertEquals(1, Store.query("cim_revenue", new kd.bos.orm.query.QFilter("billstatus", "=", "A")).size());
    }
}
