/*
 * Tests open the release bill form and the release and notice lists through the form and list
 * hosts, then set field values, click controls and run operations as a user would. Each test loads
 * the shared data and, in most cases, pushes a release from D1 or N1 first, so that a release with
 * a known number exists. Assertions read the form model, the messages the view collected and the
 * forms a view has shown. billNos refreshes a deposit tab's bill list before reading its rows, so
 * that rows added by later operations appear.
 */
package kd.tmc.cim.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;

/** The release bill form and the fixed and notice release lists. */
public class ReleaseFormsTest extends ReleaseTestBase {

    @Test
    public void releaseFormKeepsAmountAndInterestConsistent() {
        load("");
        op("pushrelease", "cim_deposit", "D1");
        HostFormView view = Forms.open("cim_release", "CIM_RELEASE-000001");
        // On a release pushed from a deposit, the release type cannot be edited.
        assertFalse(view.isEnabled("releasetype"));
        view.setValue("amount", new BigDecimal("200000"));
        assertTrue(view.getMessages().toString().contains("解活金额不允许超过可解活金额，请重新输入。"));
        // The refused amount of 200000 is put back to 100000, the amount the push filled in.
        assertEquals(0, new BigDecimal("100000").compareTo((BigDecimal) view.getModel().getValue("amount")));
        view.setValue("demandrate", new BigDecimal("0.35"));
        view.setValue("isrevenue", true);
        view.setValue("redeemdate", "2024-07-01");
        // early release: 100000 * 0.35% * 182 / 365 at the demand rate
        assertEquals("inadvance", view.getModel().getValue("releasetype"));
        assertEquals(0, new BigDecimal("174.52").compareTo((BigDecimal) view.getModel().getValue("realrevenue")));
        assertEquals(0, new BigDecimal("100174.52").compareTo((BigDecimal) view.getModel().getValue("totalamount")));
        // setValue returns false when the form refuses the value: the account date 2024-06-30 is
        // before the redeem date 2024-07-01.
        assertFalse(view.setValue("accountdate", "2024-06-30"));
        assertTrue(view.getMessages().toString().contains("到账日期不能小于解活日期。"));
        // Saving keeps the release type that the date change derived.
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("inadvance", bill("cim_release", "CIM_RELEASE-000001").getString("releasetype"));
    }

    /**
     * Refreshes the list before reading it, so its rows reflect releases audited since the
     * previous call; returns bill numbers in row order.
     */
    private static List<String> billNos(BillList list) {
        list.refresh();
        return list.getRows().stream().map(r -> r.getString("billno")).toList();
    }

    @Test
    public void depositTabsListItsAuditedReleasesAndItsRevenues() {
        load("");
        op("pushrelease", "cim_deposit", "D1");
        // REV1 carries D1's id as sourcebillid, while REV2 carries id 1, so only REV1 belongs on
        // D1's revenue tab.
        DataLoader.load("{\"cim_dptrevenue\": [{\"billno\": \"REV1\", \"loanbillno\": \"D1\", \"sourcebillid\": "
                + DataLoader.idOf("cim_deposit", "D1") + "}, {\"billno\": \"REV2\", \"loanbillno\": \"D1\", \"sourcebillid\": 1}]}");
        HostFormView deposit = Forms.open("cim_deposit", "D1");
        BillList releases = deposit.getControl("redeembilllistap");
        // The pushed release is only saved at this point, and the release tab shows nothing until
        // it is audited.
        assertEquals(List.of(), billNos(releases));
        op("submit", "cim_release", "CIM_RELEASE-000001");
        op("audit", "cim_release", "CIM_RELEASE-000001");
        assertEquals(List.of("CIM_RELEASE-000001"), billNos(releases));
        // Clicking the bill number opens the release form for that release's primary key.
        releases.hyperLinkClick("billno", "CIM_RELEASE-000001");
        assertEquals(bill("cim_release", "CIM_RELEASE-000001").getPkValue(),
                ((BillShowParameter) deposit.getShownForms().get(0)).getPkId());
        BillList revenues = deposit.getControl("revenuebilllistap");
        assertEquals(List.of("REV1"), billNos(revenues));
        revenues.hyperLinkClick("recbillno", "REV1");
        // REV1 has no generated receipt, so the link shows a tip instead of opening a form.
        assertTrue(deposit.getMessages().contains("tip: 没有由该单据生成的 cas_recbill 单据。"));
    }

    @Test
    public void transferWaitsForTheDepositAndEarnsUpToTheTransferDate() {
        load("");
        // A new release without a chosen deposit refuses accepttransfer, and the transferer click
        // reports both missing inputs.
        HostFormView fresh = Forms.open("cim_release", null);
        assertFalse(fresh.setValue("accepttransfer", true));
        fresh.click("transferer");
        assertTrue(fresh.getMessages().toString().contains("请先进行“存款选单”。"));
        assertTrue(fresh.getMessages().toString().contains("请先选择受让人类型。"));
        op("pushrelease", "cim_deposit", "D1");
        HostFormView view = Forms.open("cim_release", "CIM_RELEASE-000001");
        // On a release pushed from D1, the same accepttransfer value is accepted.
        assertTrue(view.setValue("accepttransfer", true));
        view.setValue("redeemdate", "2024-07-01");
        // the transfer date follows the redeem date: 100000 * 3.65% * 182 / 365 from D1's value date
        assertEquals(0, new BigDecimal("1820").compareTo((BigDecimal) view.getModel().getValue("transferrevenue")));
    }

    @Test
    public void fixedListPushesOnlyAuditedReleases() {
        load("");
        op("pushrelease", "cim_deposit", "D1");
        ListView list = Lists.open("cim_release");
        list.select("CIM_RELEASE-000001");
        // A saved release is refused by the list's push; after submit and audit, the push creates
        // exactly one receipt.
        assertFalse(list.invokeOperation("pushandsaverec").isSuccess());
        assertTrue(list.getMessages().toString().contains("请选择单据状态为已审核的单据。"));
        op("submit", "cim_release", "CIM_RELEASE-000001");
        op("audit", "cim_release", "CIM_RELEASE-000001");
        assertTrue(list.invokeOperation("pushandsaverec").isSuccess());
        assertEquals(1, Store.loadAll("cas_recbill").size());
    }

    @Test
    public void noticeListChecksBankSubmitAndConfirmsDraw() {
        load("");
        op("pushrelease", "cim_noticedeposit", "N1");
        ListView list = Lists.open("cim_noticerelease");
        list.select("CIM_NOTICERELEASE-000001");
        // The bank submit is refused for an offline release, and the draw confirm is refused until
        // the notice release is audited.
        assertFalse(list.invokeOperation("commitbe").isSuccess());
        assertTrue(list.getMessages().toString().contains("请选择已审核且交易渠道是银企直联的单据。"));
        assertFalse(list.invokeOperation("drawconfirm").isSuccess());
        op("submit", "cim_noticerelease", "CIM_NOTICERELEASE-000001");
        op("audit", "cim_noticerelease", "CIM_NOTICERELEASE-000001");
        assertTrue(list.invokeOperation("drawconfirm").isSuccess());
    }

    /** The notice-deposit list's forms open under the list: a release application, a pushed release. */
    @Test
    public void formsShownByTheNoticeListTakeTheDepositAndTheList() {
        load("");
        ListView list = Lists.open("cim_noticedeposit");
        list.select("N1");
        assertTrue(list.invokeOperation("releaseapply").isSuccess());
        // Removing the shown form leaves index 0 free for the form the next operation shows.
        HostFormView apply = list.openShownForm(list.getShownForms().remove(0));
        assertEquals("release", apply.getModel().getValue("applytype"));
        // The application takes its account from the selected notice deposit.
        assertEquals("RA1", ((kd.bos.dataentity.entity.DynamicObject) apply.getModel().getValue("finaccountf7")).getString("number"));

        assertTrue(list.invokeOperation("pushrelease").isSuccess());
        HostFormView release = list.openShownForm(list.getShownForms().remove(0));
        assertEquals("temporary", release.getModel().getValue("releasetype"));
    }
}
