/*
 * Opens three accrual navigation forms on the fixtures reloaded before each test, fills company
 * and the other filters, then runs next. A single helper runs next: it fixes the interest end date
 * at 2024-03-31 and turns the returned data into text, so the checks can look for bill numbers and
 * amounts in it.
 */
package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.tmc.cim.TestData;

/** The accrual navigation forms with several companies and currencies chosen, as the start sets them. */
public class NavigateTest {

    @Before
    public void setUp() {
        TestData.load("/revenue/data.json", "");
    }

    private static String next(HostFormView nav) {
        nav.setValue("endintdate", "2024-03-31");
        // A failed next gives an empty string; a successful one gives its return data as text.
        return nav.invokeOperation("next").isSuccess() ? String.valueOf(nav.getReturnData()) : "";
    }

    @Test
    public void depositNavigateKeepsToTheChosenCurrencies() {
        HostFormView nav = Forms.open("cim_depositpre_navigate", null);
        nav.setValue("company", "ORG1");
        nav.setValue("currency", "USD");
        // With only USD chosen, ORG1 has nothing to accrue.
        assertEquals("", next(nav));
        // A comma-separated value chooses both currencies in the multi-select field.
        nav.setValue("currency", "CNY,USD");
        assertEquals(2, ((DynamicObjectCollection) nav.getModel().getValue("currency")).size());
        assertTrue(next(nav).contains("9000.00"));
    }

    @Test
    public void innerNavigateTakesTheCompanysBaseCurrency() {
        HostFormView nav = Forms.open("ifm_depositpre_navigate", null);
        nav.setValue("settlecenter", "FO1");
        nav.setValue("company", "ORG1");
        // Choosing the company fills the currency with its base currency, held in each entry's
        // fbasedataid.
        DynamicObjectCollection currency = (DynamicObjectCollection) nav.getModel().getValue("currency");
        assertEquals("CNY", currency.get(0).getDynamicObject("fbasedataid").getString("number"));
        assertTrue(next(nav).contains("9000.00"));
    }

    @Test
    public void subscriptionNavigateFindsTheSubscriptionsOfTheCompany() {
        HostFormView nav = Forms.open("cim_navigate_addnew", null);
        nav.setValue("company", "ORG1");
        String returned = next(nav);
        assertTrue(returned, returned.contains("FS1") && returned.contains("900.00"));
    }
}
