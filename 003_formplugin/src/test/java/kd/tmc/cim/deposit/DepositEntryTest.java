/*
 * Drives deposit forms and lists through the host's Forms and Lists. It covers entering and saving
 * deposits, save-validator refusals, field checks that make setValue return false, pickers,
 * navigation forms that compute accrual, and the interest of a notice redeposit. fill gives each
 * form test the same base entry (ORG1, amount 8000, value date 2024-05-01, fixed rate 1.2), so a
 * test only sets what differs. pick is how the picker tests set reference fields.
 */
package kd.tmc.cim.deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.tmc.fbp.common.util.DateUtils;

/** Entering deposits on their forms, saving them (save validator and service) and listing them. */
public class DepositEntryTest extends DepositTestBase {

    /**
     * Opens a new form (null bill number) and enters the common fields through the view rather
     * than straight into the model.
     */
    private static HostFormView fill(String formId, String variety, String finOrg) {
        HostFormView view = Forms.open(formId, null);
        view.setValue("org", "ORG1");
        view.setValue("investvarieties", variety);
        view.setValue("finorginfo", finOrg);
        view.setValue("tradechannel", "other");
        view.setValue("amount", "8000");
        view.setValue("intdate", "2024-05-01");
        view.setValue("interesttype", "fixed");
        view.setValue("interestrate", "1.2");
        view.setValue("demandrate", "0.35");
        return view;
    }

    @Test
    public void fixedDepositFormComputesExpiryAndSaves() {
        load("");
        HostFormView view = fill("cim_deposit", "IV-FIX", "FO01");
        // A 6m term from 2024-05-01 gives expiry 2024-11-01, and the surplus starts equal to the
        // 8000 amount.
        view.setValue("term", "6m");
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.load("cim_deposit", view.getModel().getDataEntity().getPkValue());
        assertEquals("A", saved.getString("billstatus"));
        assertEquals("2024-11-01", DateUtils.formatString(saved.getDate("expiredate"), "yyyy-MM-dd"));
        assertEquals(0, new BigDecimal("8000").compareTo(saved.getBigDecimal("surplusamount")));
        assertEquals("cim_deposit", saved.getString("billtype"));
    }

    /** Once saved, the form edits the bill: the refresh after the save keeps an online deposit's term type. */
    @Test
    public void onlineDepositKeepsItsTermTypeOnItsSaves() {
        load("");
        HostFormView view = fill("cim_deposit", "IV-FIX", "FO01");
        // The online deposit gets a settlement account and deadline 12 in place of a term; 12
        // months from 2024-05-01 gives expiry 2025-05-01.
        view.setValue("tradechannel", "online");
        view.setValue("settleaccount", "ACC1");
        view.setValue("deadline", "12");
        assertTrue(view.getMessages().toString(), view.invokeOperation("save").isSuccess());
        // The deadline is checked in the model after the first save and again in the store after a
        // second save.
        assertEquals("12", view.getModel().getValue("deadline"));
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.load("cim_deposit", view.getModel().getDataEntity().getPkValue());
        assertEquals("12", saved.getString("deadline"));
        assertEquals("2025-05-01", DateUtils.formatString(saved.getDate("expiredate"), "yyyy-MM-dd"));
    }

    @Test
    public void noticeDepositSaveSetsRedepositDateAndDropsTerm() {
        load("");
        HostFormView view = fill("cim_noticedeposit", "IV-NOT", "FO01");
        // Notice days 07 put the redeposit date seven days after 2024-05-01, which is 2024-05-08.
        view.setValue("prenoticeday", "07");
        // The term is set on the model directly, and saving a notice deposit is expected to blank
        // it.
        view.getModel().setValue("term", "3m");
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.load("cim_noticedeposit", view.getModel().getDataEntity().getPkValue());
        assertEquals("2024-05-08", DateUtils.formatString(saved.getDate("canredepositdate"), "yyyy-MM-dd"));
        assertEquals("", saved.getString("term").trim());
    }

    @Test
    public void saveRefusesMissingVarietyAndSettleCentre() {
        load("");
        // A null variety and the settlement centre SC01 each give their own message from one save.
        HostFormView view = fill("cim_deposit", null, "SC01");
        assertFalse(view.invokeOperation("save").isSuccess());
        String shown = String.join("\n", view.getMessages());
        assertTrue(shown, shown.contains("存款品种不能为空。"));
        assertTrue(shown, shown.contains("不能直接新增存款机构为结算中心的存款单"));
    }

    @Test
    public void expiryBeforeValueDateIsRefusedOnTheForm() {
        load("");
        HostFormView view = fill("cim_deposit", "IV-FIX", "FO01");
        // An expiry a month before the 2024-05-01 value date is refused on the form, which shows
        // as setValue returning false.
        assertFalse(view.setValue("expiredate", "2024-04-01"));
    }

    @Test
    public void listsShowTheirInvestTypeAndHideUnauditedSettleCentreBills() {
        load("");
        ListView fixed = Lists.open("cim_deposit_list");
        // The bill numbers are sorted so the check does not depend on list order. DP002 is not
        // expected in the fixed list, and the notice list shows only ND001.
        List<String> nos = fixed.getRows().stream().map(r -> r.getString("billno")).sorted().collect(Collectors.toList());
        assertEquals(List.of("DP001", "DP003", "DP004", "DP005", "DP006", "DP007"), nos);
        ListView notice = Lists.open("cim_noticedeposit_list");
        assertEquals(List.of("ND001"), notice.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
    }

    @Test
    public void hugeTransferSwitchAsksForTheTransfererType() {
        load("");
        HostFormView view = Forms.open("cim_deposit", null);
        // Turning on accepttransfer makes transferertype required. Clicking the transferer picker
        // before a type is chosen only shows a prompt.
        assertTrue(view.isVisible("accepttransfer"));
        view.setValue("accepttransfer", true);
        assertTrue(view.isMustInput("transferertype"));
        view.click("transferer");
        assertTrue(String.join("\n", view.getMessages()).contains("请先选择转让人类型。"));
    }

    /** Clicks the picker, chooses the row with that number in the list it shows, closes the list. */
    static void pick(HostFormView view, String key, String number) {
        view.click(key);
        // The last form the click showed is taken off the view's shown forms and opened as a list
        // with the view as its parent. returnSelection can then fill the field that opened it.
        ListView list = Lists.open(view.getShownForms().remove(view.getShownForms().size() - 1), view);
        list.select(number);
        list.returnSelection();
    }

    @Test
    public void pickersFillAccountProductModelAndTransferer() {
        load("");
        HostFormView view = Forms.open("cim_deposit", "DP001");
        pick(view, "finaccount", "ACC1");
        assertEquals("ACC1", view.getModel().getValue("finaccount"));
        // Picking product model PM1 also fills the day-count basis with Actual_360.
        pick(view, "productfactory", "PM1");
        assertEquals("Actual_360", view.getModel().getValue("basis"));
        view.setValue("transferertype", "bos_org");
        pick(view, "transferer", "ORG1");
        // With transferertype bos_org, transfererid is filled with the picked organisation's id.
        assertEquals(id("bos_org", "ORG1"), view.getModel().getValue("transfererid"));
    }

    @Test
    public void innerNavigateNeedsASettleCentreBeforeChoosingDeposits() {
        load("");
        HostFormView view = Forms.open("ifm_depositpre_navigate", null);
        // Without a settlement centre the deposit picker only prompts. Once SC01 and an end date
        // are set, the same click shows an ifm_deposit list.
        view.click("finbillno");
        assertTrue(String.join("\n", view.getMessages()).contains("请先选择“结算中心”。"));
        view.setValue("settlecenter", "SC01");
        view.setValue("endintdate", "2024-12-31");
        view.click("finbillno");
        assertNotNull(view.getShownForms().stream().filter(f -> "ifm_deposit".equals(f.getFormId())).findFirst().orElse(null));
    }

    /**
     * An audited fixed deposit of 100000 at 3.65% on Actual_365 from 2024-01-01, with one revenue
     * row; the navigate and checkinterest tests share it.
     */
    private static final String DP040 = "{\"cim_deposit\": [{\"billno\": \"DP040\", \"billstatus\": \"C\","
            + " \"bizstatus\": \"subscribe_done\", \"org\": \"ORG1\", \"currency\": \"CNY\", \"investvarieties\": \"IV-FIX\","
            + " \"finorginfo\": \"FO01\", \"tradechannel\": \"other\", \"amount\": 100000, \"surplusamount\": 100000,"
            + " \"intdate\": \"2024-01-01\", \"expiredate\": \"2025-01-01\", \"interesttype\": \"fixed\","
            + " \"interestrate\": 3.65, \"basis\": \"Actual_365\", \"revenue_entry\": [{\"revenueseq\": 1}]}]}";

    @Test
    public void navigateComputesTheAccrualOfDepositsInForce() {
        load(DP040);
        HostFormView view = Forms.open("cim_depositpre_navigate", null);
        view.setValue("endintdate", "2024-01-31");
        assertTrue(view.invokeOperation("next").isSuccess());
        String result = String.valueOf(view.getReturnData());
        // Accrual to 2024-01-31 is 100000 × 3.65% × 30/365 = 300.00 over the 30 days from
        // 2024-01-01. It appears in the escaped JSON keyed by the deposit id.
        assertTrue(result, result.contains(id("cim_deposit", "DP040") + ":{\\\"amount\\\":300.00"));
        // DP003 is left out of the result, and the form closes once next has returned its data.
        assertFalse(result, result.contains(String.valueOf(id("cim_deposit", "DP003"))));
        assertTrue(view.isClosed());
    }

    @Test
    public void checkInterestOpensTheDetailOfTheRevenueRow() {
        load(DP040);
        HostFormView view = Forms.open("cim_deposit", "DP040");
        // checkinterest opens the revenue calculation detail card as the first shown form.
        view.invokeOperation("checkinterest");
        assertEquals("cim_revcaldetailcard", view.getShownForms().get(0).getFormId());
    }
    @Test
    public void noticeRedepositTakesTheSourceInterestIntoItsAmount() {
        // ND100 is the source: 36500 at 1% on Actual_365 from 2024-01-01, which is 1 a day. ND101
        // is its generated redeposit, linked by srcdepositid.
        load("{\"cim_noticedeposit\": [{\"id\": 900000000101, \"billno\": \"ND100\", \"billstatus\": \"C\","
                + " \"bizstatus\": \"subscribe_done\", \"investvarieties\": \"IV-NOT\", \"amount\": 36500,"
                + " \"intdate\": \"2024-01-01\", \"interesttype\": \"fixed\", \"interestrate\": 1, \"basis\": \"Actual_365\"},"
                + " {\"billno\": \"ND101\", \"billstatus\": \"A\", \"investvarieties\": \"IV-NOT\", \"isredepositgenerate\": true,"
                + " \"srcdepositid\": 900000000101, \"srcprincipal\": 36500, \"intdate\": \"2024-01-01\"}]}");
        HostFormView view = Forms.open("cim_noticedeposit", "ND101");
        // A value date before the source's start is refused. 2024-02-10 is 40 days after
        // 2024-01-01, giving source interest 40 and amount 36500 + 40 = 36540.
        assertFalse(view.setValue("intdate", "2023-12-31"));
        assertTrue(view.setValue("intdate", "2024-02-10"));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) view.getModel().getValue("srcinterest")));
        assertEquals(0, new BigDecimal("36540").compareTo((BigDecimal) view.getModel().getValue("amount")));
    }
}
