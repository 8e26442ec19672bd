/*
 * Runs cim_finapply operations on stored bills and checks both their validations and the bills
 * they push downstream. Most tests follow the same pattern: set a bill up, run an operation with
 * op, read a refusal's text with msg, and re-read bills by number with bill. Each operation then
 * rests on what the earlier ones stored. INQUIRY adds application FA003, already submitted and
 * tied to two schemes, for the scheme tests; other tests pass their own rows to load.
 */
package kd.tmc.cim.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** Wealth-product applications: their operations and pushes. */
public class WealthApplyTest extends WealthTestBase {

    /**
     * Both schemes are in status B and both entry rows are selected; the single card under SC1 has
     * only product number P9 and an amount.
     */
    private static final String INQUIRY = "{\"cim_finscheme\": [{\"id\": 3001, \"number\": \"SC1\", \"status\": \"B\"},"
            + " {\"id\": 3002, \"number\": \"SC2\", \"status\": \"B\"}],"
            + " \"cim_finapply\": [{\"id\": 2003, \"billno\": \"FA003\", \"org\": \"ORG1\", \"currency\": \"CNY\","
            + " \"billstatus\": \"B\", \"applytype\": \"purchase\", \"inquiry\": true, \"relatescheme\": true,"
            + " \"entry\": [{\"e_schemeid\": 3001, \"e_isselect\": true}, {\"e_schemeid\": 3002, \"e_isselect\": true}],"
            + " \"s_entry\": [{\"s_number\": \"SC1\", \"c_entry\": [{\"c_productno\": \"P9\", \"c_amount\": 1000}]}]}]}";

    @Test
    public void submitChecksRedemptionAgainstSubscription() {
        load("");
        assertTrue(op("submit", "cim_finapply", "FA001").isSuccess());
        DynamicObject redeemApply = bill("cim_finapply", "FA002");
        // FA002's redemption amount is raised to 150000 and saved directly, so the submit that
        // follows meets an amount above what the subscription has left and fails.
        redeemApply.set("redemptionamount", new BigDecimal("150000"));
        SaveServiceHelper.save(new DynamicObject[]{redeemApply});
        OperationResult result = op("submit", "cim_finapply", "FA002");
        assertFalse(result.isSuccess());
        assertTrue(msg(result).contains("赎回金额必须小于等于申购单的剩余金额。"));
    }

    @Test
    public void unsubmitPutsSchemesBackToSaved() {
        load(INQUIRY);
        // Unsubmit clears relatescheme and takes each scheme, SC1 and SC2, from B back to A.
        assertTrue(op("unsubmit", "cim_finapply", "FA003").isSuccess());
        assertFalse(bill("cim_finapply", "FA003").getBoolean("relatescheme"));
        assertEquals("A", bill("cim_finscheme", "SC1").getString("status"));
        assertEquals("A", bill("cim_finscheme", "SC2").getString("status"));
    }

    @Test
    public void saveSchemeNeedsExactlyOneScheme() {
        load(INQUIRY);
        // With two schemes selected, savescheme fails because it needs exactly one; a plain save
        // then fails on the card P9, whose other fields are not filled.
        OperationResult result = op("savescheme", "cim_finapply", "FA003");
        assertFalse(result.isSuccess());
        assertTrue(msg(result).contains("请选择一条理财方案。"));
        result = op("save", "cim_finapply", "FA003");
        assertFalse(result.isSuccess());
        assertTrue(msg(result).contains("P9：请按要求填写"));
    }

    /** Saving an inquiry whose scheme row's product has no bank category reports the issuer mismatch. */
    @Test
    public void saveSchemeProductWithoutBankCateIsNotTheIssuers() {
        // Product P9 is added with no bank category, and the card names issuer FO1, so save
        // rejects P9 as not a product of that issuer.
        load("{\"cim_supermarket\": [{\"id\": 4001, \"number\": \"P9\", \"name\": \"无类别产品\"}],"
                + " \"cim_finapply\": [{\"id\": 2007, \"billno\": \"FA007\", \"org\": \"ORG1\", \"currency\": \"CNY\","
                + " \"billstatus\": \"A\", \"applytype\": \"purchase\", \"inquiry\": true,"
                + " \"s_entry\": [{\"s_number\": \"SC1\", \"c_entry\": [{\"c_productno\": \"P9\", \"c_product\": \"P9\","
                + " \"c_finorginfo\": \"FO1\", \"c_amount\": 1000}]}]}]}");
        OperationResult result = op("save", "cim_finapply", "FA007");
        assertFalse(result.isSuccess());
        assertTrue(msg(result).contains("请选择该发行机构下的理财产品。"));
    }

    /** Submitting a purchase whose product has no bank category reports the issuer mismatch. */
    @Test
    public void submitProductWithoutBankCateIsNotTheIssuers() {
        load("{\"cim_supermarket\": [{\"id\": 4001, \"number\": \"P9\", \"name\": \"无类别产品\"}]}");
        DynamicObject apply = bill("cim_finapply", "FA001");
        // The product is put on FA001 through a direct save, so the mismatch is first met at
        // submit, and the whole message equals the issuer text.
        apply.set("product", bill("cim_supermarket", "P9"));
        SaveServiceHelper.save(new DynamicObject[]{apply});
        assertEquals("请选择该发行机构下的理财产品。", msg(op("submit", "cim_finapply", "FA001")));
    }

    @Test
    public void registPushesSubscriptionOnceAndBlocksUnaudit() {
        load("");
        // The result of submit is not asserted here; only audit and the pushes after it are.
        op("submit", "cim_finapply", "FA001");
        assertTrue(op("audit", "cim_finapply", "FA001").isSuccess());
        assertTrue(op("regist", "cim_finapply", "FA001").isSuccess());
        // FA001 has id 2001; regist pushes a saved (A) subscription for the full 200000, with
        // sourbillno pointing back to FA001.
        DynamicObject sub = TmcBotpHelper.getTargetBill("cim_finapply", 2001L, "cim_finsubscribe");
        assertNotNull(sub);
        assertEquals(0, new BigDecimal("200000").compareTo(sub.getBigDecimal("amount")));
        assertEquals("FA001", sub.getString("sourbillno"));
        assertEquals("A", sub.getString("billstatus"));
        // While that subscription is unprocessed, a second regist is refused; once it is
        // submitted, the application can no longer be unaudited.
        OperationResult again = op("regist", "cim_finapply", "FA001");
        assertFalse(again.isSuccess());
        assertTrue(msg(again).contains("申请单下存在未处理的申购单"));
        assertTrue(op("submit", "cim_finsubscribe", sub.getString("billno")).isSuccess());
        OperationResult unaudit = op("unaudit", "cim_finapply", "FA001");
        assertFalse(unaudit.isSuccess());
        assertTrue(msg(unaudit).contains("已存在下游理财登记单据"));
    }

    @Test
    public void auditSetsAmountLeftToRegister() {
        // FA006 starts submitted (B) with 50000, so audit can run at once.
        load("{\"cim_finapply\": [{\"id\": 2006, \"billno\": \"FA006\", \"org\": \"ORG1\", \"currency\": \"CNY\","
                + " \"billstatus\": \"B\", \"applytype\": \"purchase\", \"amount\": 50000}]}");
        assertTrue(op("audit", "cim_finapply", "FA006").isSuccess());
        assertTrue(op("regist", "cim_finapply", "FA006").isSuccess());
        DynamicObject sub = TmcBotpHelper.getTargetBill("cim_finapply", 2006L, "cim_finsubscribe");
        assertEquals(0, new BigDecimal("50000").compareTo(sub.getBigDecimal("amount")));
        // the offline subscription's audit: done, so it is paid, and the application has no more to register
        op("submit", "cim_finsubscribe", sub.getString("billno"));
        assertTrue(op("audit", "cim_finsubscribe", sub.getString("billno")).isSuccess());
        assertEquals("subscribe_done", bill("cim_finsubscribe", sub.getString("billno")).getString("finservicestatus"));
        // pushtopay on the done subscription leaves the application's lastamount at zero, so a
        // further regist is refused.
        assertTrue(op("pushtopay", "cim_finsubscribe", sub.getString("billno")).isSuccess());
        assertEquals(0, BigDecimal.ZERO.compareTo(bill("cim_finapply", "FA006").getBigDecimal("lastamount")));
        assertTrue(msg(op("regist", "cim_finapply", "FA006")).contains("剩余可申购金额为0"));
    }

    @Test
    public void pushRedeemFillsRemainderAndAccount() {
        load("");
        // Before audit the push is refused; after submit and audit it makes a redemption tied to
        // subscription 1001, with 60000 remaining, account 6222001 and count 1, and a repeat push
        // is refused.
        OperationResult early = op("pushredeem", "cim_finapply", "FA002");
        assertTrue(msg(early).contains("只有已审核的单据允许下推赎回单。"));
        op("submit", "cim_finapply", "FA002");
        op("audit", "cim_finapply", "FA002");
        assertTrue(op("pushredeem", "cim_finapply", "FA002").isSuccess());
        DynamicObject redeem = TmcBotpHelper.getTargetBill("cim_finapply", 2002L, "cim_redeem");
        assertEquals(1001L, redeem.getDynamicObject("finbillno").getPkValue());
        assertEquals(0, new BigDecimal("60000").compareTo(redeem.getBigDecimal("surplusamount")));
        assertEquals("6222001", redeem.getString("recaccount"));
        assertEquals(1, redeem.getInt("count"));
        assertTrue(msg(op("pushredeem", "cim_finapply", "FA002")).contains("请勿重复下推"));
    }

    @Test
    public void registByCopiesTakesCopiesNotYetSubscribed() {
        // FA005 is audited (C) and redeems by copies: 1000 copies at iopv 1, for an amount of
        // 1000.
        load("{\"cim_finapply\": [{\"id\": 2005, \"billno\": \"FA005\", \"org\": \"ORG1\", \"currency\": \"CNY\","
                + " \"billstatus\": \"C\", \"applytype\": \"purchase\", \"redeemway\": \"copies_redeem\","
                + " \"amount\": 1000, \"lastamount\": 1000, \"buycopies\": 1000, \"iopv\": 1}]}");
        assertTrue(op("regist", "cim_finapply", "FA005").isSuccess());
        DynamicObject first = TmcBotpHelper.getTargetBill("cim_finapply", 2005L, "cim_finsubscribe");
        assertEquals(0, new BigDecimal("1000").compareTo(first.getBigDecimal("surpluscopies")));
        // The first subscription is edited to buy 300 copies and marked done and audited, so the
        // next regist has 1000 − 300 = 700 copies left.
        first.set("buycopies", new BigDecimal("300"));
        first.set("finservicestatus", "subscribe_done");
        first.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{first});
        assertTrue(op("regist", "cim_finapply", "FA005").isSuccess());
        Long[] ids = TmcBotpHelper.getTargetBillIds("cim_finapply", 2005L, "cim_finsubscribe");
        assertEquals(2, ids.length);
        // The second subscription is taken to be the one with the larger id; both its bought and
        // its surplus copies are 700.
        DynamicObject second = bill("cim_finsubscribe", String.valueOf(Math.max(ids[0], ids[1])));
        assertEquals(0, new BigDecimal("700").compareTo(second.getBigDecimal("buycopies")));
        assertEquals(0, new BigDecimal("700").compareTo(second.getBigDecimal("surpluscopies")));
    }
}
