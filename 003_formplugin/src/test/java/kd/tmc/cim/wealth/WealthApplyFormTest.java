/*
 * Exercises the wealth application cim_finapply through its open form and its list rather than
 * through bare operations. Tests open a HostFormView and set fields one at a time, then read the
 * data model to see what the form filled in from each change. s_entry holds the schemes, and each
 * of its rows owns a c_entry of quote cards, addressed by a row index and a parent row index.
 * CARDS adds two schemes and application FA004 listing both, for the tests that open an existing
 * bill.
 */
package kd.tmc.cim.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Kinds;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** The application's bill form, scheme cards and list. */
public class WealthApplyFormTest extends WealthTestBase {

    /**
     * Schemes 3001 and 3002 carry amounts 5000 and 6000; later tests see these figures on the card
     * and on the registered subscription.
     */
    private static final String CARDS = "{\"cim_finscheme\": [{\"id\": 3001, \"number\": \"SC1\", \"status\": \"B\","
            + " \"productno\": \"P7\", \"amount\": 5000}, {\"id\": 3002, \"number\": \"SC2\", \"status\": \"B\", \"amount\": 6000}],"
            + " \"cim_finapply\": [{\"id\": 2004, \"billno\": \"FA004\", \"org\": \"ORG1\", \"currency\": \"CNY\","
            + " \"billstatus\": \"A\", \"applytype\": \"purchase\", \"inquiry\": true,"
            + " \"entry\": [{\"e_schemeid\": 3001}, {\"e_schemeid\": 3002}]}]}";

    @Test
    public void redeemApplicationTakesSubscriptionAndEstimatesRevenue() {
        load("");
        HostFormView view = Forms.open("cim_finapply", null);
        // The fields are set in this order: redeem type, then subscription FS001, which fills
        // productno, remark and redemptionamount, then the date that planamount is reckoned to.
        view.setValue("applytype", "redeem");
        view.setValue("finsubscribe", "FS001");
        view.setValue("redemptiondate", "2024-07-01");
        IDataModel model = view.getModel();
        assertEquals("P001", model.getValue("productno"));
        assertEquals("【FS001】赎回申请", model.getValue("remark"));
        // BigDecimal compareTo ignores scale, so 100000 and 100000.00 both pass.
        assertEquals(0, new BigDecimal("100000").compareTo((BigDecimal) model.getValue("redemptionamount")));
        // 100000 x 181 days (head in, tail out) x 3.65% / 365
        assertEquals(0, new BigDecimal("1810").compareTo((BigDecimal) model.getValue("planamount")));
    }

    @Test
    public void inquiryCardDerivesTermDatesAndRevenue() {
        load("");
        HostFormView view = Forms.open("cim_finapply", null);
        view.setValue("org", "ORG1");
        view.setValue("inquiry", true);
        IDataModel model = view.getModel();
        // One scheme row and one card under it are created; in the setValue calls below the two
        // zeros address the first card of the first scheme row.
        model.createNewEntryRow("s_entry");
        model.createNewEntryRow("c_entry");
        model.setValue("c_redeemway", "amount_redeem", 0, 0);
        model.setValue("c_valuedate", Kinds.toDate("2024-01-01"), 0, 0);
        model.setValue("c_expiredate", Kinds.toDate("2024-07-01"), 0, 0);
        model.setValue("c_basis", "Actual_365", 0, 0);
        model.setValue("c_planrevenue", new BigDecimal("3.65"), 0, 0);
        model.setValue("c_amount", new BigDecimal("100000"), 0, 0);
        // A card valued 2024-01-01 and expiring 2024-07-01 gets the term 6m; c_intdate follows
        // c_valuedate, and c_number copies the scheme row's s_number.
        assertEquals("6m", model.getValue("c_term", 0, 0));
        assertEquals(Kinds.toDate("2024-01-01"), model.getValue("c_intdate", 0, 0));
        assertEquals(model.getValue("s_number", 0), model.getValue("c_number", 0, 0));
        // The card's figures roll up to its scheme row: at 10 a day (100000 × 3.65% / 365), 1810
        // is 181 days' revenue, and s_amount takes the card's 100000.
        assertEquals(0, new BigDecimal("1810").compareTo((BigDecimal) model.getValue("s_planamount", 0)));
        assertEquals(0, new BigDecimal("100000").compareTo((BigDecimal) model.getValue("s_amount", 0)));
    }

    @Test
    public void quoteEnteredOnACardBecomesASchemeOfTheApplication() {
        load("");
        HostFormView view = Forms.open("cim_finapply", null);
        view.setValue("org", "ORG1");
        view.setValue("applytype", "purchase");
        view.setValue("inquiry", true);
        IDataModel model = view.getModel();
        model.createNewEntryRow("s_entry");
        model.createNewEntryRow("c_entry");
        // Field names and values alternate; the loop steps by two and sets quote[i] to quote[i +
        // 1] on card row 0.
        String[] quote = {"c_productno", "P7", "c_name", "七号", "c_investvarieties", "IV1", "c_finorginfo", "FO1",
            "c_finaccount", "6222001", "c_valuedate", "2024-03-01", "c_redeemway", "copies_redeem", "c_amount", "5000",
            "c_revenuetype", "fixed", "c_basis", "Actual_365", "c_bonusway", "copies_bonus", "c_risklevel", "R2"};
        for (int i = 0; i < quote.length; i += 2) {
            view.setValue(quote[i], quote[i + 1], 0);
        }
        // The generated card number is read before save, because the saved scheme is looked up by
        // it afterwards.
        Object number = model.getValue("c_number", 0, 0);
        assertTrue(view.invokeOperation("save").isSuccess());
        // Saving the application stores the card as a cim_finscheme in status A, tied back to this
        // application, and writes the scheme's id into e_schemeid of row 0.
        DynamicObject scheme = bill("cim_finscheme", (String) number);
        assertEquals("A", scheme.getString("status"));
        assertEquals("P7", scheme.getString("productno"));
        assertEquals(model.getDataEntity().getPkValue(), scheme.getDynamicObject("finapply").getPkValue());
        assertEquals(scheme.getPkValue(), model.getValue("e_schemeid", 0));
    }

    @Test
    public void addedCardGetsItsOwnSchemeAndAChosenCardTakesTheInput() {
        load("");
        HostFormView view = Forms.open("cim_finapply", null);
        view.setValue("org", "ORG1");
        IDataModel model = view.getModel();
        model.createNewEntryRow("s_entry");
        // The second new scheme row becomes current (index 1), and its card, which exists without
        // its own createNewEntryRow, copies that row's schemeid and number.
        model.createNewEntryRow("s_entry");
        assertEquals(1, model.getEntryCurrentRowIndex("s_entry"));
        assertEquals(model.getValue("s_schemeid", 1), model.getValue("c_schemeid", 0, 1));
        assertEquals(model.getValue("s_number", 1), model.getValue("c_number", 0, 1));
        // Clicking scheme row 0 makes its card the target of c_amount, so 5000 lands in s_amount
        // of row 0 while row 1 stays at zero.
        view.rowClick("s_entry", 0);
        view.setValue("c_amount", "5000");
        assertEquals(0, new BigDecimal("5000").compareTo((BigDecimal) model.getValue("s_amount", 0)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("s_amount", 1)));
    }

    @Test
    public void tickingACardSelectsItsScheme() {
        load(CARDS);
        HostFormView view = Forms.open("cim_finapply", "FA004");
        IDataModel model = view.getModel();
        assertEquals(2, model.getEntryRowCount("s_entry"));
        assertEquals("SC2", model.getValue("s_number", 1));
        // When the bill opens, the card under SC1 shows scheme 3001's amount of 5000.
        assertEquals(0, new BigDecimal("5000").compareTo((BigDecimal) model.getValue("c_amount", 0, 0)));
        // Ticking row 1 selects only SC2, clears row 0's selection and shows a tip naming SC2.
        view.setValue("selecttag", true, 1);
        assertEquals(false, model.getValue("e_isselect", 0));
        assertEquals(true, model.getValue("e_isselect", 1));
        assertTrue(view.getMessages().contains("tip: 已勾选方案：SC2"));
        assertTrue(view.invokeOperation("savescheme").isSuccess());
        // the application takes the scheme: its audit leaves its amount to register
        DynamicObject apply = Store.load("cim_finapply", 2004L);
        assertTrue(apply.getBoolean("relatescheme"));
        assertEquals("B", Store.load("cim_finscheme", 3002L).getString("status"));
        // Submit, audit and regist then run on FA004; the subscription registered from it carries
        // 6000, the amount of SC2 rather than SC1.
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertTrue(view.invokeOperation("audit").isSuccess());
        assertTrue(op("regist", "cim_finapply", "FA004").isSuccess());
        DynamicObject sub = TmcBotpHelper.getTargetBill("cim_finapply", 2004L, "cim_finsubscribe");
        assertEquals(0, new BigDecimal("6000").compareTo(sub.getBigDecimal("amount")));
    }

    @Test
    public void listSelectsSchemeOfOneBillOnly() {
        load(CARDS);
        ListView list = Lists.open("cim_finapply_list");
        // With two bills selected, selectscheme is refused with an error; with FA004 alone it
        // opens the cim_finapply form with fromselect set to the string true.
        list.select("FA004", "FA001");
        assertFalse(list.invokeOperation("selectscheme").isSuccess());
        assertTrue(list.getMessages().contains("error: 不支持批量操作。"));
        list.select("FA004");
        assertTrue(list.invokeOperation("selectscheme").isSuccess());
        assertEquals("cim_finapply", list.getShownForms().get(0).getFormId());
        assertEquals("true", list.getShownForms().get(0).getCustomParams().get("fromselect"));
    }
}
