package kd.tmc.cim.online;

import static kd.tmc.cim.online.OnlineDepositBankTest.bill;
import static kd.tmc.cim.online.OnlineDepositBankTest.commit;
import static kd.tmc.cim.online.OnlineDepositBankTest.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import standin.bank.BankServer;

/** The jobs that follow a bill at the bank, through the operations and pages that run them. */
public class OnlineBankJobsTest {

    /** The operation of an online page on one selected bill, as the page forwards it. */
    static OperationResult onPage(String key, String page, long id) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("selectRowId", "[" + id + "]");
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, page, new Object[]{id}, option);
    }

    @Test
    public void syncWritesBackADepositTheBankNowHoldsAsDone() {
        OnlineDepositBankTest.load("deposit.json");
        long depositId = id("cim_deposit", "DP001");
        BankServer.answerStatus("cim_deposit", depositId, BankServer.UNKNOWN, "结果未知");
        commit("deposit", "cim_deposit", "DP001");
        assertEquals("NC", bill("cim_deposit", "DP001").getString("bebankstatus"));
        BankServer.setStatus("cim_deposit", depositId, BankServer.SUCCESS, "交易成功");

        assertTrue(onPage("syncstatus", "cim_current_to_fixed", depositId).isSuccess());
        DynamicObject deposit = bill("cim_deposit", "DP001");
        assertEquals("TS", deposit.getString("bebankstatus"));
        assertEquals("2024-07-10", String.format("%tF", deposit.getDate("expiredate")));
    }
}
