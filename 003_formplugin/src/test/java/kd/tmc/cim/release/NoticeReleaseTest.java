/*
 * Checks draw confirmation and release application on notice deposits through ReleaseTestBase's op
 * helper, with data given inline as JSON. The NOTICE data adds a cancelled release application
 * AP1, three releases whose finbillno is N1, and an online notice deposit N2 the bank has not
 * confirmed.
 */
package kd.tmc.cim.release;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** Notice deposits: confirming a draw and pushing a release application. */
public class NoticeReleaseTest extends ReleaseTestBase {

    private static final String NOTICE = """
        {"cim_deposit_apply": [{"billno": "AP1", "billstatus": "C", "applytype": "release", "iscancel": true}],
         "cim_noticerelease": [
          {"billno": "NR1", "billstatus": "C", "finbillno": "N1", "org": "O1", "amount": 1000, "redeemdate": "2024-03-01"},
          {"billno": "NR2", "billstatus": "C", "finbillno": "N1", "org": "O1", "amount": 1000, "redeemdate": "2024-04-01"},
          {"billno": "NR3", "billstatus": "B", "finbillno": "N1", "org": "O1", "amount": 1000, "redeemdate": "2024-05-01"}],
         "cim_noticedeposit": [
          {"billno": "N2", "billstatus": "C", "bizstatus": "subscribe_done", "org": "O1", "investvarieties": "NOT",
           "amount": 8000, "surplusamount": 8000, "tradechannel": "online", "bebankstatus": "NC"}]}""";

    @Test
    public void drawIsConfirmedOnlyForAuditedUncancelledReleases() {
        load(NOTICE);
        // Linking AP1 as NR1's source is what gets NR1 refused. NR2 has the same data without the
        // link and passes.
        TmcBotpHelper.saveRelation("cim_deposit_apply", bill("cim_deposit_apply", "AP1").getPkValue(),
                "cim_noticerelease", bill("cim_noticerelease", "NR1").getPkValue());
        OperationResult cancelled = op("drawconfirm", "cim_noticerelease", "NR1");
        assertFalse(cancelled.isSuccess());
        assertTrue(msg(cancelled).contains("上游解活申请单已撤销，不允许再点击支取确认。"));
        assertTrue(op("drawconfirm", "cim_noticerelease", "NR2").isSuccess());
        // NR3 is still at billstatus B, so it is refused as not audited.
        OperationResult submitted = op("drawconfirm", "cim_noticerelease", "NR3");
        assertTrue(msg(submitted).contains("非已审核的解活单不允许支取确认。"));
    }

    @Test
    public void releaseApplicationNeedsBankSuccessAndNoPendingRedeposit() {
        load(NOTICE);
        assertTrue(op("releaseapply", "cim_noticedeposit", "N1").isSuccess());
        // N2 trades online with bank status NC, so its release application is refused.
        OperationResult online = op("releaseapply", "cim_noticedeposit", "N2");
        assertTrue(msg(online).contains("交易渠道为银企直联时，请选择直联提交状态为成功的数据。"));
        // A redeposit of N1 leaves a pending redeposit bill, and that bill blocks a later release
        // application for N1.
        assertTrue(op("redeposit", "cim_noticedeposit", "N1").isSuccess());
        OperationResult redeposited = op("releaseapply", "cim_noticedeposit", "N1");
        assertTrue(msg(redeposited).contains("该存款单存在在途的转存单，请将转存单删除后再操作。"));
    }
}
