/*
 * Runs cancelstatus and synccancelstatus from the notice-to-current booking list over four audited
 * applications, each set up to hit one check. AP2's NC bank status, AP3's cancel already made and
 * AP4's link to notice release NR1 each give their own refusal, while AP1 passes. onList passes
 * one application's id as the list selection.
 */
package kd.tmc.cim.deposit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.ops.LinkStore;

/** Cancelling a notice booking from the booking list, and syncing its cancel status. */
public class DepositCancelStatusTest extends DepositTestBase {

    private static final String APPLIES = "{\"cim_deposit_apply\": ["
            + "{\"billno\": \"AP1\", \"billstatus\": \"C\", \"bebankstatus\": \"TS\"},"
            + "{\"billno\": \"AP2\", \"billstatus\": \"C\", \"bebankstatus\": \"NC\"},"
            + "{\"billno\": \"AP3\", \"billstatus\": \"C\", \"bebankstatus\": \"TS\", \"iscancel\": true, \"cancelstatus\": \"2\"},"
            + "{\"billno\": \"AP4\", \"billstatus\": \"C\", \"bebankstatus\": \"TS\"}],"
            + " \"cim_noticerelease\": [{\"billno\": \"NR1\", \"billstatus\": \"A\", \"bebankstatus\": \"OS\"}]}";

    private static OperationResult onList(String key, String billNo) {
        OperateOption option = OperateOption.create();
        // The selection is the application's id wrapped as a one-element list in text form.
        option.setVariableValue("selectRowId", "[" + id("cim_deposit_apply", billNo) + "]");
        return op(key, "cim_noticetocur_booking", billNo, option);
    }

    @Test
    public void cancelPassesOnlyASuccessfulBookingNotCancelledNorDrawn() {
        load(APPLIES);
        // Linking NR1 downstream of AP4 makes AP4 count as having a release whose drawing was
        // already confirmed.
        LinkStore.add("cim_deposit_apply", id("cim_deposit_apply", "AP4"), "cim_noticerelease", id("cim_noticerelease", "NR1"));
        // AP1 passes the checks (the bank is then asked about a booking it cannot be sent)
        assertFalse(msg(onList("cancelstatus", "AP1")).contains("撤销"));
        assertTrue(msg(onList("cancelstatus", "AP2")).contains("只有操作状态为交易成功的记录允许撤销。"));
        assertTrue(msg(onList("cancelstatus", "AP3")).contains("已经操作过撤销通知。"));
        assertTrue(msg(onList("cancelstatus", "AP4")).contains("解活单已发起过支取确认，不允许再撤销。"));
    }

    @Test
    public void syncCancelStatusNeedsACancelInProcess() {
        load(APPLIES);
        // AP3 has iscancel true with cancelstatus 2, which sync accepts. AP1 has no cancel and is
        // refused with the message asking for a cancel that is still in process.
        assertTrue(onList("synccancelstatus", "AP3").isSuccess());
        OperationResult notCancelled = onList("synccancelstatus", "AP1");
        assertFalse(notCancelled.isSuccess());
        assertTrue(msg(notCancelled).contains("请选择是否撤销为是&是否撤销成功为处理中的数据。"));
    }
}
