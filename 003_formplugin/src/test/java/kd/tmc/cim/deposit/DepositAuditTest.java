/*
 * Audits and unaudits deposits through the DepositTestBase helpers and checks what the audit
 * pushes downstream. Auditing DP002 pushes one pay bill and one ifm transfer handling bill, and
 * unaudit removes both; DP001 is audited with no pay bill. DtxRunner.failed lists the distributed
 * transactions that failed. The third test uses that list to show a failed push later blocking
 * unaudit.
 */
package kd.tmc.cim.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.ops.DtxRunner;
import kd.bos.host.ops.LinkStore;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** Audit (with the pay bill pushed through the consistency service) and unaudit of deposits. */
public class DepositAuditTest extends DepositTestBase {

    @Test
    public void auditOfASettleCentreDepositPaysThroughAPayBill() {
        load("");
        Object dp = id("cim_deposit", "DP002");
        assertTrue(op("audit", "cim_deposit", "DP002").isSuccess());
        assertEquals("subscribe_done", bill("cim_deposit", "DP002").getString("bizstatus"));
        Long[] payBills = TmcBotpHelper.getTargetBillIds("cim_deposit", dp, "cas_paybill");
        assertEquals(1, payBills.length);
        DynamicObject payBill = Store.load("cas_paybill", payBills[0]);
        assertEquals("C", payBill.getString("billstatus"));
        assertEquals(0, bill("cim_deposit", "DP002").getBigDecimal("amount").compareTo(payBill.getBigDecimal("actpayamt")));
        // The deposit's paybill field holds the id of the pay bill pushed for it.
        assertEquals(payBills[0].longValue(), bill("cim_deposit", "DP002").getLong("paybill"));
        assertEquals(1, TmcBotpHelper.getTargetBillIds("ifm_deposit", dp, "ifm_transhandlebill").length);
        // An empty failure list shows that the distributed push ran to completion.
        assertTrue(DtxRunner.failed().isEmpty());

        assertTrue(op("unaudit", "cim_deposit", "DP002").isSuccess());
        assertEquals("A", bill("cim_deposit", "DP002").getString("billstatus"));
        assertEquals("subscribe_ing", bill("cim_deposit", "DP002").getString("bizstatus"));
        assertTrue(Store.loadAll("cas_paybill").isEmpty());
        // the pay bill's delete wrote back: the deposit no longer holds it
        assertEquals(0L, bill("cim_deposit", "DP002").getLong("paybill"));
        // The amount locked for payment is released along with the link.
        assertEquals(0, bill("cim_deposit", "DP002").getBigDecimal("lockpayamt").signum());
        assertTrue(Store.loadAll("ifm_transhandlebill").isEmpty());
    }

    @Test
    public void aBankDepositIsAuditedWithoutPayBill() {
        load("");
        // DP001 is submitted before the audit, and the audit that follows pushes no pay bill.
        assertTrue(op("submit", "cim_deposit", "DP001").isSuccess());
        assertTrue(op("audit", "cim_deposit", "DP001").isSuccess());
        assertEquals("subscribe_done", bill("cim_deposit", "DP001").getString("bizstatus"));
        assertEquals(0, TmcBotpHelper.getTargetBillIds("cim_deposit", id("cim_deposit", "DP001"), "cas_paybill").length);
    }

    @Test
    public void aFailedPushBlocksTheUnaudit() {
        // A pay bill PB-OLD that is already linked to DP002 makes the pushed pay bill clash. The
        // audit itself still reports success, but the push is recorded as failed with a message
        // naming PB-OLD.
        load("{\"cas_paybill\": [{\"billno\": \"PB-OLD\", \"billstatus\": \"A\"}]}");
        LinkStore.add("cim_deposit", id("cim_deposit", "DP002"), "cas_paybill", id("cas_paybill", "PB-OLD"));
        assertTrue(op("audit", "cim_deposit", "DP002").isSuccess());
        List<DtxRunner.Failed> failed = DtxRunner.failed();
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).error(), failed.get(0).error().contains("已存在下游付款处理单据:PB-OLD。"));
        // Unaudit looks at the recorded transaction and refuses while it has failed or is still
        // running.
        OperationResult unaudit = op("unaudit", "cim_deposit", "DP002");
        assertFalse(unaudit.isSuccess());
        assertTrue(msg(unaudit), msg(unaudit).contains("审核下推付款处理的分布式事务执行失败或正在执行中，请稍后重试。"));
    }
}
