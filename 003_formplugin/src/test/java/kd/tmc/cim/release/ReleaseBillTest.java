/*
 * Tests drive fixed and huge-deposit releases, and notice releases, through platform operations,
 * and check what each operation writes back to the deposit and its revenue bills. Each test first
 * loads the shared release data plus one of three JSON fixtures through ReleaseTestBase.load. It
 * then runs operations by bill number with op, and rereads bills from the store with bill so that
 * every assertion sees saved state. Failed operations are checked through msg, which joins all
 * refusal messages of one result into one string. Several tests depend on call order, because
 * audit, unaudit, delete and submit each change what the next operation accepts.
 */
package kd.tmc.cim.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.service.deposit.DepositReleaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.model.interest.PlanCallResult;

/** Entering, saving, submitting and unauditing releases (fixed and huge-deposit transfer). */
public class ReleaseBillTest extends ReleaseTestBase {

    /**
     * Fixture of D1 releases in several states: R1 and R2 are audited and R2 is online with bank
     * status TS, while R3 is saved at institution SC1 with amount 90000 above its surplus of
     * 50000. H1 and H2 are huge-deposit transfers, with H2 going to org 9002. D1R is a redeposit
     * generated from D1, and the app parameter turns deposit transfer on for O2.
     */
    private static final String RELEASES = """
        {"cim_release": [
          {"billno": "R1", "billstatus": "C", "finbillno": "D1", "org": "O1", "finorginfo": "BK1", "investvarieties": "FIX",
           "currency": "CNY", "amount": 30000, "surplusamount": 100000, "redeemdate": "2024-03-01", "releasetype": "inadvance"},
          {"billno": "R2", "billstatus": "C", "finbillno": "D1", "org": "O1", "finorginfo": "BK1", "investvarieties": "FIX",
           "currency": "CNY", "amount": 20000, "surplusamount": 70000, "redeemdate": "2024-06-01", "releasetype": "inadvance",
           "tradechannel": "online", "bebankstatus": "TS"},
          {"billno": "R3", "billstatus": "A", "finbillno": "D1", "org": "O1", "finorginfo": "SC1", "investvarieties": "FIX",
           "currency": "CNY", "amount": 90000, "surplusamount": 50000, "redeemdate": "2024-08-01"},
          {"billno": "H1", "billstatus": "A", "finbillno": "D1", "org": "O1", "finorginfo": "BK1", "investvarieties": "HUGE",
           "currency": "CNY", "amount": 60000, "surplusamount": 100000, "totalamount": 61000, "transferamount": 61000,
           "isrevenue": true, "combineinst": true, "accepttransfer": true,
           "redeemdate": "2024-09-01", "transferdate": "2024-09-01"},
          {"billno": "H2", "billstatus": "C", "finbillno": "D1", "org": "O1", "finorginfo": "BK1", "investvarieties": "HUGE",
           "currency": "CNY", "amount": 100000, "surplusamount": 100000, "interestrate": 3.65, "accepttransfer": true,
           "transferertype": "bos_org", "transfererid": 9002, "redeemdate": "2024-10-01", "transferdate": "2024-10-01"}],
         "cim_deposit": [{"billno": "D1R", "billstatus": "A", "org": "O1", "srcdepositno": "D1", "isredepositgenerate": true}],
         "tmc_appparameter": [{"appid": "cim", "org": {"entity": "bos_org", "number": "O2"},
           "paramkey": "deposittransfer", "paramvalue": "true"}]}""";

    /**
     * Two submitted offline releases of D1 totalling 30000 + 20000 = 50000, and two submitted
     * notice releases of N1 with different release types.
     */
    private static final String PARTS = """
        {"cim_release": [
          {"billno": "A1", "billstatus": "B", "finbillno": "D1", "org": "O1", "investvarieties": "FIX", "currency": "CNY",
           "amount": 30000, "redeemdate": "2024-03-01", "releasetype": "inadvance", "tradechannel": "offline"},
          {"billno": "A2", "billstatus": "B", "finbillno": "D1", "org": "O1", "investvarieties": "FIX", "currency": "CNY",
           "amount": 20000, "redeemdate": "2024-06-01", "releasetype": "inadvance", "tradechannel": "offline"}],
         "cim_noticerelease": [
          {"billno": "NA1", "billstatus": "B", "finbillno": "N1", "org": "O1", "investvarieties": "NOT", "currency": "CNY",
           "amount": 1000, "redeemdate": "2024-03-01", "releasetype": "agreeon", "tradechannel": "offline"},
          {"billno": "NA2", "billstatus": "B", "finbillno": "N1", "org": "O1", "investvarieties": "NOT", "currency": "CNY",
           "amount": 2000, "redeemdate": "2024-04-01", "releasetype": "temporary", "tradechannel": "offline"}]}""";

    /**
     * A saved release with isrevenue set and a realrevenue of 52.36; its submit creates the
     * revenue bill.
     */
    private static final String WITH_INTEREST = """
        {"cim_release": [
          {"billno": "RI1", "billstatus": "A", "finbillno": "D1", "org": "O1", "investvarieties": "FIX", "currency": "CNY",
           "amount": 30000, "redeemdate": "2024-07-01", "releasetype": "inadvance", "tradechannel": "offline",
           "surplusamount": 100000, "demandrate": 0.35, "isrevenue": true, "realrevenue": 52.36}]}""";

    @Test
    public void auditWritesReleaseToItsDepositAndUnauditTakesItBack() {
        load(PARTS);
        assertTrue(op("audit", "cim_release", "A1").isSuccess());
        assertTrue(op("audit", "cim_release", "A2").isSuccess());
        DynamicObject deposit = bill("cim_deposit", "D1");
        // Each audit moves its amount from surplus to redeemed, so after 30000 and 20000 both
        // fields read 50000 and their sum stays 100000.
        assertEquals(0, new BigDecimal("50000").compareTo(deposit.getBigDecimal("surplusamount")));
        assertEquals(0, new BigDecimal("50000").compareTo(deposit.getBigDecimal("redeemamount")));
        assertEquals("subscribe_part", deposit.getString("bizstatus"));
        // The last redeem date comes from the latest audited release, A2, and not from A1.
        assertEquals("2024-06-01", DateUtils.formatString(deposit.getDate("lastredeemdate"), "yyyy-MM-dd"));
        // the last release unaudited: the deposit is as after the first
        assertTrue(op("unaudit", "cim_release", "A2").isSuccess());
        deposit = bill("cim_deposit", "D1");
        // Unauditing A2 gives back only its 20000: surplus 50000 + 20000 = 70000 and redeemed
        // 50000 − 20000 = 30000.
        assertEquals(0, new BigDecimal("70000").compareTo(deposit.getBigDecimal("surplusamount")));
        assertEquals(0, new BigDecimal("30000").compareTo(deposit.getBigDecimal("redeemamount")));
        assertEquals("subscribe_part", deposit.getString("bizstatus"));
        assertEquals("2024-03-01", DateUtils.formatString(deposit.getDate("lastredeemdate"), "yyyy-MM-dd"));
        // A2 is deleted before A1 is unaudited, so A1 is left as D1's only release.
        assertTrue(op("delete", "cim_release", "A2").isSuccess());
        assertTrue(op("unaudit", "cim_release", "A1").isSuccess());
        // With no audited release left, the status returns to subscribe_done and the last redeem
        // date is cleared to null.
        assertEquals("subscribe_done", bill("cim_deposit", "D1").getString("bizstatus"));
        assertNull(bill("cim_deposit", "D1").getDate("lastredeemdate"));
        // an agreed notice release without auto-draw leaves its deposit as it is, and counts for nothing when the
        // next release's unaudit gives back what that one wrote
        assertTrue(op("audit", "cim_noticerelease", "NA1").isSuccess());
        assertEquals(0, new BigDecimal("50000").compareTo(bill("cim_noticedeposit", "N1").getBigDecimal("surplusamount")));
        assertTrue(op("audit", "cim_noticerelease", "NA2").isSuccess());
        assertTrue(op("unaudit", "cim_noticerelease", "NA2").isSuccess());
        // After NA2 is audited and then unaudited, N1 is back at the 50000 it had before NA2, the
        // same figure NA1's audit left.
        assertEquals(0, new BigDecimal("50000").compareTo(bill("cim_noticedeposit", "N1").getBigDecimal("surplusamount")));
        assertEquals("subscribe_done", bill("cim_noticedeposit", "N1").getString("bizstatus"));
    }

    @Test
    public void releaseWithInterestHasItsRevenueBillFromSubmitToUnaudit() {
        load(WITH_INTEREST);
        OperationResult submitted = op("submit", "cim_release", "RI1");
        assertTrue(msg(submitted), submitted.isSuccess());
        // The number ends in 000001 because the store is fresh for each test and this is its first
        // generated revenue bill.
        DynamicObject revenue = bill("cim_dptrevenue", "CIM_DPTREVENUE-000001");
        assertEquals("B", revenue.getString("billstatus"));
        assertEquals("redeem_revenue", revenue.getString("revenuesort"));
        // The revenue bill points back to its release through srcreleaseid, and its business date
        // is the release's redeem date.
        assertEquals(bill("cim_release", "RI1").getPkValue(), revenue.getLong("srcreleaseid"));
        assertEquals("2024-07-01", DateUtils.formatString(revenue.getDate("bizdate"), "yyyy-MM-dd"));
        // the audit audits it, and the deposit keeps the interest that the revenue's confirm added
        assertTrue(op("audit", "cim_release", "RI1").isSuccess());
        assertEquals("C", bill("cim_dptrevenue", "CIM_DPTREVENUE-000001").getString("billstatus"));
        // The deposit's total equals the release's realrevenue of 52.36, which the revenue confirm
        // added.
        assertEquals(0, new BigDecimal("52.36").compareTo(bill("cim_deposit", "D1").getBigDecimal("totalamount")));
        assertTrue(op("unaudit", "cim_release", "RI1").isSuccess());
        // bill returns null for a number that is no longer in the store, which shows the unaudit
        // deleted the revenue bill.
        assertNull(bill("cim_dptrevenue", "CIM_DPTREVENUE-000001"));
        assertEquals(0, bill("cim_deposit", "D1").getBigDecimal("totalamount").signum());
        // submitted again and unsubmitted: its new revenue bill goes with it
        assertTrue(op("submit", "cim_release", "RI1").isSuccess());
        assertTrue(op("unsubmit", "cim_release", "RI1").isSuccess());
        // The resubmit creates the second revenue number, 000002, and unsubmit deletes it in turn.
        assertNull(bill("cim_dptrevenue", "CIM_DPTREVENUE-000002"));
    }

    @Test
    public void transferToAnOrgWithoutTheTransferParameterIsUnaudited() {
        // Only the shared data is loaded; HT1 and the O2 organisation come from it.
        load("");
        // O2 has no deposittransfer parameter: false, so no deposit of the transferee is looked for
        OperationResult result = op("unaudit", "cim_release", "HT1");
        assertTrue(msg(result), result.isSuccess());
        // A successful unaudit takes the release back to saved status A.
        assertEquals("A", bill("cim_release", "HT1").getString("billstatus"));
    }

    @Test
    public void pushedReleaseIsSubmittedAndAudited() {
        load("");
        assertTrue(op("pushrelease", "cim_deposit", "D1").isSuccess());
        DynamicObject release = bill("cim_release", "CIM_RELEASE-000001");
        // release at expiry: 100000 * 3.65% * 366 / 365 for the leap year 2024
        assertEquals("expire", release.getString("releasetype"));
        assertEquals(0, new BigDecimal("3660").compareTo(release.getBigDecimal("realrevenue")));
        // The total is principal plus interest: 100000 + 3660 = 103660.
        assertEquals(0, new BigDecimal("103660").compareTo(release.getBigDecimal("totalamount")));
        assertEquals(1, release.getDynamicObjectCollection("entrys").size());
        assertTrue(op("submit", "cim_release", "CIM_RELEASE-000001").isSuccess());
        assertTrue(op("audit", "cim_release", "CIM_RELEASE-000001").isSuccess());
        assertEquals("C", bill("cim_release", "CIM_RELEASE-000001").getString("billstatus"));
    }

    @Test
    public void saveAndSubmitRefuseTheirMistakes() {
        load(RELEASES);
        // R3's institution SC1 is refused on save before any amount check runs.
        OperationResult saved = op("save", "cim_release", "R3");
        assertFalse(saved.isSuccess());
        assertTrue(msg(saved).contains("不能直接新增存款机构为结算中心的解活单"));
        // Submit reports every failing check of R3 in one result: 90000 over the 50000 available,
        // releases of D1 still in process, and the D1R redeposit in transit.
        OperationResult submitted = op("submit", "cim_release", "R3");
        assertFalse(submitted.isSuccess());
        assertTrue(msg(submitted).contains("解活金额不允许超过可解活金额。"));
        assertTrue(msg(submitted).contains("存款单下存在流程中的解活单记录未处理，不能提交。"));
        assertTrue(msg(submitted).contains("该存款单存在在途的续存单，请将续存单删除后再操作。"));
    }

    @Test
    public void onlyTheLastReleaseIsUnaudited() {
        load(RELEASES);
        // R1 is refused because a later release of D1 exists.
        OperationResult first = op("unaudit", "cim_release", "R1");
        assertFalse(first.isSuccess());
        assertTrue(msg(first).contains("该解活单不是最后一张解活单"));
        // R2 is online with bank status TS, and the refusal names that bank submission.
        OperationResult online = op("unaudit", "cim_release", "R2");
        assertTrue(msg(online).contains("已经提交银企直联的单据不允许反审核。"));
        assertTrue(op("unaudit", "cim_release", "H2").isSuccess());
        assertEquals("A", bill("cim_release", "H2").getString("billstatus"));
    }

    @Test
    public void hugeTransferIsCheckedAndPushedToADeposit() {
        load(RELEASES);
        // H1's amount of 60000 is below its surplus of 100000, which a huge-deposit transfer does
        // not allow.
        OperationResult submitted = op("submit", "cim_release", "H1");
        assertTrue(msg(submitted).contains("大额存单转让时，解活金额必须等于可解活金额。"));
        // Pushing H2 creates the transferee's deposit under org 9002 with accepttransfer set.
        assertTrue(op("pushdeposit", "cim_release", "H2").isSuccess());
        DynamicObject deposit = bill("cim_deposit", "CIM_DEPOSIT-000001");
        assertTrue(deposit.getBoolean("accepttransfer"));
        assertEquals("Huge CD转让", deposit.getString("remark"));
        assertEquals(9002L, deposit.getDynamicObject("org").getPkValue());
        // The pushed deposit is moved to submitted status B, so the following unaudit of H2 is
        // refused.
        deposit.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{deposit});
        OperationResult unaudited = op("unaudit", "cim_release", "H2");
        assertTrue(msg(unaudited).contains("当下游受让的存款单非暂存状态时，不允许反审核。"));
    }

    @Test
    public void releasePlanCountsAuditedOrBankConfirmedReleases() {
        load(RELEASES);
        // Offline, the plan counts the three releases in status C: R1, R2 and H2.
        List<PlanCallResult> offline = DepositReleaseHelper.getAllReleasePlanList(bill("cim_deposit", "D1"));
        assertEquals(3, offline.size());
        DynamicObject deposit = bill("cim_deposit", "D1");
        // Once the deposit is online, only R2, the release with a bank status, counts, and its
        // principal is 20000.
        deposit.set("tradechannel", "online");
        List<PlanCallResult> online = DepositReleaseHelper.getAllReleasePlanList(deposit);
        assertEquals(1, online.size());
        assertEquals(0, new BigDecimal("20000").compareTo(online.get(0).getPrinciple()));
    }
}
