/*
 * Exercises opening-balance deposit bills (cim_deposit_init) in two ways: on the hosted form,
 * where field edits run the form's derivations and checks, and through the operation service for
 * save, submit, audit, unaudit, pushrelease and historyupdate. Each test starts from
 * initmarket/deposit.json, reloaded in setUp, so bills edited or created by one test never reach
 * the next. An audit is expected to create an audited cim_release and cim_dptrevenue that point
 * back to the init bill through sourcebillid, and unaudit to delete them; bySource queries on that
 * link to find them.
 */
package kd.tmc.cim.initmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.Lists;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Opening balances of deposits: the init form and lists, save, submit, audit, unaudit and history update. */
public class DepositInitTest {

    private static final String INIT = "cim_deposit_init";

    @Before
    public void setUp() throws Exception {
        TestData.load("/initmarket/deposit.json", "");
    }

    /**
     * Resolves the bill number to its id and runs the operation without throwing; a refusal is
     * read back through msg.
     */
    static OperationResult op(String key, String entity, String billNo) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, entity,
                new Object[]{DataLoader.idOf(entity, billNo)}, OperateOption.create());
    }

    static DynamicObject bill(String entity, String billNo) {
        return Store.load(entity, DataLoader.idOf(entity, billNo));
    }

    /**
     * An empty list means no bill generated from this source exists.
     */
    static List<DynamicObject> bySource(String entity, Object sourceId) {
        return Store.query(entity, new QFilter("sourcebillid", "=", sourceId));
    }

    static String msg(OperationResult r) {
        return TmcOperateServiceHelper.decodeErrorMsg(r);
    }

    @Test
    public void editCopiesHandFieldsAndRefusesEarlyAccrualEnd() {
        HostFormView view = Forms.open(INIT, "INIT-1");
        view.setValue("handredeemamt", "1200");
        // Typing the hand-entered redeemed amount copies it into redeemamount on the form.
        assertEquals(0, new BigDecimal("1200").compareTo((BigDecimal) view.getModel().getValue("redeemamount")));
        // This uses equals rather than compareTo, so the model must hold exactly BigDecimal.ZERO
        // at scale 0. The submit test implies an amount of 1000 (250 redeemed leaves 750), so 1200
        // redeemed is expected to give zero surplus, not -200.
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("surplusamount"));
        // setValue returns false when the form refuses the value, and 2023-12-31 is refused as a
        // last redeem date.
        assertFalse(view.setValue("handlastredeemdate", "2023-12-31"));
        // An accrual end of 2024-03-01 is refused because it falls before the last revenue date;
        // the form shows the tip asserted below.
        assertFalse(view.setValue("handendpredate", "2024-03-01"));
        assertTrue(view.getMessages().contains("tip: 上次预提结束日(初始化)不能小于上次收益日(初始化)。"));
    }

    @Test
    public void saveNeedsTheLastRedeemDateOfARedeemedAmount() {
        HostFormView view = Forms.open(INIT, "INIT-H");
        // INIT-H carries a redeemed amount but no last redeem date, so save fails on that required
        // field.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("error: 请填写必录项：handlastredeemdate"));
        // With the redeemed amount at zero the date is no longer required, and the same save
        // succeeds.
        view.setValue("handredeemamt", "0");
        assertTrue(view.getMessages().toString(), view.invokeOperation("save").isSuccess());
    }

    /** A bill typed on the form needs its org, is an opening balance and is listed with the others. */
    @Test
    public void initListsShowInitBillsOfTheirInvestType() {
        // A null bill number opens a new, empty bill.
        HostFormView view = Forms.open(INIT, null);
        String[][] values = {{"finorginfo", "ICBC01"}, {"investvarieties", "FIX"}, {"currency", "CNY"},
            {"amount", "2000"}, {"intdate", "2024-01-01"}, {"term", "1y"}, {"interestrate", "2"}};
        for (String[] value : values) {
            view.setValue(value[0], value[1]);
        }
        // Every field but org is filled, so org is the required field the save reports.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("error: 请填写必录项：org"));
        view.setValue("org", "ORG1");
        assertTrue(view.getMessages().toString(), view.invokeOperation("save").isSuccess());
        // The first numbered bill gets CIM_DEPOSIT-000001, and its billtype is cim_deposit
        // although it was saved from the init form.
        assertEquals("cim_deposit", bill(INIT, "CIM_DEPOSIT-000001").getString("billtype"));
        List<String> fixed = Lists.open("cim_deposit_init_list").getRows().stream()
                .map(r -> r.getString("billno")).collect(Collectors.toList());
        // The fixed-deposit init list shows the two loaded bills and then the new one, in that
        // order, while the notice list shows only NINIT-1; no bill appears in both lists.
        assertEquals(List.of("INIT-1", "INIT-H", "CIM_DEPOSIT-000001"), fixed);
        List<String> notice = Lists.open("cim_noticedeposit_init_list").getRows().stream()
                .map(r -> r.getString("billno")).collect(Collectors.toList());
        assertEquals(List.of("NINIT-1"), notice);
    }

    @Test
    public void saveNumbersByDepositRuleAndCopiesHandFields() {
        DynamicObject init = bill(INIT, "INIT-1");
        // A blank bill number makes save assign one by the deposit numbering rule, and clearing
        // handendpredate leaves save to fill the accrual end itself.
        init.set("billno", "");
        init.set("handendpredate", null);
        // Store.save writes these edits straight to the store without an operation, so the save
        // operation below starts from the changed bill.
        Store.save(init);
        OperationResult r = TmcOperateServiceHelper.execOperateWithoutThrow("save", INIT,
                new Object[]{init.getPkValue()}, OperateOption.create());
        assertTrue(msg(r), r.isSuccess());
        DynamicObject saved = Store.load(INIT, init.getPkValue());
        assertTrue(saved.getString("billno").startsWith("CIM_DEPOSIT-"));
        // Surplus 700 and redeemed 300 add up to the deposit amount of 1000.
        assertEquals(0, new BigDecimal("700").compareTo(saved.getBigDecimal("surplusamount")));
        assertEquals(0, new BigDecimal("300").compareTo(saved.getBigDecimal("redeemamount")));
        // With handendpredate empty, endpreinstdate takes the last revenue date.
        assertEquals(saved.getDate("handlastrevenuedate"), saved.getDate("endpreinstdate"));
    }

    @Test
    public void submitRefusesOverRedeemAndSetsSurplus() {
        DynamicObject init = bill(INIT, "INIT-1");
        // 1500 redeemed exceeds the 1000 deposited, so submit refuses the bill.
        init.set("handredeemamt", new BigDecimal("1500"));
        Store.save(init);
        OperationResult r = op("submit", INIT, "INIT-1");
        assertFalse(r.isSuccess());
        assertTrue(msg(r), msg(r).contains("已解活金额必须小于等于存款金额。"));
        init.set("handredeemamt", new BigDecimal("250"));
        Store.save(init);
        // 250 is accepted, and submit sets status B with a surplus of 1000 - 250 = 750.
        assertTrue(op("submit", INIT, "INIT-1").isSuccess());
        DynamicObject submitted = bill(INIT, "INIT-1");
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(0, new BigDecimal("750").compareTo(submitted.getBigDecimal("surplusamount")));
    }

    @Test
    public void auditMakesAuditedInitReleaseAndRevenue() {
        // Submit runs first so the audit starts from status B.
        assertTrue(op("submit", INIT, "INIT-1").isSuccess());
        OperationResult r = op("audit", INIT, "INIT-1");
        assertTrue(msg(r), r.isSuccess());
        // the audited opening release is written back to the deposit
        DynamicObject init = bill(INIT, "INIT-1");
        assertEquals(0, new BigDecimal("700").compareTo(init.getBigDecimal("surplusamount")));
        assertEquals(0, new BigDecimal("300").compareTo(init.getBigDecimal("redeemamount")));
        assertEquals("subscribe_part", init.getString("bizstatus"));
        assertEquals(init.getDate("handlastredeemdate"), init.getDate("lastredeemdate"));
        // Exactly one release is expected. It is audited (C), flagged isinit and carries the 300
        // redeemed, leaving 700. It is dated on the hand-entered last redeem date.
        List<DynamicObject> releases = bySource("cim_release", init.getPkValue());
        assertEquals(1, releases.size());
        DynamicObject release = releases.get(0);
        assertEquals("C", release.getString("billstatus"));
        assertTrue(release.getBoolean("isinit"));
        assertEquals(0, new BigDecimal("300").compareTo(release.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("700").compareTo(release.getBigDecimal("surplusamount")));
        assertEquals(init.getDate("handlastredeemdate"), release.getDate("redeemdate"));
        List<DynamicObject> revenues = bySource("cim_dptrevenue", init.getPkValue());
        assertEquals(1, revenues.size());
        assertEquals("C", revenues.get(0).getString("billstatus"));
        // The single opening revenue bill is audited, with an accrued interest of 12.5.
        assertEquals(0, new BigDecimal("12.5").compareTo(revenues.get(0).getBigDecimal("actpreinstamt")));
    }

    @Test
    public void noticeInitTakesItsRedepositDayOnItsFormAndIsAudited() {
        HostFormView view = Forms.open("cim_noticedeposit_init", "NINIT-1");
        // The notice init form shows canredepositdate as a date field and prenoticeday as a combo.
        assertTrue(view.getControl("canredepositdate") instanceof DateEdit);
        assertTrue(view.getControl("prenoticeday") instanceof ComboEdit);
        view.setValue("prenoticeday", "07");
        view.setValue("canredepositdate", "2024-01-08");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertTrue(op("submit", "cim_noticedeposit_init", "NINIT-1").isSuccess());
        OperationResult r = op("audit", "cim_noticedeposit_init", "NINIT-1");
        assertTrue(msg(r), r.isSuccess());
        DynamicObject release = bySource("cim_noticerelease", bill("cim_noticedeposit_init", "NINIT-1").getPkValue()).get(0);
        assertEquals("C", release.getString("billstatus"));
        // The release is dated 2024-06-01, not on the redeposit day of 2024-01-08 typed above.
        assertEquals("2024-06-01", DateUtils.formatString(release.getDate("redeemdate"), "yyyy-MM-dd"));
    }

    @Test
    public void unauditDeletesInitBillsAndRestoresRunningFields() {
        // The submit result is not checked; the audit's success that follows shows it passed.
        op("submit", INIT, "INIT-1");
        assertTrue(op("audit", INIT, "INIT-1").isSuccess());
        OperationResult r = op("unaudit", INIT, "INIT-1");
        assertTrue(msg(r), r.isSuccess());
        DynamicObject init = bill(INIT, "INIT-1");
        // Unaudit returns the bill to A but keeps surplus 700 and redeemed 300. It moves bizstatus
        // back to subscribe_ing and deletes the generated release and revenue.
        assertEquals("A", init.getString("billstatus"));
        assertEquals(0, new BigDecimal("700").compareTo(init.getBigDecimal("surplusamount")));
        assertEquals(0, new BigDecimal("300").compareTo(init.getBigDecimal("redeemamount")));
        assertEquals("subscribe_ing", init.getString("bizstatus"));
        assertTrue(bySource("cim_release", init.getPkValue()).isEmpty());
        assertTrue(bySource("cim_dptrevenue", init.getPkValue()).isEmpty());
        // audited again: the audit sets the business status, so its opening revenue is made anew
        op("submit", INIT, "INIT-1");
        r = op("audit", INIT, "INIT-1");
        assertTrue(msg(r), r.isSuccess());
        assertEquals("subscribe_part", bill(INIT, "INIT-1").getString("bizstatus"));
        // init still holds the same pk, so this lookup finds the revenue made by the second audit.
        assertEquals(1, bySource("cim_dptrevenue", init.getPkValue()).size());
    }

    @Test
    public void unauditRefusedWhileARealReleaseFollows() {
        op("submit", INIT, "INIT-1");
        assertTrue(op("audit", INIT, "INIT-1").isSuccess());
        // The release is pushed from cim_deposit by looking up the same number under that entity.
        // This real downstream release is what blocks the unaudit.
        OperationResult push = op("pushrelease", "cim_deposit", "INIT-1");
        assertTrue(msg(push), push.isSuccess());
        OperationResult r = op("unaudit", INIT, "INIT-1");
        assertFalse(r.isSuccess());
        // The refusal names the downstream release by its CIM_RELEASE- number, and the init bill
        // stays audited.
        assertTrue(msg(r), msg(r).contains("存在下游单据CIM_RELEASE-"));
        assertEquals("C", bill(INIT, "INIT-1").getString("billstatus"));
    }

    @Test
    public void historyUpdateBackfillsAuditedBillsOnly() {
        // INIT-1 is not audited in the loaded data, so history update refuses it.
        OperationResult refused = op("historyupdate", INIT, "INIT-1");
        assertFalse(refused.isSuccess());
        assertTrue(msg(refused), msg(refused).contains("请选择已审核的单据。"));
        // INIT-H is audited, so history update makes one audited release and one audited revenue
        // for it.
        OperationResult r = op("historyupdate", INIT, "INIT-H");
        assertTrue(msg(r), r.isSuccess());
        DynamicObject init = bill(INIT, "INIT-H");
        List<DynamicObject> releases = bySource("cim_release", init.getPkValue());
        assertEquals(1, releases.size());
        assertEquals("C", releases.get(0).getString("billstatus"));
        // The release gets no last redeem date of its own.
        assertNull(releases.get(0).getDate("lastredeemdate"));
        List<DynamicObject> revenues = bySource("cim_dptrevenue", init.getPkValue());
        assertEquals(1, revenues.size());
        assertEquals("C", revenues.get(0).getString("billstatus"));
        // The bill is reloaded after the operation, and both its hand-entered and running last
        // redeem dates are backfilled to 2024-04-01.
        Date nextDay = DateUtils.stringToDate("2024-04-01", "yyyy-MM-dd");
        assertEquals(nextDay, init.getDate("handlastredeemdate"));
        assertEquals(nextDay, init.getDate("lastredeemdate"));
    }
}
