/*
 * Opens the online-processing list views and uses them as a user would: selecting rows, clicking
 * links, running sync, cancel and status-change operations, and following the forms they show.
 * Each test loads its own data file. Bank state is set up through BankServer and the
 * OnlineDepositBankTest submit helper before the list operation is checked. Shown forms and
 * messages build up on the list, so tests read the last message or remove a form once checked.
 */
package kd.tmc.cim.online;

import static kd.tmc.cim.online.OnlineDepositBankTest.bill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import standin.bank.BankServer;

/** The online-processing lists: their rows, status sync, cancel and the status-change forms. */
public class OnlineListTest {

    /**
     * Sorting makes the expected lists independent of the order in which the view returns its
     * rows.
     */
    static List<String> billNos(ListView list) {
        return list.getRows().stream().map(r -> r.getString("billno")).sorted().collect(Collectors.toList());
    }

    @Test
    public void fixedToCurrentListSyncsAndOpensTheStatusForm() throws Exception {
        OnlineDepositBankTest.load("deposit.json");
        ListView list = Lists.open("cim_fixed_to_current");
        assertEquals(List.of("RL001", "RL003"), billNos(list));
        BankServer.openAccount("FXA1", "CNY", new BigDecimal("50000"), new BigDecimal("3.6"), "20240101");
        BankServer.answerStatus("cim_release", OnlineDepositBankTest.id("cim_release", "RL001"), BankServer.PROCESSING, "银行处理中");
        OnlineDepositBankTest.commit("deposit", "cim_release", "RL001");
        // The link opens RL001's bill form. Removing it from the shown forms puts the status form
        // opened later at index 0.
        list.hyperLinkClick("billno", "RL001");
        assertEquals(bill("cim_release", "RL001").getPkValue(),
                ((kd.bos.bill.BillShowParameter) list.getShownForms().remove(0)).getPkId());
        list.select("RL001");
        // The bank still answers processing, so the sync succeeds but RL001 stays at BP.
        assertTrue(list.invokeOperation("syncstatus").isSuccess());
        assertEquals("BP", bill("cim_release", "RL001").getString("bebankstatus"));

        list.select("RL001");
        // On the BP bill, modifystatus only adds a tip asking for a bill that is not yet
        // confirmed. On RL003 it opens cim_modifystatus.
        list.invokeOperation("modifystatus");
        assertEquals("tip: 请选择办理状态为交易未确认的单据。", list.getMessages().get(list.getMessages().size() - 1));
        list.select("RL003");
        list.invokeOperation("modifystatus");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("cim_modifystatus", shown.getFormId());
        HostFormView form = list.openShownForm(shown);
        // The status form is filled from the selected bill: its number, its entity name and an
        // amount caption for releases.
        assertEquals("RL003", form.getModel().getValue("billno"));
        assertEquals("cim_release", form.getModel().getValue("name"));
        assertEquals("解活金额", ((kd.bos.form.field.FieldEdit) form.getControl("amount")).getCaption().toString());
    }

    @Test
    public void noticeToCurrentListRefusesToSyncADoneBill() throws Exception {
        OnlineDepositBankTest.load("deposit.json");
        ListView list = Lists.open("cim_notice_to_current");
        assertEquals(List.of("NR001"), billNos(list));
        // Once NR001 is saved as TS, sync refuses it: only bills still processing at the
        // bank-enterprise side or the bank, or not yet confirmed, may be synced.
        DynamicObject release = bill("cim_noticerelease", "NR001");
        release.set("bebankstatus", "TS");
        SaveServiceHelper.save(new DynamicObject[]{release});
        list.select("NR001");
        OperationResult result = list.invokeOperation("syncstatus");
        assertFalse(result.isSuccess());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(result)
                .contains("只有操作状态为银企处理中或银行处理中或交易未确认的单据才能同步状态。"));
    }

    @Test
    public void bookingListCancelsOnlyADoneBooking() throws Exception {
        OnlineDepositBankTest.load("deposit.json");
        ListView list = Lists.open("cim_noticetocur_booking");
        assertEquals(List.of("AP001"), billNos(list));
        list.select("AP001");
        // Cancel is refused while AP001 is not TS. Once AP001 is saved as TS, the cancel succeeds.
        OperationResult refused = list.invokeOperation("cancelstatus");
        assertFalse(refused.isSuccess());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(refused).contains("只有操作状态为交易成功的记录允许撤销。"));

        DynamicObject apply = bill("cim_deposit_apply", "AP001");
        apply.set("bebankstatus", "TS");
        SaveServiceHelper.save(new DynamicObject[]{apply});
        list.select("AP001");
        assertTrue(list.invokeOperation("cancelstatus").isSuccess());
        // The cancel-status sync then gets the message asking for rows marked cancelled whose
        // cancel is still processing.
        OperationResult sync = list.invokeOperation("synccancelstatus");
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(sync).contains("请选择是否撤销为是&是否撤销成功为处理中的数据。"));
    }

    @Test
    public void finSubscribeListOpensTheStatusChangeList() throws Exception {
        OnlineDepositBankTest.load("finsubscribe.json");
        DynamicObject sub = bill("cim_finsubscribe", "FS001");
        sub.set("bebankstatus", "NC");
        // With FS001 saved as NC, modifystatus opens the cim_finupdatestat list filtered to FS001
        // as source bill.
        SaveServiceHelper.save(new DynamicObject[]{sub});
        ListView list = Lists.open("cim_finsubscribe_online");
        assertEquals(List.of("FS001", "FS002"), billNos(list));
        list.select("FS001");
        list.invokeOperation("modifystatus");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("cim_finupdatestat", shown.getFormId());
        ListView statusList = (ListView) list.openShownForm(shown);
        assertEquals("FS001", statusList.getBillList().getFilterValues().get("sourcebillno"));

        // A change record is built by hand with one entry whose old and new status are both NC, so
        // saving it is refused for showing no change.
        DynamicObject change = kd.bos.host.Store.newObject("cim_finupdatestat");
        change.set("sourcetype", "cim_finsubscribe");
        change.set("sourcebillid", sub.getPkValue());
        DynamicObject row = change.getDynamicObjectCollection("entrys").addNew();
        row.set("bebankstatus", "NC");
        row.set("statusnew", "NC");
        OperationResult same = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cim_finupdatestat",
                new DynamicObject[]{change}, kd.bos.dataentity.OperateOption.create());
        assertEquals("未检测到状态变化, 请修改后在提交。", TmcOperateServiceHelper.decodeErrorMsg(same));
        // A new status of TS with a reason passes the checks, so the request reaches the bank,
        // where FS001 was never submitted in this test.
        row.set("statusnew", "TS");
        row.set("reason", "银行已确认");
        // past the checks the bank is asked, which holds no transaction of FS001
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(TmcOperateServiceHelper.execOperateWithoutThrow("save", "cim_finupdatestat",
                new DynamicObject[]{change}, kd.bos.dataentity.OperateOption.create())).contains("修改状态时，银企返回的明细为空。"));
    }

    @Test
    public void redeemListSyncsTheSelectedBills() throws Exception {
        OnlineDepositBankTest.load("finsubscribe.json");
        BankServer.addHolding("FS-HOLD-1", "6225000001", "PRD01", new BigDecimal("60000"), new BigDecimal("60000"));
        long redeemId = OnlineDepositBankTest.id("cim_redeem", "RD001");
        // RD001 waits at BP. After the bank's record turns to success, the list sync brings it to
        // TS and applies the redemption to FS002.
        BankServer.answerStatus("cim_redeem", redeemId, BankServer.PROCESSING, "银行处理中");
        OnlineDepositBankTest.commit("finsubscribe", "cim_redeem", "RD001");
        assertEquals("BP", bill("cim_redeem", "RD001").getString("bebankstatus"));
        BankServer.setStatus("cim_redeem", redeemId, BankServer.SUCCESS, "交易成功");
        ListView list = Lists.open("cim_redeem_online");
        assertEquals(List.of("RD001"), billNos(list));
        list.select("RD001");
        assertTrue(list.invokeOperation("syncstatus").isSuccess());
        assertEquals("TS", bill("cim_redeem", "RD001").getString("bebankstatus"));
        assertEquals(0, new BigDecimal("40000").compareTo(bill("cim_finsubscribe", "FS002").getBigDecimal("surplusamount")));
        // With nothing selected, modifystatus only adds a tip asking for one row.
        list.select();
        list.invokeOperation("modifystatus");
        assertEquals("tip: 请选择一条数据。", list.getMessages().get(list.getMessages().size() - 1));
    }

    @Test
    public void agreedNoticeReleaseBeforeItsDrawDateIsSubmittedAgainOnlyAfterYes() throws Exception {
        OnlineDepositBankTest.load("deposit.json");
        ListView list = Lists.open("cim_noticerelease_list");
        list.select("NR001");
        // The first submit fails and opens exactly one confirmation. Answering Yes runs the submit
        // again.
        assertFalse(list.invokeOperation("commitbe").isSuccess());
        assertEquals(1, list.getOpenConfirms().size());
        list.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        // the submit runs again and passes the check without asking a second time, using up the pass
        assertTrue(list.getOpenConfirms().isEmpty());
        assertNull(list.getPageCache().get("passCommitBe"));
    }
}
