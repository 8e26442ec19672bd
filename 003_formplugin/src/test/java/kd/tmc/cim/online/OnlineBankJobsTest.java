/*
 * Follows deposits, notice deposits, bookings, releases, subscriptions and redemptions after they
 * are sent to BankServer, checking both the status written back to each bill and the bank's own
 * record. Operations run either directly on an entity or as an online page forwards them with the
 * id in selectRowId, and lists need a bill selected again before each operation. Several tests
 * preset the bank's answer with answerStatus so the commit leaves the bill at NC, then change the
 * bank's status and sync to see TS written back.
 */
package kd.tmc.cim.online;

import static kd.tmc.cim.online.OnlineDepositBankTest.bill;
import static kd.tmc.cim.online.OnlineDepositBankTest.commit;
import static kd.tmc.cim.online.OnlineDepositBankTest.id;
import static kd.tmc.cim.online.OnlineListTest.billNos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import standin.bank.BankServer;

/** The jobs that follow a bill at the bank, through the operations and pages that run them. */
public class OnlineBankJobsTest {

    /** The operation of an online page on one selected bill, as the page forwards it. */
    static OperationResult onPage(String key, String page, long id) {
        OperateOption option = OperateOption.create();
        // The page operation reads its selection from selectRowId, formatted as a bracketed list,
        // for example id 42 becomes [42], besides the id passed as the target.
        option.setVariableValue("selectRowId", "[" + id + "]");
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, page, new Object[]{id}, option);
    }

    static OperationResult op(String key, String entity, String billNo) {
        // Bill numbers are resolved through OnlineDepositBankTest.id, so callers name bills as in
        // the data files.
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, entity, new Object[]{id(entity, billNo)}, OperateOption.create());
    }

    @Test
    public void syncWritesBackADepositTheBankNowHoldsAsDone() {
        OnlineDepositBankTest.load("deposit.json");
        long depositId = id("cim_deposit", "DP001");
        // The bank answers the commit with an unknown result, leaving the deposit at NC; setting
        // SUCCESS afterwards changes only the bank's record until a sync reads it.
        BankServer.answerStatus("cim_deposit", depositId, BankServer.UNKNOWN, "结果未知");
        commit("deposit", "cim_deposit", "DP001");
        assertEquals("NC", bill("cim_deposit", "DP001").getString("bebankstatus"));
        BankServer.setStatus("cim_deposit", depositId, BankServer.SUCCESS, "交易成功");

        // The sync run through the current-to-fixed page marks the deposit TS and fills
        // expiredate, checked as 2024-07-10 through the %tF date format.
        assertTrue(onPage("syncstatus", "cim_current_to_fixed", depositId).isSuccess());
        DynamicObject deposit = bill("cim_deposit", "DP001");
        assertEquals("TS", deposit.getString("bebankstatus"));
        assertEquals("2024-07-10", String.format("%tF", deposit.getDate("expiredate")));
    }

    @Test
    public void currentToFixedAndNoticePagesListTheirOnlineBillsAndSyncThem() throws Exception {
        OnlineDepositBankTest.load("deposit.json");
        ListView fixed = Lists.open("cim_current_to_fixed");
        // Each page lists its own online bills: the fixed page two deposits, the notice page DP003
        // together with the notice deposits.
        assertEquals(List.of("DP001", "DP002"), billNos(fixed));
        ListView notice = Lists.open("cim_current_to_notice");
        assertEquals(List.of("DP003", "ND001", "ND002"), billNos(notice));

        long noticeId = id("cim_noticedeposit", "ND001");
        BankServer.answerStatus("cim_noticedeposit", noticeId, BankServer.PROCESSING, "银行处理中");
        commit("deposit", "cim_noticedeposit", "ND001");
        BankServer.setStatus("cim_noticedeposit", noticeId, BankServer.SUCCESS, "交易成功");
        notice.select("ND001");
        // The list syncs the selected row; PROCESSING at commit had left ND001 unconfirmed until
        // now.
        assertTrue(notice.invokeOperation("syncstatus").isSuccess());
        assertEquals("TS", bill("cim_noticedeposit", "ND001").getString("bebankstatus"));
    }

    @Test
    public void cancelFromTheBookingPageCancelsAtTheBankAndDropsTheRelease() throws Exception {
        OnlineDepositBankTest.load("bank.json");
        // The notice deposit and its release are sent before the booking, whose commit then yields
        // exactly one release pushed from it.
        op("commitbe", "cim_noticedeposit", "ND1");
        op("commitbe", "cim_noticerelease", "NR1");
        assertTrue(op("commitbe", "cim_deposit_apply", "AP1").isSuccess());
        Long[] releases = TmcBotpHelper.getTargetBillIds("cim_deposit_apply", id("cim_deposit_apply", "AP1"), "cim_noticerelease");
        assertEquals(1, releases.length);

        ListView list = Lists.open("cim_noticetocur_booking");
        list.select("AP1");
        // Cancelling marks the apply cancelled with cancelstatus 1, cancels the booking at the
        // bank by notifyid and deletes the pushed release; a second cancel is refused as already
        // done.
        assertTrue(list.invokeOperation("cancelstatus").isSuccess());
        DynamicObject apply = bill("cim_deposit_apply", "AP1");
        assertTrue(apply.getBoolean("iscancel"));
        assertEquals("1", apply.getString("cancelstatus"));
        assertEquals("cancelled", BankServer.booking(apply.getString("notifyid")).getString("state"));
        assertNull(Store.load("cim_noticerelease", releases[0]));
        list.select("AP1");
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(list.invokeOperation("cancelstatus")).contains("已经操作过撤销通知。"));
    }

    @Test
    public void okOfTheStatusFormChangesTheStatusAtTheBankAndClosesTheForm() throws Exception {
        OnlineDepositBankTest.load("bank.json");
        long depositId = id("cim_deposit", "DP1");
        BankServer.answerStatus("cim_deposit", depositId, BankServer.UNKNOWN, "结果未知");
        op("commitbe", "cim_deposit", "DP1");
        ListView list = Lists.open("cim_current_to_fixed");
        list.select("DP1");
        // modifystatus opens a status form whose OK sets SUCCESS at the bank and closes it, but
        // the bill only turns TS after the later sync.
        list.invokeOperation("modifystatus");
        HostFormView form = list.openShownForm(list.getShownForms().get(0));
        form.click("btnok");
        assertTrue(form.isClosed());
        assertEquals(BankServer.SUCCESS, BankServer.status("cim_deposit", depositId));
        list.select("DP1");
        assertTrue(list.invokeOperation("syncstatus").isSuccess());
        assertEquals("TS", bill("cim_deposit", "DP1").getString("bebankstatus"));
    }

    @Test
    public void savingAStatusChangeRecordChangesTheSourceBillAtTheBank() {
        OnlineDepositBankTest.load("bank.json");
        // The subscription is committed first so the status change record has a bank transaction
        // to act on.
        commit("finsubscribe", "cim_finsubscribe", "FS1");
        assertEquals("TS", bill("cim_finsubscribe", "FS1").getString("bebankstatus"));
        // the bank marks the subscription failed; the bill keeps its status until the next sync
        assertEquals("银行已退款 ", TmcOperateServiceHelper.decodeErrorMsg(op("save", "cim_finupdatestat", "FU1")));
        // The bank now holds FAIL, the subscription takes the bank's message as returnmsg without
        // the trailing space the decoded error shows, and FU1 stays at billstatus A.
        assertEquals(BankServer.FAIL, BankServer.status("cim_finsubscribe", 8101L));
        assertEquals("银行已退款", bill("cim_finsubscribe", "FS1").getString("returnmsg"));
        assertEquals("A", bill("cim_finupdatestat", "FU1").getString("billstatus"));
    }

    @Test
    public void releasesAreSentToTheBankFromTheirLists() throws Exception {
        OnlineDepositBankTest.load("bank.json");
        op("commitbe", "cim_deposit", "DP1");
        op("commitbe", "cim_noticedeposit", "ND1");
        ListView releases = Lists.open("cim_release_list");
        releases.select("RL1");
        assertTrue(releases.invokeOperation("commitbe").isSuccess());
        assertEquals("TS", bill("cim_release", "RL1").getString("bebankstatus"));
        // Once the bank accepts the release, the deposit's surplus amount is 60000.
        assertEquals(0, new BigDecimal("60000").compareTo(bill("cim_deposit", "DP1").getBigDecimal("surplusamount")));

        ListView notices = Lists.open("cim_noticerelease_list");
        notices.select("NR1");
        assertTrue(notices.invokeOperation("commitbe").isSuccess());
        assertEquals("TS", bill("cim_noticerelease", "NR1").getString("bebankstatus"));
        // The notice release is checked on the bank balance of the notice deposit's finaccount,
        // 250000; sending it again is refused with the unfinished-bill message.
        assertEquals(0, new BigDecimal("250000").compareTo(BankServer.account(bill("cim_noticedeposit", "ND1").getString("finaccount")).getBigDecimal("balance")));
        notices.select("NR1");
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(notices.invokeOperation("commitbe")).contains("有未完成的存款业务单据"));
    }

    @Test
    public void subscriptionsAndRedemptionsAreSentToTheBank() {
        OnlineDepositBankTest.load("bank.json");
        assertTrue(op("commitbe", "cim_finsubscribe", "FS1").isSuccess());
        DynamicObject sub = bill("cim_finsubscribe", "FS1");
        assertEquals("TS", sub.getString("bebankstatus"));
        // The bank holding is found by the subscription's reqnbr and records product PRD01.
        assertEquals("PRD01", BankServer.holding(sub.getString("reqnbr")).getString("productCode"));
        assertTrue(op("commitbe", "cim_redeem", "RD1").isSuccess());
        assertEquals("TS", bill("cim_redeem", "RD1").getString("bebankstatus"));
        // After the redemption the subscription's surplus is 30000, and a repeat commit is refused
        // like the repeat release.
        assertEquals(0, new BigDecimal("30000").compareTo(bill("cim_finsubscribe", "FS1").getBigDecimal("surplusamount")));
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(op("commitbe", "cim_redeem", "RD1")).contains("有未完成的存款业务单据"));
    }

    @Test
    public void aBookingTheBankTookStaysUnconfirmedWhenItsWriteBackFailsAndIsSyncedLater() {
        OnlineDepositBankTest.load("bank.json");
        op("commitbe", "cim_noticedeposit", "ND1");
        // NR1, drawn from the same notice deposit, is still unsent: the booking's release is refused
        OperationResult booking = op("commitbe", "cim_deposit_apply", "AP1");
        // The bank takes the booking and shows SUCCESS, but writing back its release fails because
        // NR1 is unsent, so the apply stays NC with no release and the error asks for a failed
        // resubmit first.
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(booking).contains("请先进行失败重提"));
        long applyId = id("cim_deposit_apply", "AP1");
        assertEquals("NC", bill("cim_deposit_apply", "AP1").getString("bebankstatus"));
        assertEquals(BankServer.SUCCESS, BankServer.status("cim_deposit_apply", applyId));
        assertEquals(0, TmcBotpHelper.getTargetBillIds("cim_deposit_apply", applyId, "cim_noticerelease").length);

        op("commitbe", "cim_noticerelease", "NR1");
        // With NR1 sent, syncing from the booking page writes TS back and creates the release that
        // failed before.
        assertTrue(onPage("syncstatus", "cim_noticetocur_booking", applyId).isSuccess());
        assertEquals("TS", bill("cim_deposit_apply", "AP1").getString("bebankstatus"));
        assertEquals(1, TmcBotpHelper.getTargetBillIds("cim_deposit_apply", applyId, "cim_noticerelease").length);
    }

    @Test
    public void aDepositTheBankNeverGotStaysUnconfirmedAndItsStatusCannotBeChanged() throws Exception {
        OnlineDepositBankTest.load("bank.json");
        ListView list = Lists.open("cim_current_to_fixed");
        list.select("DP2");
        // DP2 was never sent, so the bank has no detail: sync reports the empty detail and leaves
        // it at NC.
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(list.invokeOperation("syncstatus")).contains("银企返回的明细为空"));
        assertEquals("NC", bill("cim_deposit", "DP2").getString("bebankstatus"));

        list.select("DP2");
        list.invokeOperation("modifystatus");
        HostFormView form = list.openShownForm(list.getShownForms().get(0));
        // OK then fails with the empty-detail error as the first message, so the form stays open
        // and the bill stays NC.
        form.click("btnok");
        assertFalse(form.isClosed());
        assertEquals("error: 修改状态时，银企返回的明细为空。请查看同步日志获取详情。", form.getMessages().get(0));
        assertEquals("NC", bill("cim_deposit", "DP2").getString("bebankstatus"));
    }
}
