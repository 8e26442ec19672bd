/*
 * Exercises deposit schemes on inquiry applications in several ways: a scheme chosen from the list
 * with selectdepositscheme and saved from the form it shows, a scheme picked on a card of the
 * s_entry entry, quotes typed on new cards, and the savescheme operation run directly. The checks
 * read each scheme's status and its back-reference, and the values copied onto the application.
 * Cards are handled through row indexes, so creating, selecting and deleting rows in the right
 * order matters.
 */
package kd.tmc.cim.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.tmc.cim.TestData;

/** Choosing a deposit scheme for an inquiry application and relating it. */
public class ApplySchemeTest {

    @Before
    public void setUp() {
        ApplyData.load();
    }

    @Test
    public void schemeSelectedFromListIsRelatedToApplication() {
        // Submitting AP-INQ sets its scheme SCH-1 to B. AP-001 is refused because it is not a
        // submitted bill with inquiry switched on.
        assertTrue(ApplyData.op("submit", "AP-INQ").isSuccess());
        assertEquals("B", ApplyData.bill("cim_depositscheme", "SCH-1").getString("status"));
        ListView list = Lists.open("cim_deposit_apply");
        list.select("AP-001");
        assertFalse(list.invokeOperation("selectdepositscheme").isSuccess());
        assertTrue(list.getMessages().contains("error: 单据状态为已提交且开启存款询价时才能择存款方案。"));

        list.select("AP-INQ");
        assertTrue(list.invokeOperation("selectdepositscheme").isSuccess());
        FormShowParameter shown = list.getShownForms().get(0);
        // The form is shown with fromselect true, which makes the save-scheme button visible.
        // Ticking two rows is then refused, because exactly one scheme must be chosen.
        assertEquals("true", shown.getCustomParams().get("fromselect"));
        HostFormView form = list.openShownForm(shown);
        assertTrue(form.isVisible("bar_savescheme"));
        form.setValue("e_isselect", true, 0);
        form.setValue("e_isselect", true, 1);
        assertFalse(form.invokeOperation("savescheme").isSuccess());
        assertTrue(form.getMessages().contains("error: 请选择一条存款方案。"));
        form.setValue("e_isselect", false, 1);
        // Saving the single ticked scheme relates it and copies 400000 into amount and lastamount,
        // the 2.1 rate and variety FIX.
        assertTrue(form.invokeOperation("savescheme").isSuccess());

        DynamicObject apply = ApplyData.apply("AP-INQ");
        assertTrue(apply.getBoolean("relatescheme"));
        assertEquals(0, new BigDecimal("400000").compareTo(apply.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("400000").compareTo(apply.getBigDecimal("lastamount")));
        assertEquals(0, new BigDecimal("2.1").compareTo(apply.getBigDecimal("interestrate")));
        assertEquals("FIX", apply.getDynamicObject("investvarieties").getString("number"));
    }

    @Test
    public void schemePickedOnSecondCardIsTheOneSubmitted() {
        HostFormView view = Forms.open("cim_deposit_apply", "AP-INQ");
        // With the second card selected, SCH-3 is set on it. After save and submit, SCH-3 is B and
        // points back to AP-INQ, SCH-1 stays B and SCH-2 stays A.
        view.selectRows("s_entry", 1);
        view.setValue("c_depositscheme", "SCH-3", 0);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(ApplyData.op("submit", "AP-INQ").isSuccess());
        assertEquals("B", ApplyData.bill("cim_depositscheme", "SCH-1").getString("status"));
        assertEquals("A", ApplyData.bill("cim_depositscheme", "SCH-2").getString("status"));
        DynamicObject picked = ApplyData.bill("cim_depositscheme", "SCH-3");
        assertEquals("B", picked.getString("status"));
        assertEquals("AP-INQ", picked.getDynamicObject("depositapply").getString("billno"));
    }

    @Test
    public void relatingANoticeSchemeGivesItsNoticeDays() {
        // Adds AP-NTC, a submitted inquiry with scheme 9003 ticked in its entry. Running
        // savescheme copies that scheme's notice days, 07, into prenoticeday.
        TestData.load("/apply/data.json", "{\"cim_deposit_apply\": [{\"billno\": \"AP-NTC\", \"billstatus\": \"B\","
                + " \"applytype\": \"deposit\", \"inquiry\": true, \"entry\": [{\"e_schemeid\": 9003, \"e_isselect\": true}]}]}");
        assertTrue(ApplyData.op("savescheme", "AP-NTC").isSuccess());
        assertEquals("07", ApplyData.apply("AP-NTC").getString("prenoticeday"));
    }

    @Test
    public void newCardTakesSchemeAndApplicationIsSaved() {
        HostFormView view = Forms.open("cim_deposit_apply", null);
        IDataModel model = view.getModel();
        view.setValue("applyorg", "ORG1");
        view.setValue("applytype", "deposit");
        view.setValue("inquiry", true);
        // Turning inquiry on makes c_amount mandatory. Ticking a card that has no scheme shows a
        // tip and undoes the tick.
        assertTrue(view.isMustInput("c_amount"));
        model.createNewEntryRow("s_entry");
        view.setValue("selecttag", true, 0);
        assertTrue(view.getMessages().contains("tip: 请先选择方案，再勾选卡片。"));
        assertFalse((Boolean) model.getValue("selecttag", 0));

        // Choosing SCH-2 fills the card's number and id 9002, and the card amount is mirrored into
        // s_amount.
        view.setValue("c_depositscheme", "SCH-2", 0);
        assertEquals("SCH-2", model.getValue("s_number", 0));
        assertEquals(9002L, model.getValue("c_schemeid", 0));
        view.setValue("c_amount", "460000", 0);
        assertEquals(0, new BigDecimal("460000").compareTo((BigDecimal) model.getValue("s_amount", 0)));

        // The new card becomes the current row and takes ORG1 from applyorg. While it stays empty,
        // its three must-input fields block the save; deleting it lets the save through with one
        // card left.
        model.createNewEntryRow("s_entry");
        // the added card is the chosen one and takes the application's org
        assertEquals(1, model.getEntryCurrentRowIndex("s_entry"));
        assertEquals("ORG1", ((DynamicObject) model.getValue("c_org", 0, 1)).getString("number"));
        view.setValue("c_amount", "1000", 0);
        OperationResult refused = view.invokeOperation("save");
        assertFalse(refused.isSuccess());
        // the empty second card: its must-input fields
        assertTrue(ApplyData.messages(refused).contains("请填写必录项：c_investvarieties，c_tradechannel，c_finorginfo"));
        model.deleteEntryRow("s_entry", 1);
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = model.getDataEntity();
        assertEquals(1, saved.getDynamicObjectCollection("s_entry").size());
        assertEquals("A", saved.getString("billstatus"));
    }

    /** A quote typed on a card becomes a scheme numbered on save; its card can then be ticked. */
    @Test
    public void typedQuoteIsNumberedAndItsCardCanBeTicked() {
        HostFormView view = Forms.open("cim_deposit_apply", null);
        String[][] values = {{"billno", "AP-CARD"}, {"applyorg", "ORG1"}, {"org", "ORG1"}, {"currency", "CNY"},
            {"applytype", "deposit"}, {"inquiry", "true"}};
        for (String[] value : values) {
            view.setValue(value[0], value[1]);
        }
        view.getModel().createNewEntryRow("s_entry");
        String[][] quote = {{"c_finorginfo", "ICBC"}, {"c_investvarieties", "FIX"}, {"c_tradechannel", "offline"},
            {"c_interesttype", "fixed"}, {"c_amount", "5000"}, {"c_interestrate", "2"}, {"c_intdate", "2024-03-01"},
            {"c_expiredate", "2024-09-01"}, {"c_expireredeposit", "noredeposit"}};
        for (String[] value : quote) {
            view.setValue(value[0], value[1], 0);
        }
        // The form's messages serve as the assertion's failure text.
        assertTrue(view.getMessages().toString(), view.invokeOperation("save").isSuccess());
        // The save turns the typed quote into a scheme numbered in s_number.
        assertFalse(((String) view.getModel().getValue("s_number", 0)).isEmpty());
        // Once numbered, the card can be ticked, unlike the card without a scheme in
        // newCardTakesSchemeAndApplicationIsSaved.
        view.setValue("selecttag", true, 0);
        assertTrue((Boolean) view.getModel().getValue("selecttag", 0));
    }
}
