/*
 * Tests push audited releases to cas_recbill receipt bills through the consistency service. They
 * call it as an auto-push caller does, with the release ids, the release entity name and a
 * PushCasBillDtxCallback. asyncPush builds that request for a single release. The tests then query
 * receipts by sourcebillid, check the link recorded from release to receipt, and check that
 * DtxRunner recorded no failed transaction. Repeated runs, and receipts saved beforehand by the
 * list push, are both covered, so the service must neither duplicate receipts nor leave saved ones
 * unreceived.
 */
package kd.tmc.cim.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.host.ops.DtxRunner;
import kd.bos.host.ops.LinkStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.cim.mservice.consistency.helper.CimConsistencyServiceHelper;

/** A release pushed to a receipt bill through the consistency service, as an auto-push caller starts it. */
public class ReleaseReceiptTest extends ReleaseTestBase {

    /**
     * R1 is audited with a total of 30120.5 against an amount of 30000; R2 is only submitted.
     */
    private static final String RELEASES = """
        {"cim_release": [
          {"billno": "R1", "billstatus": "C", "finbillno": "D1", "org": "O1", "finorginfo": "BK1", "investvarieties": "FIX",
           "currency": "CNY", "amount": 30000, "totalamount": 30120.5, "redeemdate": "2024-03-01"},
          {"billno": "R2", "billstatus": "B", "finbillno": "D1", "org": "O1", "finorginfo": "BK1", "investvarieties": "FIX",
           "currency": "CNY", "amount": 20000, "totalamount": 20000, "redeemdate": "2024-06-01"}]}""";

    /**
     * Builds a release_asyncPushRec request for one release id, with the callback that handles the
     * pushed receipt, and runs it.
     */
    private static void asyncPush(String billNo) {
        CimConsistencyInfo info = CimConsistencyInfo.build("release_asyncPushRec", "releaseBillPushRecService",
                List.of(bill("cim_release", billNo).getPkValue())).setCimEntityName("cim_release")
                .setCallback(new PushCasBillDtxCallback());
        CimConsistencyServiceHelper.asyncPush(info);
    }

    @Test
    public void auditedReleaseBecomesAReceivedReceipt() {
        load(RELEASES);
        asyncPush("R1");
        Object releaseId = bill("cim_release", "R1").getPkValue();
        List<DynamicObject> recBills = Store.query("cas_recbill", new QFilter("sourcebillid", "=", releaseId));
        assertEquals(1, recBills.size());
        assertEquals("C", recBills.get(0).getString("billstatus"));
        // The received amount is the release's total of 30120.5, not its amount of 30000.
        assertEquals(0, new BigDecimal("30120.5").compareTo(recBills.get(0).getBigDecimal("actrecamt")));
        assertTrue(LinkStore.findTargets("cim_release", releaseId, "cas_recbill").get("cas_recbill")
                .contains((Long) recBills.get(0).getPkValue()));
        // An empty failure list means the transaction the callback ran was not recorded as failed.
        assertTrue(DtxRunner.failed().isEmpty());
        // a second run finds the receipt and pushes no other
        asyncPush("R1");
        // The second run for R1 leaves exactly one receipt in the store.
        assertEquals(1, Store.loadAll("cas_recbill").size());
    }

    @Test
    public void unauditedReleaseIsNotPushed() {
        load(RELEASES);
        OperationResult pushed = op("pushandsaverec", "cim_release", "R2");
        // R2 is in status B, so the operation refuses it before any receipt is created.
        assertFalse(pushed.isSuccess());
        assertTrue(msg(pushed).contains("已审核状态才能执行该操作。"));
        assertEquals(0, Store.loadAll("cas_recbill").size());
    }

    /** A receipt bill saved before the run is driven to received along with the one the run pushes. */
    @Test
    public void savedReceiptIsReceivedWithANewlyPushedOne() {
        load(RELEASES);
        // R3 is audited and has no receipt yet; the run below must push one for it.
        DataLoader.load("{\"cim_release\": [{\"billno\": \"R3\", \"billstatus\": \"C\", \"finbillno\": \"D1\", \"org\": \"O1\","
                + " \"finorginfo\": \"BK1\", \"investvarieties\": \"FIX\", \"currency\": \"CNY\", \"amount\": 10000,"
                + " \"totalamount\": 10000, \"redeemdate\": \"2024-04-01\"}]}");
        assertTrue(op("pushandsaverec", "cim_release", "R1").isSuccess());
        // The list operation only saves the receipt, leaving it in status A.
        assertEquals("A", Store.loadAll("cas_recbill").get(0).getString("billstatus"));
        CimConsistencyServiceHelper.asyncPush(CimConsistencyInfo.build("release_asyncPushRec", "releaseBillPushRecService",
                List.of(bill("cim_release", "R1").getPkValue(), bill("cim_release", "R3").getPkValue()))
                .setCimEntityName("cim_release").setCallback(new PushCasBillDtxCallback()));
        List<DynamicObject> recBills = Store.loadAll("cas_recbill");
        assertEquals(2, recBills.size());
        // Both receipts reach C: the one saved for R1 and the one pushed for R3. The assertion
        // message names each receipt's source release.
        for (DynamicObject recBill : recBills) {
            assertEquals(recBill.getString("sourcebillid"), "C", recBill.getString("billstatus"));
        }
        assertTrue(DtxRunner.failed().isEmpty());
    }
}
