/*
 * Drives deposit-revenue bill REV_S1 through its push, confirm, save and delete operations, then
 * checks the bills they leave behind. Every test first reloads the revenue fixture in setUp. It
 * runs operations through op, which returns the OperationResult instead of throwing, so a refusal
 * can be asserted. It reads the produced bills through target, which follows the link records from
 * REV_S1 to the wanted entity.
 */
package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.ops.DtxRunner;
import kd.bos.host.ops.LinkStore;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** Revenue bills pushed on to a receipt bill and to the settlement centre. */
public class RevenuePushTest {
    /**
     * Id of the revenue bill every test acts on; Store.load and LinkStore look it up in the data
     * loaded from /revenue/data.json.
     */
    private static final long REV_S1 = 1100000000101L;

    /**
     * Runs before every test and loads the revenue fixture again.
     */
    @Before
    public void setUp() throws Exception {
        TestData.load("/revenue/data.json", "");
    }

    /**
     * Runs one operation on a single bill id with a fresh OperateOption; callers either read
     * isSuccess or hand the result to decodeErrorMsg for the message text.
     */
    private static OperationResult op(String key, String entity, Object id) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, entity, new Object[]{id}, OperateOption.create());
    }

    private static DynamicObject target(String entity) {
        // Takes the first id linked from REV_S1 to the entity; with no such link the get or next
        // call fails, so it is only called after an operation that makes the link.
        Long id = LinkStore.findTargets("cim_dptrevenue", REV_S1, entity).get(entity).iterator().next();
        return Store.load(entity, id);
    }

    @Test
    public void auditedRevenueGivesReceiptBillOnlyWithAccount() {
        assertTrue(op("push2rec", "cim_dptrevenue", REV_S1).isSuccess());
        DynamicObject rec = target("cas_recbill");
        assertEquals(REV_S1, rec.getLong("sourcebillid"));
        assertEquals("6222000011112222", rec.getString("recaccount"));
        // compareTo is used rather than equals, so amounts that differ only in scale still match;
        // the receipt's actrecamt must equal the revenue's actpreinstamt, and the signum check
        // below rules out both being zero.
        assertEquals(0, Store.load("cim_dptrevenue", REV_S1).getBigDecimal("actpreinstamt")
                .compareTo(rec.getBigDecimal("actrecamt")));
        assertEquals(1, rec.getBigDecimal("actrecamt").signum());

        // The receiving account is cleared and stored, and the push is run again; it must now fail
        // with the empty-account message, so the receipt depends on recaccount.
        DynamicObject revenue = Store.load("cim_dptrevenue", REV_S1);
        revenue.set("recaccount", null);
        Store.save(revenue);
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(op("push2rec", "cim_dptrevenue", REV_S1))
                .contains("收款账户为空，不能生成收款单。"));
    }

    @Test
    public void settleCentrePushIsMadeOnce() {
        assertTrue(op("pushifmrevenue", "cim_dptrevenue", REV_S1).isSuccess());
        assertEquals(REV_S1, target("ifm_bizdealbill_deposit").getLong("sourcebillid"));
        // A second push of the same revenue is refused, so only one deposit deal bill is made from
        // it.
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(op("pushifmrevenue", "cim_dptrevenue", REV_S1))
                .contains("该存款收益处理单已下推内部存款受理单"));
    }

    @Test
    public void confirmTakesTheFiguresOfTheSettleCentresDealBill() {
        assertTrue(op("pushifmrevenue", "cim_dptrevenue", REV_S1).isSuccess());
        DynamicObject deal = target("ifm_bizdealbill_deposit");
        // The deal bill's realrevenue is changed to 9050 before confirm, so the checks below show
        // that confirm takes that figure into the revenue's actpreinstamt and into deposit
        // 1100000000001's totalamount.
        deal.set("realrevenue", new BigDecimal("9050"));
        Store.save(deal);
        assertTrue(op("confirm", "cim_dptrevenue", REV_S1).isSuccess());
        assertEquals(0, new BigDecimal("9050").compareTo(Store.load("cim_dptrevenue", REV_S1).getBigDecimal("actpreinstamt")));
        assertEquals(0, new BigDecimal("9050").compareTo(Store.load("cim_deposit", 1100000000001L).getBigDecimal("totalamount")));
    }

    /** A settlement-centre revenue is linked to the other side's deposit when saved, and unlinked when deleted. */
    @Test
    public void settleRevenueIsLinkedOnSaveAndUnlinkedOnDelete() {
        DynamicObject revenue = Store.load("cim_dptrevenue", REV_S1);
        // The bill is put back to status A and stored directly, so the save operation after it
        // runs on a saved bill and links it to ifm_deposit 1100000000001.
        revenue.set("billstatus", "A");
        Store.save(revenue);
        assertTrue(op("save", "cim_dptrevenue", REV_S1).isSuccess());
        assertTrue(LinkStore.findTargets("ifm_deposit", 1100000000001L, "ifm_dptrevenue").get("ifm_dptrevenue").contains(REV_S1));
        assertTrue(op("delete", "cim_dptrevenue", REV_S1).isSuccess());
        assertTrue(LinkStore.findTargets("ifm_deposit", 1100000000001L, "ifm_dptrevenue").isEmpty());
    }

    /** Confirming a settlement-centre revenue runs the consistency service that receives its receipt. */
    @Test
    public void confirmOfSettleRevenueReceivesItsReceiptBill() {
        assertTrue(op("confirm", "cim_dptrevenue", REV_S1).isSuccess());
        // The failed runs are used as the assertion message, so a failure prints what is in that
        // list.
        assertTrue(DtxRunner.failed().toString(), DtxRunner.failed().isEmpty());
        assertEquals("C", target("cas_recbill").getString("billstatus"));
        assertEquals("yetconfirm", Store.load("cim_dptrevenue", REV_S1).getString("confirmstatus"));
    }
}
