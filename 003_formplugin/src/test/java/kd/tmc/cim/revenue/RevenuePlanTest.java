/*
 * Works the revenue plan of a fixed deposit through its form, its save operation, its entry import
 * and its list, on the fixtures in /revenue/data.json. The plan form opens on a deposit number,
 * and calinstplan fills the revenue_entry rows after a confirmation. instplansave stores the rows
 * and sums those still to come into the deposit's plan amount. Entry import replaces the rows from
 * data returned by the import form.
 */
package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** The revenue plan of a deposit: computed, saved, imported and listed. */
public class RevenuePlanTest {

    @Before
    public void setUp() throws Exception {
        TestData.load("/revenue/data.json", "");
    }

    @Test
    public void computedPlanIsSavedWithItsAmount() {
        // The form is opened on DEP1's number and shows it as the chosen deposit.
        HostFormView form = Forms.open("cim_dptrevenue_plan", "DEP1");
        assertEquals("DEP1", form.getModel().getValue("depositbill"));
        // The first call stops at a confirmation and reports no success; answering Yes lets the
        // calculation run.
        assertFalse(form.invokeOperation("calinstplan").isSuccess());
        form.answerConfirm(MessageBoxResult.Yes);
        DynamicObjectCollection rows = form.getModel().getEntryEntity("revenue_entry");
        // the audited revenue up to 2024-03-31 is done; then quarterly on the 20th, closed by expiry 2025-01-01
        assertEquals(5, rows.size());
        // State 1 marks the row that stands for the audited revenue already done.
        assertEquals("1", rows.get(0).getString("revenuestate"));
        assertEquals(0, new BigDecimal("9000").compareTo(rows.get(0).getBigDecimal("revenuecalamount")));
        // 1,000,000 * 3.65% * 80 / 365 from 2024-04-01 to 2024-06-20
        assertEquals(0, new BigDecimal("8000").compareTo(rows.get(1).getBigDecimal("revenuecalamount")));
        assertTrue(form.invokeOperation("instplansave").isSuccess());
        // the plan amount counts the rows still to come: 8000 + 9200 + 9100 + 1200
        assertEquals(0, new BigDecimal("27500").compareTo(Store.load("cim_deposit", 1100000000001L).getBigDecimal("planamount")));
        // the deposit list's computed column: plan amount + revenue amount
        assertEquals(0, new BigDecimal("27500").compareTo(Lists.open("cim_deposit").getRows().get(0).getBigDecimal("allamount")));
    }

    @Test
    public void handEnteredRowsAreKeptInDateOrderAndCountInThePlanAmount() {
        // The save operation runs on DEP2 with no form, on the rows already stored for it.
        assertTrue(TmcOperateServiceHelper.execOperateWithoutThrow("instplansave", "cim_deposit",
                new Object[]{1100000000002L}, OperateOption.create()).isSuccess());
        DynamicObject plan = Store.load("cim_deposit", 1100000000002L);
        // DEP2's two rows entered by hand, still to come: 5041.10 + 4986.30
        assertEquals(0, new BigDecimal("10027.40").compareTo(plan.getBigDecimal("planamount")));
        // entered 2024-12-31 first, numbered by date and stored so
        assertEquals(0, new BigDecimal("4986.30").compareTo(plan.getDynamicObjectCollection("revenue_entry").get(0).getBigDecimal("revenuecalamount")));
    }

    @Test
    public void sameRevenueDateTwiceIsRefused() {
        HostFormView form = Forms.open("cim_dptrevenue_plan", "DEP1");
        for (int i = 0; i < 2; i++) {
            int row = form.getModel().createNewEntryRow("revenue_entry");
            form.setValue("revenuedate", "2024-06-30", row);
            form.setValue("revenuecalamount", "100", row);
        }
        // Save refuses duplicated expected revenue dates, here 2024-06-30 twice.
        OperationResult result = form.invokeOperation("instplansave");
        assertFalse(result.isSuccess());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(result).contains("收益计划信息中存在相同的预计收益日期"));
    }

    @Test
    public void importKeepsValidRowsAndReportsTheOthers() {
        HostFormView form = Forms.open("cim_dptrevenue_plan", "DEP1");
        form.invokeOperation("entryimport");
        List<FormShowParameter> shown = form.getShownForms();
        assertEquals("cim_entryimport", shown.get(0).getFormId());
        Map<String, Object> data = new HashMap<>();
        // The cover method replaces the form's rows with the valid imported ones.
        data.put("imptmethod", "cover");
        // Row 2 dates before the deposit's interest start and row 3 has a zero amount, so only row
        // 1 is kept.
        data.put("rowDatas", List.of(Map.of("excelrow", "1", "revenuedate", "2024-06-30", "revenuecalamount", "500"),
                Map.of("excelrow", "2", "revenuedate", "2023-06-30"),
                Map.of("excelrow", "3", "revenuecalamount", "0")));
        // Closing the import form hands the row data back to the plan form, which validates and
        // loads it.
        form.closeShownForm(shown.get(0), data);
        DynamicObjectCollection rows = form.getModel().getEntryEntity("revenue_entry");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("500").compareTo(rows.get(0).getBigDecimal("revenuecalamount")));
        String messages = form.getMessages().toString();
        assertTrue(messages, messages.contains("第 2 行: 预计收益日期不能小于存款起息日。"));
        assertTrue(messages, messages.contains("第 3 行: 金额数据必须大于0。"));
    }

    @Test
    public void planListShowsFixedDepositsAndOpensTheChosenOne() {
        ListView list = Lists.open("cim_dptrevenue_plan");
        // The list holds two rows, the fixed deposits of the fixtures.
        assertEquals(2, list.getRows().size());
        list.select("DEP1");
        // check_loan opens the selected deposit's own bill.
        list.invokeOperation("check_loan");
        assertEquals("cim_deposit", list.getShownForms().get(0).getFormId());
    }
}
