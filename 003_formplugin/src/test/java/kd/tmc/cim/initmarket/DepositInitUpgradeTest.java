/*
 * Calls the upgrade services directly, with the arguments the upgrade passes, against the deposits
 * and releases of initmarket/upgrade.json, then reads the store. DepositInitUpdateHandLastService
 * is expected to give each initial deposit with hand-entered amounts one audited release and one
 * audited revenue, and to backfill its last redeem dates. It must also link the release to the
 * deposit and add nothing when run again. ScOrgUpgradeService is expected to fill scorg on
 * deposits and releases.
 */
package kd.tmc.cim.initmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.cim.TestData;
import kd.tmc.cim.mservice.upgrade.DepositInitUpdateHandLastService;
import kd.tmc.cim.mservice.upgrade.ScOrgUpgradeService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** The upgrade steps, run as the upgrade calls them, on the deposits of initmarket/upgrade.json. */
public class DepositInitUpgradeTest {

    @Before
    public void setUp() {
        TestData.load("/initmarket/upgrade.json", "");
    }

    private static DynamicObject deposit(String billNo) {
        return Store.load("cim_deposit", DataLoader.idOf("cim_deposit", billNo));
    }

    @Test
    public void handLastUpgradeMakesInitBillsOnceAndBackfillsDates() {
        // Only afterExecuteSqlWithResult is called, so this covers the work the service does after
        // its SQL step.
        UpgradeResult result = new DepositInitUpdateHandLastService().afterExecuteSqlWithResult("1", "1", "tmc", "x.sql");
        assertTrue(result.isSuccess());
        DynamicObject deposit = deposit("TZCK-20230302-0007");
        // Deposit 0007's hand-entered last redeem date is backfilled to 2024-04-01 and copied into
        // lastredeemdate.
        assertEquals(DateUtils.stringToDate("2024-04-01", "yyyy-MM-dd"), deposit.getDate("handlastredeemdate"));
        assertEquals(deposit.getDate("handlastredeemdate"), deposit.getDate("lastredeemdate"));
        List<DynamicObject> releases = Store.query("cim_release", new QFilter("sourcebillid", "=", deposit.getPkValue()));
        assertEquals(1, releases.size());
        assertEquals("C", releases.get(0).getString("billstatus"));
        // The release carries the 300 redeemed, is dated on the backfilled date and has no last
        // redeem date of its own.
        assertEquals(0, new BigDecimal("300").compareTo(releases.get(0).getBigDecimal("amount")));
        assertEquals(deposit.getDate("handlastredeemdate"), releases.get(0).getDate("redeemdate"));
        assertNull(releases.get(0).getDate("lastredeemdate"));
        List<DynamicObject> revenues = Store.query("cim_dptrevenue", new QFilter("sourcebillid", "=", deposit.getPkValue()));
        assertEquals(1, revenues.size());
        assertEquals("C", revenues.get(0).getString("billstatus"));

        // A second run must find the bills made by the first and add none, leaving one release and
        // one revenue.
        new DepositInitUpdateHandLastService().afterExecuteSqlWithResult("1", "1", "tmc", "x.sql");
        assertEquals(1, Store.query("cim_release", new QFilter("sourcebillid", "=", deposit.getPkValue())).size());
        assertEquals(1, Store.query("cim_dptrevenue", new QFilter("sourcebillid", "=", deposit.getPkValue())).size());
    }

    /** The upgrade links the deposit to the release it makes, before it saves the release. */
    @Test
    public void handLastUpgradeLinksItsRelease() {
        new DepositInitUpdateHandLastService().afterExecuteSqlWithResult("1", "1", "tmc", "x.sql");
        // getTargetBill follows the deposit's link to a release, and the one it finds is the
        // release the upgrade numbered CIM_RELEASE-000001.
        DynamicObject release = TmcBotpHelper.getTargetBill("cim_deposit", deposit("TZCK-20230302-0007").getPkValue(), "cim_release");
        assertEquals("CIM_RELEASE-000001", release.getString("billno"));
    }

    /** A second initial deposit with hand-entered amounts also gets its release and revenue bills. */
    @Test
    public void handLastUpgradeMakesInitBillsForEveryDeposit() {
        // Reloads upgrade.json with a second audited initial deposit: 500 deposited, 100 redeemed
        // by hand and 5 of revenue, dated through 2024-03-31.
        TestData.load("/initmarket/upgrade.json", "{\"cim_deposit\": [{\"billno\": \"TZCK-20230302-0008\", \"billstatus\": \"C\","
                + " \"bizstatus\": \"subscribe_done\", \"org\": \"ORG1\", \"finorginfo\": \"ICBC01\", \"investvarieties\": \"FIX\","
                + " \"currency\": \"CNY\", \"billtype\": \"cim_deposit\", \"isinit\": true, \"amount\": 500, \"surplusamount\": 500,"
                + " \"intdate\": \"2024-01-01\", \"expiredate\": \"2025-01-01\", \"handredeemamt\": 100, \"handrevenueamt\": 5,"
                + " \"handlastrevenuedate\": \"2024-03-31\", \"handendpredate\": \"2024-03-31\"}]}");
        // One run must cover both deposits, so 0008 also gets exactly one release and one revenue.
        assertTrue(new DepositInitUpdateHandLastService().afterExecuteSqlWithResult("1", "1", "tmc", "x.sql").isSuccess());
        Object depositId = deposit("TZCK-20230302-0008").getPkValue();
        assertEquals(1, Store.query("cim_release", new QFilter("sourcebillid", "=", depositId)).size());
        assertEquals(1, Store.query("cim_dptrevenue", new QFilter("sourcebillid", "=", depositId)).size());
    }

    @Test
    public void scOrgUpgradeFillsCashierOrgFromFinOrg() {
        // scorg is filled by the before-SQL step, so beforeExecuteSqlWithResult is the call tested
        // here.
        UpgradeResult result = new ScOrgUpgradeService().beforeExecuteSqlWithResult("1", "1", "tmc", "x.sql");
        Object orgId = DataLoader.idOf("bos_org", "ORG1");
        assertEquals(orgId, deposit("TZCK-20230302-0007").getDynamicObject("scorg").getPkValue());
        // Deposit 0007 takes ORG1 while DEP-N keeps scorg empty.
        assertNull(deposit("DEP-N").getDynamicObject("scorg"));
        DynamicObject release = Store.load("cim_release", DataLoader.idOf("cim_release", "REL-1"));
        // Releases are filled too, and REL-1 takes ORG1.
        assertEquals(orgId, release.getDynamicObject("scorg").getPkValue());
        // Success here means the error info is null or empty.
        assertTrue(result.getErrorInfo() == null || result.getErrorInfo().isEmpty());
    }
}
