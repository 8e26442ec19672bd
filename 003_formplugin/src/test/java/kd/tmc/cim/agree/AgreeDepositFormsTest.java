/*
 * Drives the agreement deposit bill form and list through the host harness as a user would, and
 * checks what gets filled, rejected, opened and stored. Each test starts from /agree/data.json,
 * loaded fresh by setUp, working as admin in organisation ORG1; one test reloads with extra rows
 * of its own. Forms and lists record the forms they showed and the messages they gave, and the
 * assertions read these back.
 */
package kd.tmc.cim.agree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.mvc.list.ListView;
import kd.tmc.cim.TestData;

/** The agreement deposit bill form and list, driven as the start drives them. */
public class AgreeDepositFormsTest {
    /**
     * Entity id of the agreement deposit bill, used to open its form and list and to load saved
     * bills from the store.
     */
    private static final String AGREE = "cim_agreement_deposit";

    @Before
    public void setUp() throws Exception {
        // A fresh store for each test, so agreements saved, audited or closed in one test cannot
        // affect another.
        TestData.load("/agree/data.json", "", "ORG1");
    }

    /**
     * Reads a base-data field and returns its number. An empty field makes the call throw, so it
     * is used only on fields the test expects to be filled.
     */
    private static String number(IDataModel model, String field) {
        return ((DynamicObject) model.getValue(field)).getString("number");
    }

    @Test
    public void interestObjectFillsTheBillAndDatesStayInOrder() {
        HostFormView form = Forms.open(AGREE, null);
        assertTrue(form.isMustInput("amount") && form.isMustInput("rate"));
        // Clicking the account before any applying organisation is set gives a tip and opens no
        // form.
        form.click("bankacct");
        assertTrue(form.getMessages().contains("tip: 请先选择申请组织。"));
        assertTrue(form.getShownForms().isEmpty());
        // Choosing interest object IO1 fills the organisation, account, currency, amount and rate
        // from the fixture.
        form.setValue("intobj", "IO1");
        IDataModel model = form.getModel();
        assertEquals("ORG1", number(model, "depositorg"));
        assertEquals("ACC3", number(model, "bankacct"));
        assertEquals("USD", number(model, "currency"));
        // lowest tier: 500,000 with 20 bp over the 1.5 reference rate
        assertEquals(0, new BigDecimal("500000").compareTo((BigDecimal) model.getValue("amount")));
        assertEquals(0, new BigDecimal("1.7").compareTo((BigDecimal) model.getValue("rate")));
        form.setValue("startdate", "2024-06-01");
        // An end date equal to the start date is rejected with a tip, and the end date is cleared.
        form.setValue("enddate", "2024-06-01");
        assertTrue(form.getMessages().contains("tip: 协议结束日期必须大于协议开始日期。"));
        assertEquals(null, model.getValue("enddate"));
    }

    @Test
    public void newAgreementsStartNormalSoASecondOnTheAccountIsNotAudited() {
        // Two identical agreements on ACC1 are saved, submitted and audited. Both stay "normal";
        // the first audit succeeds and the second does not.
        boolean[] audited = new boolean[2];
        for (int i = 0; i < 2; i++) {
            HostFormView form = Forms.open(AGREE, null);
            form.setValue("org", "ORG1");
            form.setValue("bankacct", "ACC1");
            form.setValue("amount", "200000");
            form.setValue("rate", "1.2");
            form.setValue("startdate", "2024-06-01");
            form.setValue("enddate", "2025-05-31");
            form.invokeOperation("save");
            form.invokeOperation("submit");
            audited[i] = form.invokeOperation("audit").isSuccess();
            assertEquals("normal", form.getModel().getValue("status"));
        }
        assertTrue(audited[0]);
        assertFalse(audited[1]);
    }

    @Test
    public void registeringAnApplicationFillsTheAgreementAsTheFormDoes() {
        // Reloading replaces setUp's store. ORG2 and the audited application AP-002, billstatus C,
        // are appended to the fixture's rows for those entities.
        TestData.load("/agree/data.json", "{\"bos_org\": [{\"number\": \"ORG2\", \"name\": \"分部\"}],"
                + " \"cim_deposit_apply\": [{\"billno\": \"AP-002\", \"billstatus\": \"C\", \"applytype\": \"agree\","
                + " \"applyorg\": \"ORG1\", \"org\": \"ORG2\", \"bankacct\": \"ACC2\", \"interestrate\": 1.4,"
                + " \"intdate\": \"2024-03-01\", \"expiredate\": \"2025-02-28\", \"remark\": \"R\"}]}", "ORG1");
        ListView list = Lists.open("cim_deposit_apply");
        list.select("AP-002");
        assertTrue(list.invokeOperation("regist").isSuccess());
        // The registered agreement is found through the id of the first form the list showed.
        DynamicObject agree = Store.load(AGREE, ((BillShowParameter) list.getShownForms().get(0)).getPkId());
        // Application fields map onto the agreement: applyorg to org, org to depositorg, intdate
        // and expiredate to the two dates, interestrate to rate, and remark to comment.
        assertEquals("ORG1", agree.getDynamicObject("org").getString("number"));
        assertEquals("ORG2", agree.getDynamicObject("depositorg").getString("number"));
        assertEquals("2024-03-01 2025-02-28", String.format("%tF %tF", agree.getDate("startdate"), agree.getDate("enddate")));
        assertEquals(0, new BigDecimal("1.4").compareTo(agree.getBigDecimal("rate")));
        assertEquals("R", agree.getString("comment"));
        assertEquals("normal", agree.getString("status"));
    }

    @Test
    public void applicationFillsTheBillAndSaveLinksIt() {
        HostFormView form = Forms.open(AGREE, null);
        // Choosing application AP-001 fills the account, end date, auto-renewal and comment.
        // Saving then marks the application "handing".
        form.setValue("apply", "AP-001");
        IDataModel model = form.getModel();
        assertEquals("ACC1", number(model, "bankacct"));
        assertEquals("2025-02-28", String.format("%tF", model.getValue("enddate")));
        assertEquals(Boolean.TRUE, model.getValue("autoredeposit"));
        assertEquals("协定存款申请", model.getValue("comment"));
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals("handing", AgreeDepositOpsTest.get("cim_deposit_apply", "AP-001", "applystatus"));
        // an account holding several currencies keeps the chosen one; one holding one sets it
        form.setValue("bankacct", "ACC3");
        assertEquals("CNY", number(form.getModel(), "currency"));
        form.setValue("currency", "USD");
        form.setValue("bankacct", "ACC2");
        assertEquals("CNY", number(form.getModel(), "currency"));
    }

    @Test
    public void listRenewalOpensTheNewBillAndCloseRefreshes() {
        ListView list = Lists.open(AGREE);
        list.select("AD-002");
        // Renewing AD-002 creates a new bill in billstatus A and opens it for editing.
        list.click("autoredeposit");
        DynamicObject renewal = AgreeDepositOpsTest.renewalOf("AD-002");
        assertEquals("A", renewal.getString("billstatus"));
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals(renewal.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        // The renewal's source-number link opens the original AD-002 as the second shown form.
        list.hyperLinkClick("srcdepositno", renewal.getString("billno"));
        assertEquals(DataLoader.idOf(AGREE, "AD-002"), ((BillShowParameter) list.getShownForms().get(1)).getPkId());
        list.select("AD-002");
        // Closing AD-002 sets it to "closed", and reopening AD-004 sets it back to "normal" with a
        // success message.
        list.click("closeagree");
        assertEquals("closed", AgreeDepositOpsTest.get(AGREE, "AD-002", "status"));
        list.select("AD-004");
        list.click("uncloseagree");
        assertTrue(list.getMessages().contains("success: 反关闭 succeeded"));
        assertEquals("normal", AgreeDepositOpsTest.get(AGREE, "AD-004", "status"));
    }
}
