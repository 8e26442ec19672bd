/*
 * Drives the supermarket product list, the product cards and the bank settings forms through the
 * host harness, reloading market.json before every test so each starts from the same products.
 * Small helpers turn list rows into their numbers in row order, reload a product by number, and
 * run an operation without throwing so a refusal can be checked on its OperationResult. Tests that
 * open a child form read it back from the list's shown forms in the order the buttons were
 * clicked, then close or open it to continue the flow.
 */
package kd.tmc.cim.initmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListView;
import kd.tmc.cim.TestData;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** The supermarket list and its buttons, saving and deleting products, and the bank settings. */
public class SuperMarketListTest {

    @Before
    public void setUp() throws Exception {
        // Reloaded before each test because several tests save, delete or pull products and would
        // otherwise change what the next one sees.
        TestData.load("/initmarket/market.json", "");
    }

    /**
     * Keeps row order, so the assertions compare the list's sequence and not only its contents.
     */
    private static List<String> numbers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    private static DynamicObject market(String number) {
        // Resolves the id and reloads from the store on each call, so checks after a click see the
        // persisted state; the delete test relies on DataLoader.idOf giving null once the number
        // is gone.
        return Store.load("cim_supermarket", DataLoader.idOf("cim_supermarket", number));
    }

    private static OperationResult op(String entity, String key, Object id) {
        // Without throwing, a refused operation comes back as a result, which lets the save and
        // delete tests assert on isSuccess and the decoded message.
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, entity, new Object[]{id}, OperateOption.create());
    }

    @Test
    public void onlineQueryPullsEveryPageIntoTheList() {
        ListView list = Lists.open("cim_supermarket_list");
        // Before the pull only CMB-OLD is listed; after the pull form closes with the CMB
        // category, CMB-NEW and CMB-3 follow it, so every page of the bank's answer was taken and
        // not just the first.
        assertEquals(List.of("CMB-OLD"), numbers(list));
        list.click("onlinequery");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("cim_pullproduct", shown.getFormId());
        Map<String, Object> choice = new HashMap<>();
        choice.put("bankcate", SuperMarketHelper.BANKCATEID_CMB);
        // Closing the shown form with a bankcate value is what starts the pull; the map is what
        // the pull form hands back on close.
        list.closeShownForm(shown, choice);
        assertEquals(List.of("CMB-OLD", "CMB-NEW", "CMB-3"), numbers(list));
    }

    @Test
    public void searchByBankShowsCardColumnsAndButtonsOpenForms() {
        ListView list = Lists.open("cim_supermarket_list");
        assertEquals(3, list.getFilterChoices("bankcate.name").size());
        // Filtering by the CMB category brings in that bank's card columns such as cmb_subamtfloor
        // and leaves one row, whose cmb_agency is read from the linked card.
        list.search(Map.of("bankcate.name", String.valueOf(SuperMarketHelper.BANKCATEID_CMB)));
        List<String> columns = list.getBillList().getListColumns().stream().map(IListColumn::getKey)
                .collect(Collectors.toList());
        assertTrue(columns.toString(), columns.contains("cmb_subamtfloor"));
        assertEquals(1, list.getRows().size());
        assertEquals("CMB", list.getRows().get(0).getString("cmb_agency"));
        list.select("CMB-OLD");
        // Both buttons are clicked before reading the shown forms, so index 0 is the apply form
        // with the selected product's id and index 1 the interface settings with the product's
        // bank category.
        list.click("gotoapply");
        list.click("interfaceset");
        List<FormShowParameter> shown = list.getShownForms();
        assertEquals("cim_finapply", shown.get(0).getFormId());
        assertEquals(market("CMB-OLD").getPkValue(), shown.get(0).getCustomParam("supermarketid"));
        assertEquals("cim_interfaceset", shown.get(1).getFormId());
        assertEquals(SuperMarketHelper.BANKCATEID_CMB, shown.get(1).getCustomParam("bankCateId"));
    }

    @Test
    public void buyListButtonsMarkTheSelectedProducts() {
        ListView list = Lists.open("cim_supermarket_list");
        list.select("CMB-OLD");
        // Each click needs a selection, so CMB-OLD is selected again before removing; the flag is
        // read from a fresh load to prove it was persisted.
        list.click("addbuylist");
        assertTrue(market("CMB-OLD").getBoolean("isbuylist"));
        list.select("CMB-OLD");
        list.click("removebuylist");
        assertFalse(market("CMB-OLD").getBoolean("isbuylist"));
    }

    @Test
    public void saveLinksTheCardAndRefusesOnlineProducts() {
        // Saving CMB-OLD is refused with the message naming its data source, while ICBC-1 saves,
        // gets card 31 linked through prdcardid and ends at status C.
        OperationResult refused = op("cim_supermarket", "save", market("CMB-OLD").getPkValue());
        assertFalse(refused.isSuccess());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(refused).contains("数据来源为银企互联，不允许修改保存。"));
        OperationResult saved = op("cim_supermarket", "save", market("ICBC-1").getPkValue());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(saved), saved.isSuccess());
        assertEquals(31L, market("ICBC-1").getLong("prdcardid"));
        assertEquals("C", market("ICBC-1").getString("status"));
    }

    @Test
    public void cmbCardSaveRefusesCeilingBelowFloor() {
        HostFormView card = Forms.open("cim_market_cmb", "CMB-OLD");
        // A ceiling of 500 below the card's floor makes save fail, and the error lands in the form
        // messages rather than being thrown.
        card.setValue("cmb_subamtceil", "500");
        OperationResult r = card.invokeOperation("save");
        assertFalse(r.isSuccess());
        assertTrue(card.getMessages().toString(), card.getMessages().contains("error: 申购金额上限不能小于申购金额下限。"));
    }

    @Test
    public void deleteRemovesTheProductCard() {
        // Deleting the product also removes card 21, the card the pull tests show CMB-OLD linked
        // to, and its number no longer resolves to an id.
        OperationResult r = op("cim_supermarket", "delete", market("CMB-OLD").getPkValue());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(r), r.isSuccess());
        assertNull(Store.load("cim_market_cmb", 21L));
        assertNull(DataLoader.idOf("cim_supermarket", "CMB-OLD"));
    }

    @Test
    public void interfaceAndPageSizeSettingsAreKeptOnePerBank() {
        // Saving ICBCLOGIN and then ICBC2 for BC-0023, which the checks below read back as
        // BANKCATEID_ICBC, keeps one login per bank: the later save replaces the first.
        HostFormView set = Forms.open("cim_interfaceset", null);
        set.setValue("bankcate", "BC-0023");
        set.setValue("interface", "ICBCLOGIN");
        assertTrue(set.invokeOperation("save").isSuccess());
        set.setValue("interface", "ICBC2");
        assertTrue(set.invokeOperation("save").isSuccess());
        assertEquals("ICBC2", SuperMarketHelper.getBankLoginFromDB(SuperMarketHelper.BANKCATEID_ICBC));
        assertEquals(SuperMarketHelper.BANKCATEID_ICBC, SuperMarketHelper.getBankCateIdByInterFace("ICBC2"));
        // A login no longer kept for any bank resolves to 0L; the cast unboxes it, so a null here
        // would throw instead of failing the assert.
        assertEquals(0L, (long) SuperMarketHelper.getBankCateIdByInterFace("ICBCLOGIN"));
        HostFormView page = Forms.open("cim_pageinquiryset", null);
        page.setValue("pagesize", "5");
        assertTrue(page.invokeOperation("save").isSuccess());
        assertEquals(5, (int) SuperMarketHelper.getPageSizeFromDB());
    }

    @Test
    public void interfaceSetOffersTheBankLoginsOfTheSelectedProductsBank() {
        ListView list = Lists.open("cim_supermarket_list");
        list.select("CMB-OLD");
        list.click("interfaceset");
        HostFormView set = list.openShownForm(list.getShownForms().get(0));
        // setValue returns false for a login outside those offered for the selected product's
        // bank, so ABCLOGIN is rejected on a CMB product and CMBLOGIN accepted.
        assertFalse(set.setValue("interface", "ABCLOGIN"));
        assertTrue(set.setValue("interface", "CMBLOGIN"));
        assertTrue(set.invokeOperation("save").isSuccess());
        assertEquals("CMBLOGIN", SuperMarketHelper.getBankLoginFromDB(SuperMarketHelper.BANKCATEID_CMB));
    }

    @Test
    public void deployByHandPullsTheBankProducts() {
        ListView list = Lists.open("cim_supermarket_list");
        list.select("CMB-OLD");
        // Although CMB-OLD is selected, the button pulls ABC products; ABC-1 having an id proves
        // it, and the list messages are shown if it doesn't.
        list.click("abcautodeploy");
        assertTrue(list.getMessages().toString(), DataLoader.idOf("cim_supermarket", "ABC-1") != null);
    }
}
