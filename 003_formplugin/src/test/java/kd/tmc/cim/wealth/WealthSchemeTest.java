/*
 * Drives the deposit-scheme, wealth-scheme and revenue-scheme forms and the deposit-scheme list
 * through host form and list views, after load seeds the store. Each test sets fields in the order
 * a user would, because later values are derived from earlier ones. It then reads the model, the
 * view's messages and its enabled states to check defaults, derived dates and rates, refused edits
 * and locked fields.
 */
package kd.tmc.cim.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Kinds;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;

/** Deposit schemes, wealth schemes and revenue schemes. */
public class WealthSchemeTest extends WealthTestBase {

    @Test
    public void depositSchemeDerivesExpiryAndRateAndFollowsChannel() {
        load("");
        HostFormView view = Forms.open("cim_depositscheme", null);
        view.setValue("org", "ORG1");
        view.setValue("tradechannel", "offline");
        view.setValue("intdate", "2024-01-01");
        // Expiry is derived as intdate plus term, so 2024-01-01 plus 6m gives the 2024-07-01
        // checked below.
        view.setValue("term", "6m");
        view.setValue("rangemin", "2.1");
        view.setValue("rangemax", "2.5");
        IDataModel model = view.getModel();
        // The test never sets currency itself; it appears as the object with primary key 1 once
        // org and the other fields are filled.
        assertEquals(1L, ((DynamicObject) model.getValue("currency")).getPkValue());
        assertEquals(Kinds.toDate("2024-07-01"), model.getValue("expiredate"));
        // compareTo is used so that scale does not matter, and 2.3 is the midpoint of the range
        // 2.1 to 2.5.
        assertEquals(0, new BigDecimal("2.3").compareTo((BigDecimal) model.getValue("interestrate")));
        // An expiry before the interest date is refused, so the model keeps 2024-07-01 and the
        // view shows a tip.
        view.setValue("expiredate", "2023-12-01");
        assertEquals(Kinds.toDate("2024-07-01"), model.getValue("expiredate"));
        assertTrue(view.getMessages().contains("tip: 到期日期必须大于存款起息日。"));
        // Switching to the online channel forces interesttype to fixed and disables the field.
        view.setValue("tradechannel", "online");
        assertEquals("fixed", model.getValue("interesttype"));
        assertFalse(view.isEnabled("interesttype"));
    }

    @Test
    public void depositSchemeListOpensItsApplication() {
        load("{\"cim_deposit_apply\": [{\"id\": 6001, \"billno\": \"DA1\", \"org\": \"ORG1\"}],"
                + " \"cim_depositscheme\": [{\"id\": 6101, \"number\": \"DS1\", \"org\": \"ORG1\", \"depositapply\": \"DA1\"}]}");
        ListView list = Lists.open("cim_depositscheme_list");
        // Clicking the application link on row DS1 opens the bill with billno DA1, which is
        // identified by its id 6001.
        list.hyperLinkClick("depositapply_number", "DS1");
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("cim_deposit_apply", shown.getFormId());
        assertEquals(6001L, shown.getPkId());
    }

    @Test
    public void wealthSchemeTakesApplicationAndProductAndKeepsIntDateInTerm() {
        load("");
        HostFormView view = Forms.open("cim_finscheme", null);
        view.setValue("finapply", "FA001");
        view.setValue("productfactory", "PF1");
        view.setValue("valuedate", "2024-01-01");
        view.setValue("term", "6m");
        // An interest date before the value date is refused: it is reset to 2024-01-01 and an
        // error message is shown.
        view.setValue("intdate", "2023-06-01");
        IDataModel model = view.getModel();
        assertEquals(1L, ((DynamicObject) model.getValue("currency")).getPkValue());
        assertEquals("amount_redeem", model.getValue("redeemway"));
        assertEquals("amount_bonus", model.getValue("bonusway"));
        assertEquals("Actual_365", model.getValue("basis"));
        // The basis filled from the product is locked against editing.
        assertFalse(view.isEnabled("basis"));
        assertEquals(Kinds.toDate("2024-07-01"), model.getValue("expiredate"));
        assertEquals(Kinds.toDate("2024-01-01"), model.getValue("intdate"));
        assertTrue(view.getMessages().contains("error: 起息日不能小于理财开始日。"));
    }

    @Test
    public void revenueSchemeKeepsMonthsAndDayInStepWithCycle() {
        load("");
        HostFormView view = Forms.open("cim_profitscheme", null);
        // Clicking month before a cycle is chosen only produces a tip.
        view.click("month");
        assertTrue(view.getMessages().contains("tip: 请先选择收益周期。"));
        // Choosing quarter fills months 3,6,9,12 and day 20 and ticks ckmonth3. ckmonth1 is
        // disabled at that point and becomes enabled once ckmonth3 is unticked.
        view.setValue("period", "quarter");
        IDataModel model = view.getModel();
        assertEquals("3,6,9,12", model.getValue("month"));
        assertEquals("20", model.getValue("day"));
        assertEquals(true, model.getValue("ckmonth3"));
        assertFalse(view.isEnabled("ckmonth1"));
        view.setValue("ckmonth3", false);
        assertTrue(view.isEnabled("ckmonth1"));
        // The day boxes act as a single choice: ticking ckday5 sets day to 5 and clears ckday20.
        view.setValue("ckday5", true);
        assertEquals("5", model.getValue("day"));
        assertEquals(false, model.getValue("ckday20"));
    }
}
