/*
 * Sends deposit bills to the bank through the bank-enterprise submit, then checks what the bill
 * and the bank each hold afterwards. Each test starts from deposit.json and two bank accounts.
 * BankServer is set up before a submit to choose the reply, and read afterwards for its accounts,
 * bookings and received requests. The static helpers turn a bill number into its id, reload a bill
 * and submit one bill, and the other online test classes reuse them through static imports.
 */
package kd.tmc.cim.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.TestData;
import kd.tmc.cim.bussiness.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.cim.bussiness.opservice.ebservice.service.deposit.DepositQueryService;
import kd.tmc.cim.bussiness.opservice.ebservice.service.deposit.NoticeCancelBookingService;
import kd.tmc.cim.bussiness.opservice.ebservice.service.deposit.UpdateStatusService;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import standin.bank.BankServer;

/** Deposits sent to the bank and its answers, each through the service its caller creates. */
public class OnlineDepositBankTest {

    /**
     * Test data is read from under /online/ and loaded for organisation ORG1.
     */
    static void load(String file) {
        TestData.load("/online/" + file, "", "ORG1");
    }

    /**
     * Lets tests name a bill by its number rather than by the key the loader generated for it.
     */
    static long id(String entity, String billNo) {
        return (Long) DataLoader.idOf(entity, billNo);
    }

    static DynamicObject bill(String entity, String billNo) {
        return Store.load(entity, id(entity, billNo));
    }

    /**
     * Submits one bill only: its id goes in as a one-element list and only the first result comes
     * back.
     */
    static SyncStatusResult commit(String bizType, String entity, String billNo) {
        return new EBServiceFacadeImpl().commit(bizType, entity, List.of(id(entity, billNo))).get(0);
    }

    @Before
    public void setUp() throws IOException {
        // The balances asserted below start from these accounts: FXA1 holds 50000 at 3.6 and NTA1
        // holds 30000 at 1.8, both opened on 20240101.
        load("deposit.json");
        BankServer.openAccount("FXA1", "CNY", new BigDecimal("50000"), new BigDecimal("3.6"), "20240101");
        BankServer.openAccount("NTA1", "CNY", new BigDecimal("30000"), new BigDecimal("1.8"), "20240101");
    }

    @Test
    public void currentToFixedOpensTheFixedAccountAndWritesItBack() {
        // On a plain success the deposit reaches TS and gets expiry 2024-07-10, and the account it
        // names holds 10000 at the bank.
        assertEquals(EBResultStatusCode.SUCCESS, commit("deposit", "cim_deposit", "DP001").getStatusCode());
        DynamicObject deposit = bill("cim_deposit", "DP001");
        assertEquals("TS", deposit.getString("bebankstatus"));
        assertEquals("2024-07-10", String.format("%tF", deposit.getDate("expiredate")));
        JSONObject account = BankServer.account(deposit.getString("finaccount"));
        assertEquals(0, new BigDecimal("10000").compareTo(account.getBigDecimal("balance")));
        // This is read from the request body the bank first received, not from the bill.
        assertEquals("1", BankServer.received().get(0).getJSONObject("body").getJSONArray("details")
                .getJSONObject(0).getString("nextDepositType"));
    }

    @Test
    public void currentToNoticeOpensTheNoticeAccount() {
        assertEquals(EBResultStatusCode.SUCCESS, commit("deposit", "cim_noticedeposit", "ND001").getStatusCode());
        DynamicObject notice = bill("cim_noticedeposit", "ND001");
        assertEquals("TS", notice.getString("bebankstatus"));
        assertEquals("7", BankServer.account(notice.getString("finaccount")).getString("inftyp"));
        // The same bill under business type loan is refused with a KDBizException naming the type;
        // reaching the AssertionError means nothing was thrown.
        try {
            commit("loan", "cim_noticedeposit", "ND001");
            throw new AssertionError("an unknown business type is refused");
        } catch (KDBizException e) {
            assertEquals("不支持提交银企的业务类型：loan。", e.getMessage());
        }
    }

    @Test
    public void fixedToCurrentPaysInterestAndReducesTheDeposit() {
        assertEquals(EBResultStatusCode.SUCCESS, commit("deposit", "cim_release", "RL001").getStatusCode());
        DynamicObject release = bill("cim_release", "RL001");
        assertEquals("TS", release.getString("bebankstatus"));
        // 20000 * 3.6% * 182 days / 360
        assertEquals(0, new BigDecimal("364").compareTo(release.getBigDecimal("realrevenue")));
        // DP002 keeps 30000 and becomes partly subscribed, and FXA1 falls from its opening 50000
        // by the 20000 released.
        DynamicObject deposit = bill("cim_deposit", "DP002");
        assertEquals(0, new BigDecimal("30000").compareTo(deposit.getBigDecimal("surplusamount")));
        assertEquals("subscribe_part", deposit.getString("bizstatus"));
        assertEquals(0, new BigDecimal("30000").compareTo(BankServer.account("FXA1").getBigDecimal("balance")));
    }

    @Test
    public void noticeToCurrentDrawsWithoutTouchingAnAgreedNoticeDeposit() {
        // NTA1 falls from 30000 to 20000, while the agreed notice deposit ND002 keeps its 30000
        // surplus.
        assertEquals(EBResultStatusCode.SUCCESS, commit("deposit", "cim_noticerelease", "NR001").getStatusCode());
        assertEquals("withdrawFromNAcc", BankServer.received().get(0).getString("subBizType"));
        assertEquals("TS", bill("cim_noticerelease", "NR001").getString("bebankstatus"));
        assertEquals(0, new BigDecimal("20000").compareTo(BankServer.account("NTA1").getBigDecimal("balance")));
        assertEquals(0, new BigDecimal("30000").compareTo(bill("cim_noticedeposit", "ND002").getBigDecimal("surplusamount")));
    }

    @Test
    public void noticeBookingAndItsCancel() {
        long applyId = id("cim_deposit_apply", "AP001");
        // A processing answer lets the submit succeed but leaves the bill at BP, not TS.
        BankServer.answerStatus("cim_deposit_apply", applyId, BankServer.PROCESSING, "银行处理中");
        assertEquals(EBResultStatusCode.SUCCESS, commit("deposit", "cim_deposit_apply", "AP001").getStatusCode());
        DynamicObject apply = bill("cim_deposit_apply", "AP001");
        assertEquals("BP", apply.getString("bebankstatus"));
        JSONObject booked = BankServer.record("cim_deposit_apply", applyId);
        assertEquals("20240301", booked.getString("drawDate"));
        assertEquals("booked", BankServer.booking(booked.getString("notifyId")).getString("state"));

        // the notice id the bank gave, as the bill holds it once the booking is confirmed
        apply.set("notifyid", booked.getString("notifyId"));
        // The notify id must be saved before the cancel service is built, because the service is
        // given the reloaded bill.
        SaveServiceHelper.save(new DynamicObject[]{apply});
        SyncStatusResult cancel = BeServiceHelper.execute(new NoticeCancelBookingService(bill("cim_deposit_apply", "AP001")));
        assertEquals(EBResultStatusCode.SUCCESS, cancel.getStatusCode());
        apply = bill("cim_deposit_apply", "AP001");
        assertTrue(apply.getBoolean("iscancel"));
        assertEquals("1", apply.getString("cancelstatus"));
        assertEquals("cancelled", BankServer.booking(booked.getString("notifyId")).getString("state"));

        // A second cancel of the cancelled booking gives cancelstatus 3, with the bank's reply in
        // returnmsg.
        BeServiceHelper.execute(new NoticeCancelBookingService(bill("cim_deposit_apply", "AP001")));
        apply = bill("cim_deposit_apply", "AP001");
        assertEquals("3", apply.getString("cancelstatus"));
        assertTrue(apply.getString("returnmsg").startsWith("通知单已支取或已撤销"));
    }

    @Test
    public void statusQueryAndStatusUpdate() {
        long depositId = id("cim_deposit", "DP001");
        // The bank's record turns to success only after the submit, so only the query service can
        // move DP001 from BP to TS.
        BankServer.answerStatus("cim_deposit", depositId, BankServer.PROCESSING, "银行处理中");
        commit("deposit", "cim_deposit", "DP001");
        assertEquals("BP", bill("cim_deposit", "DP001").getString("bebankstatus"));
        BankServer.setStatus("cim_deposit", depositId, BankServer.SUCCESS, "交易成功");
        EBResult query = BeServiceHelper.execute(new DepositQueryService(bill("cim_deposit", "DP001")));
        assertEquals(EBResultStatusCode.SUCCESS, query.getStatusCode());
        assertEquals("TS", bill("cim_deposit", "DP001").getString("bebankstatus"));

        // On a TS bill, the update asks the bank to mark the transaction failed.
        EBResult update = BeServiceHelper.execute(new UpdateStatusService(bill("cim_deposit", "DP001")));
        assertEquals(EBResultStatusCode.SUCCESS, update.getStatusCode());
        assertEquals(BankServer.FAIL, BankServer.status("cim_deposit", depositId));

        // DP002 was never submitted, so the query fails on empty details and the bill keeps NC.
        EBResult nothing = BeServiceHelper.execute(new DepositQueryService(bill("cim_deposit", "DP002")));
        assertEquals(EBResultStatusCode.ERROR, nothing.getStatusCode());
        assertEquals("同步状态时，银企返回的明细为空。请查看同步日志详情。", nothing.getErrMsg());
        assertEquals("NC", bill("cim_deposit", "DP002").getString("bebankstatus"));
    }

    @Test
    public void bankErrorAndBankRollback() {
        // An error answer keeps the bank's own text and leaves the bill at NC.
        BankServer.answerError("cim_deposit", id("cim_deposit", "DP001"), "E01", "银行系统繁忙");
        SyncStatusResult error = commit("deposit", "cim_deposit", "DP001");
        assertEquals(EBResultStatusCode.ERROR, error.getStatusCode());
        assertEquals("银行系统繁忙", error.getErrMsg());
        assertEquals("NC", bill("cim_deposit", "DP001").getString("bebankstatus"));

        // A rollback reports ROLLBACK, blanks the bank status and clears the submit time.
        BankServer.answerRollback("cim_noticedeposit", id("cim_noticedeposit", "ND001"), "账户冻结，未受理");
        SyncStatusResult rollback = commit("deposit", "cim_noticedeposit", "ND001");
        assertEquals(EBResultStatusCode.ROLLBACK, rollback.getStatusCode());
        assertEquals("账户冻结，未受理", rollback.getErrMsg());
        DynamicObject notice = bill("cim_noticedeposit", "ND001");
        assertTrue(notice.getString("bebankstatus").trim().isEmpty());
        assertNull(notice.getDate("submittime"));
    }
}
