/*
 * Covers wealth-product subscription and redemption sent to the bank, the query that updates a
 * bill still waiting, and the status change asked of the bank by hand. It reuses the load, lookup
 * and submit helpers of OnlineDepositBankTest. Each test starts from finsubscribe.json and one
 * bank holding.
 */
package kd.tmc.cim.online;

import static kd.tmc.cim.online.OnlineDepositBankTest.bill;
import static kd.tmc.cim.online.OnlineDepositBankTest.commit;
import static kd.tmc.cim.online.OnlineDepositBankTest.id;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.bussiness.opservice.ebservice.service.finsubscribe.FinSubscribeQueryService;
import kd.tmc.cim.bussiness.opservice.ebservice.service.finsubscribe.FinSubscribeUpdateStatusService;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import standin.bank.BankServer;

/** Wealth-product subscription and redemption sent to the bank, queried and changed by hand. */
public class OnlineFinSubscribeBankTest {

    @Before
    public void setUp() throws IOException {
        OnlineDepositBankTest.load("finsubscribe.json");
        // Holding FS-HOLD-1 for product PRD01 starts at 60000, and the redemption amounts below
        // are measured from it.
        BankServer.addHolding("FS-HOLD-1", "6225000001", "PRD01", new BigDecimal("60000"), new BigDecimal("60000"));
    }

    @Test
    public void onlineSubscriptionBuysTheProduct() {
        // A successful subscription ends at TS and subscribe_done, and the bank keeps a holding of
        // PRD01 under the bill's reqnbr.
        assertEquals(EBResultStatusCode.SUCCESS, commit("finsubscribe", "cim_finsubscribe", "FS001").getStatusCode());
        DynamicObject sub = bill("cim_finsubscribe", "FS001");
        assertEquals("TS", sub.getString("bebankstatus"));
        assertEquals("subscribe_done", sub.getString("finservicestatus"));
        JSONObject holding = BankServer.holding(sub.getString("reqnbr"));
        assertEquals("PRD01", holding.getString("productCode"));
        assertEquals("2", BankServer.received().get(0).getJSONObject("body").getJSONArray("details")
                .getJSONObject(0).getString("follFlag"));
    }

    @Test
    public void subscriptionQueryAndStatusUpdate() {
        long subId = id("cim_finsubscribe", "FS001");
        // After a processing answer the bill stays at subscribe_ing until the bank's record turns
        // to success and the query runs.
        BankServer.answerStatus("cim_finsubscribe", subId, BankServer.PROCESSING, "银行处理中");
        commit("finsubscribe", "cim_finsubscribe", "FS001");
        assertEquals("subscribe_ing", bill("cim_finsubscribe", "FS001").getString("finservicestatus"));
        BankServer.setStatus("cim_finsubscribe", subId, BankServer.SUCCESS, "交易成功");
        EBResult query = BeServiceHelper.execute(new FinSubscribeQueryService(bill("cim_finsubscribe", "FS001")));
        assertEquals(EBResultStatusCode.SUCCESS, query.getStatusCode());
        assertEquals("subscribe_done", bill("cim_finsubscribe", "FS001").getString("finservicestatus"));

        // the bill is TS, so the change asks the bank to mark the transaction failed (12)
        EBResult update = BeServiceHelper.execute(new FinSubscribeUpdateStatusService(bill("cim_finsubscribe", "FS001"), "银行退款"));
        // The change reports ERROR carrying the reason handed to the service, and writes the same
        // reason to the bill's returnmsg.
        assertEquals(EBResultStatusCode.ERROR, update.getStatusCode());
        assertEquals("银行退款", update.getErrMsg());
        assertEquals(BankServer.FAIL, BankServer.status("cim_finsubscribe", subId));
        assertEquals("银行退款", bill("cim_finsubscribe", "FS001").getString("returnmsg"));

        // FS002 has no transaction at the bank, so its query gets the empty-detail message and the
        // bill stays NC.
        EBResult nothing = BeServiceHelper.execute(new FinSubscribeQueryService(bill("cim_finsubscribe", "FS002")));
        assertEquals("同步状态时，银企返回的明细为空。请查看同步日志详情。", nothing.getErrMsg());
        assertEquals("NC", bill("cim_finsubscribe", "FS002").getString("bebankstatus"));
    }

    @Test
    public void onlineRedemptionTakesFromTheHolding() {
        // Both FS002 and the holding drop from 60000 to 40000, so 20000 was redeemed, and FS002
        // becomes partly subscribed.
        assertEquals(EBResultStatusCode.SUCCESS, commit("finsubscribe", "cim_redeem", "RD001").getStatusCode());
        assertEquals("TS", bill("cim_redeem", "RD001").getString("bebankstatus"));
        DynamicObject sub = bill("cim_finsubscribe", "FS002");
        assertEquals(0, new BigDecimal("40000").compareTo(sub.getBigDecimal("surplusamount")));
        assertEquals("subscribe_part", sub.getString("finservicestatus"));
        assertEquals(0, new BigDecimal("40000").compareTo(BankServer.holding("FS-HOLD-1").getBigDecimal("amount")));

        DynamicObject again = bill("cim_redeem", "RD001");
        // A redemption of 50000 is more than the 40000 still held, so the resubmit ends at TF with
        // the over-holding message.
        again.set("amount", new BigDecimal("50000"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{again});
        commit("finsubscribe", "cim_redeem", "RD001");
        assertEquals("TF", bill("cim_redeem", "RD001").getString("bebankstatus"));
        assertEquals("赎回金额超过持有金额。", bill("cim_redeem", "RD001").getString("returnmsg"));
    }
}
