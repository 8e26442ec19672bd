/*
 * Sends deposits to the bank with commitbe and recommitbe and syncs their bank status with
 * syncstatus, using BankServer to see which requests arrived. The bank status written back (TS,
 * NC, blank or BP) follows each fixture deposit's planned bank answer. A second commit of the same
 * deposit is refused before it reaches the bank. sync passes the list selection as the selectRowId
 * option.
 */
package kd.tmc.cim.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.host.Store;
import standin.bank.BankServer;

/** Committing deposits to the bank, committing again, and syncing their bank status. */
public class DepositBankTest extends DepositTestBase {

    @Test
    public void commitSendsTheDepositAndWritesTheBankAnswerBack() {
        load("");
        assertTrue(op("commitbe", "cim_deposit", "DP003").isSuccess());
        DynamicObject dp = bill("cim_deposit", "DP003");
        assertEquals("TS", dp.getString("bebankstatus"));
        assertFalse(dp.getString("finaccount").isBlank());
        // The request received for DP003 carries the sub-business type currentToFixed.
        assertEquals("currentToFixed", BankServer.received("cim_deposit", dp.getPkValue()).get(0).getString("subBizType"));
        OperationResult again = op("commitbe", "cim_deposit", "DP003");
        assertFalse(again.isSuccess());
        assertTrue(msg(again), msg(again).contains("有未完成的存款业务单据, 不允许再次提交银企。"));
        // Only one request arrived in all, so the refused second commit never reached the bank.
        assertEquals(1, BankServer.received().size());
    }

    @Test
    public void theBankAnswersTheDataFilePlannedAreWrittenBack() {
        load("");
        // Three answers are traced: an error sets NC and reports the bank's message, a rollback
        // reports its message and leaves bebankstatus blank, and a success sets BP.
        OperationResult error = op("commitbe", "cim_deposit", "DP005");
        assertTrue(msg(error), msg(error).contains("账户已冻结"));
        assertEquals("NC", bill("cim_deposit", "DP005").getString("bebankstatus"));
        OperationResult rollback = op("commitbe", "cim_deposit", "DP006");
        assertTrue(msg(rollback), msg(rollback).contains("账户冻结，未受理"));
        assertTrue(bill("cim_deposit", "DP006").getString("bebankstatus").isBlank());
        assertTrue(op("commitbe", "cim_deposit", "DP007").isSuccess());
        assertEquals("BP", bill("cim_deposit", "DP007").getString("bebankstatus"));
    }

    @Test
    public void recommitCopiesTheDepositAsANewBill() {
        load("");
        // Recommit marks the original as resubmitted and saves one copy linked back by
        // srcdepositid. The copy is in status A with subscribe_ing and no bank status.
        assertTrue(op("recommitbe", "cim_deposit", "DP003").isSuccess());
        assertTrue(bill("cim_deposit", "DP003").getBoolean("isresubmit"));
        List<DynamicObject> copies = Store.query("cim_deposit", new QFilter("srcdepositid", "=", id("cim_deposit", "DP003")));
        assertEquals(1, copies.size());
        assertEquals("A", copies.get(0).getString("billstatus"));
        assertEquals("subscribe_ing", copies.get(0).getString("bizstatus"));
        assertEquals("", copies.get(0).getString("bebankstatus").trim());
    }

    @Test
    public void syncFromTheOnlineListChecksTheBankStatusOfSmallIdsToo() {
        // The fixed ids 5001 and 5002 let the selectRowId text name the rows directly. DP030 has
        // bank status OS and DP031 has TS, and only DP031 is refused.
        load("{\"cim_deposit\": [{\"id\": 5001, \"billno\": \"DP030\", \"billstatus\": \"C\", \"tradechannel\": \"online\","
                + " \"bebankstatus\": \"OS\"}, {\"id\": 5002, \"billno\": \"DP031\", \"billstatus\": \"C\","
                + " \"tradechannel\": \"online\", \"bebankstatus\": \"TS\"}]}");
        // DP030 passes the check (the bank is then asked about a bill it cannot be sent)
        assertFalse(msg(sync("[5001]")).contains("只有操作状态为"));
        OperationResult done = sync("[5002]");
        assertFalse(done.isSuccess());
        assertTrue(msg(done), msg(done).contains("只有操作状态为银企处理中或银行处理中或交易未确认的单据才能同步状态。"));
    }

    private static OperationResult sync(String selectRowId) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("selectRowId", selectRowId);
        // The operation runs on cim_current_to_fixed with DP030 as the named bill, while the rows
        // that are checked come from selectRowId.
        return op("syncstatus", "cim_current_to_fixed", "DP030", option);
    }
}
