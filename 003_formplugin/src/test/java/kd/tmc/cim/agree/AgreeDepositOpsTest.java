/*
 * Drives the agreement deposit bill's operations (submit, audit, unaudit, close, unclose, delete,
 * automatic renewal and save) through the operation service against fixture data that is reloaded
 * before each test. Each test then checks the bills' status fields, the status of the linked
 * deposit application and the links from application to agreement. Bills are addressed by bill
 * number: op turns each number into an id and runs the operation without throwing, so refusals are
 * read from the result's success ids and decoded messages. Several tests depend on call order, for
 * example submit before audit and unaudit before delete.
 */
package kd.tmc.cim.agree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataLoader;
import kd.bos.host.Store;
import kd.bos.host.ops.LinkStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.TestData;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/** The operations of the agreement deposit, run as the start runs them. */
public class AgreeDepositOpsTest {
    /**
     * Entity key of the agreement deposit bill; every op call and every renewalOf query runs
     * against this entity.
     */
    private static final String AGREE = "cim_agreement_deposit";

    @Before
    public void setUp() throws Exception {
        // Reloads the fixture before every test, so state changed by one test's operations never
        // carries into the next.
        TestData.load("/agree/data.json", "", "ORG1");
    }

    static OperationResult op(String key, String... billNos) {
        // Uses a fresh default option, so the operation runs without the OPERATE_BY_USER variable
        // that some renewal tests set.
        return op(key, OperateOption.create(), billNos);
    }

    static OperationResult op(String key, OperateOption option, String... billNos) {
        // Ids keep the order of billNos, so a batch reaches the service in the order the test
        // lists it.
        Object[] ids = new Object[billNos.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = DataLoader.idOf(AGREE, billNos[i]);
        }
        // Failures and validation refusals come back inside the result instead of as exceptions;
        // callers inspect isSuccess, getSuccessPkIds or decodeErrorMsg.
        return TmcOperateServiceHelper.execOperateWithoutThrow(key, AGREE, ids, option);
    }

    static String get(String entity, String billNo, String field) {
        // Reloads the bill from the store on every call, so the value is what the operations
        // persisted rather than an in-memory copy.
        return Store.load(entity, DataLoader.idOf(entity, billNo)).getString(field);
    }

    /** The renewal of a bill (the one citing it as source); null when there is none. */
    static DynamicObject renewalOf(String billNo) {
        // Matches the source by bill number, not by id; if several renewals cite the same source,
        // only the first one returned is used.
        List<DynamicObject> found = Store.query(AGREE, new QFilter("srcdepositno", "=", billNo));
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void submitMarksTheApplicationHandlingAndLinksIt() {
        // Submitting AD-001 moves its application AP-001 to handing and records a link from the
        // application to the agreement. Link targets are held as long, hence the Number
        // conversion.
        assertTrue(op("submit", "AD-001").isSuccess());
        assertEquals("handing", get("cim_deposit_apply", "AP-001", "applystatus"));
        Object applyId = DataLoader.idOf("cim_deposit_apply", "AP-001");
        Object agreeId = DataLoader.idOf(AGREE, "AD-001");
        assertTrue(LinkStore.findTargets("cim_deposit_apply", applyId, AGREE).get(AGREE)
                .contains(((Number) agreeId).longValue()));
        // an audited bill cannot be submitted
        OperationResult refused = op("submit", "AD-002");
        // The refusal is not thrown, and the decoded message names the bill, so the failing bill
        // in a batch can be identified.
        assertFalse(refused.isSuccess());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(refused).contains("AD-002"));
    }

    @Test
    public void auditWritesBackTheApplicationAndRefusesASecondAgreementOnTheAccount() {
        op("submit", "AD-001");
        // Only one of the two bills succeeds: AD-001 reaches audited C and writes AP-001 to
        // handled, while AD-003 stays submitted B and is refused with the same-account message.
        OperationResult result = op("audit", "AD-001", "AD-003");
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("C", get(AGREE, "AD-001", "billstatus"));
        assertEquals("handled", get("cim_deposit_apply", "AP-001", "applystatus"));
        assertEquals("B", get(AGREE, "AD-003", "billstatus"));
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(result).contains("已经存在相同协定账号的协定存款。"));
    }

    @Test
    public void auditOfARenewalClosesItsSourceAndUnauditReopensIt() {
        OperateOption byUser = OperateOption.create();
        // With OPERATE_BY_USER true, the renewal comes out saved (A) and can be submitted and
        // audited by hand. Without the flag it is created already audited, as
        // automaticRenewalIsAuditedWithTheSameTermAndClosesItsSource shows.
        byUser.setVariableValue("OPERATE_BY_USER", "true");
        assertTrue(op("autoredeposit", byUser, "AD-002").isSuccess());
        String renewal = renewalOf("AD-002").getString("billno");
        op("submit", renewal);
        assertTrue(op("audit", renewal).isSuccess());
        // Auditing the renewal closes its source. Unauditing takes the renewal back to A and
        // reopens the source to normal.
        assertEquals("closed", get(AGREE, "AD-002", "status"));
        assertTrue(op("unaudit", renewal).isSuccess());
        assertEquals("normal", get(AGREE, "AD-002", "status"));
        assertEquals("A", get(AGREE, renewal, "billstatus"));
        // a saved bill cannot be unaudited
        assertFalse(op("unaudit", "AD-001").isSuccess());
    }

    @Test
    public void unauditPutsTheApplicationBackToHandling() {
        op("submit", "AD-001");
        op("audit", "AD-001");
        assertTrue(op("unaudit", "AD-001").isSuccess());
        // Unaudit returns AP-001 to handing, not to unhandle; only delete frees the application
        // completely.
        assertEquals("handing", get("cim_deposit_apply", "AP-001", "applystatus"));
    }

    @Test
    public void closeAndUncloseKeepOneActiveAgreementPerAccount() {
        // While AD-002 is still active on the same account, unclose of AD-004 is refused. After
        // AD-002 is closed, the same unclose succeeds.
        OperationResult refused = op("uncloseagree", "AD-004");
        assertFalse(refused.isSuccess());
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(refused).contains("已经存在相同协定账号的协定存款，不允许反关闭。"));
        assertTrue(op("closeagree", "AD-002").isSuccess());
        assertEquals("closed", get(AGREE, "AD-002", "status"));
        assertTrue(op("uncloseagree", "AD-004").isSuccess());
        assertEquals("normal", get(AGREE, "AD-004", "status"));
    }

    @Test
    public void uncloseIsRefusedOnceARenewalExists() {
        OperateOption byUser = OperateOption.create();
        byUser.setVariableValue("OPERATE_BY_USER", "true");
        // AD-005 is reopened and then renewed by hand, which leaves a saved renewal. The close
        // result is not checked; the later unclose is refused because a renewal bill already
        // exists.
        assertTrue(op("uncloseagree", "AD-005").isSuccess());
        assertTrue(op("autoredeposit", byUser, "AD-005").isSuccess());
        op("closeagree", "AD-005");
        OperationResult refused = op("uncloseagree", "AD-005");
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(refused).contains("已经生成新的协定存款单，不允许反关闭。"));
    }

    @Test
    public void deleteReopensTheSourceAndFreesTheApplication() {
        // Without the user flag the renewal is audited at once and closes AD-002, so it has to be
        // unaudited before delete accepts it.
        assertTrue(op("autoredeposit", "AD-002").isSuccess());
        DynamicObject renewal = renewalOf("AD-002");
        op("unaudit", renewal.getString("billno"));
        // Deleting the renewal together with AD-001 in one batch reopens AD-002, puts AP-001 back
        // to unhandle and removes the renewal row from the store.
        assertTrue(op("delete", renewal.getString("billno"), "AD-001").isSuccess());
        assertEquals("normal", get(AGREE, "AD-002", "status"));
        assertEquals("unhandle", get("cim_deposit_apply", "AP-001", "applystatus"));
        assertFalse(Store.exists(AGREE, renewal.getPkValue()));
        // an audited bill cannot be deleted
        assertFalse(op("delete", "AD-002").isSuccess());
    }

    @Test
    public void automaticRenewalIsAuditedWithTheSameTermAndClosesItsSource() {
        assertTrue(op("autoredeposit", "AD-002").isSuccess());
        DynamicObject renewal = renewalOf("AD-002");
        // The renewal is created already audited and active, and it is flagged as generated by
        // renewal.
        assertEquals("C", renewal.getString("billstatus"));
        assertEquals("normal", renewal.getString("status"));
        assertTrue(renewal.getBoolean("isredepositgenerate"));
        // Jan 1 - Jan 31 renews as Jan 31 - Feb 29 (2024)
        assertEquals("2024-01-31", String.format("%tF", renewal.getDate("startdate")));
        assertEquals("2024-02-29", String.format("%tF", renewal.getDate("enddate")));
        assertEquals("closed", get(AGREE, "AD-002", "status"));
        // AD-001 fails both renewal checks, and both messages are collected in one result rather
        // than the check stopping at the first.
        OperationResult refused = op("autoredeposit", "AD-001");
        String message = TmcOperateServiceHelper.decodeErrorMsg(refused);
        assertTrue(message.contains("只有单据状态为已审核的单据才允许续期。"));
        assertTrue(message.contains("只有到期自动延期为是的单据才允许续期。"));
    }

    @Test
    public void aRenewalInProgressRefusesAnother() {
        OperateOption byUser = OperateOption.create();
        byUser.setVariableValue("OPERATE_BY_USER", "true");
        assertTrue(op("autoredeposit", byUser, "AD-002").isSuccess());
        // The hand-made renewal stays at A and its source stays normal, because only auditing the
        // renewal closes the source. A second renewal is refused while this one is in progress.
        assertEquals("A", renewalOf("AD-002").getString("billstatus"));
        assertEquals("normal", get(AGREE, "AD-002", "status"));
        OperationResult refused = op("autoredeposit", byUser, "AD-002");
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(refused).contains("已存在在途的续期单。"));
    }

    @Test
    public void onlyTheFirstBillOfAnAccountInABatchIsAudited() {
        // Adds a submitted AD-009 on ACC1 alongside the fixture. In the batch, AD-001 passes and
        // AD-009 is refused with the same-account message.
        DataLoader.load("{\"cim_agreement_deposit\": [{\"billno\": \"AD-009\", \"billstatus\": \"B\","
                + " \"status\": \"normal\", \"org\": \"ORG1\", \"bankacct\": \"ACC1\"}]}");
        op("submit", "AD-001");
        OperationResult result = op("audit", "AD-001", "AD-009");
        assertEquals("C", get(AGREE, "AD-001", "billstatus"));
        assertEquals("B", get(AGREE, "AD-009", "billstatus"));
        assertTrue(TmcOperateServiceHelper.decodeErrorMsg(result).contains("已经存在相同协定账号的协定存款。"));
    }

    /** A renewal whose source is another account's agreement is refused on an account already holding one. */
    @Test
    public void renewalOfAnotherAccountsAgreementIsRefused() {
        // AD-010 is an active audited agreement on ACC1, and both new bills are renewals of
        // AD-002. AD-012 on ACC2 is audited, but AD-011 on ACC1 is refused because AD-010 already
        // holds that account.
        DataLoader.load("{\"cim_agreement_deposit\": [{\"billno\": \"AD-010\", \"billstatus\": \"C\","
                + " \"status\": \"normal\", \"org\": \"ORG1\", \"bankacct\": \"ACC1\"},"
                + " {\"billno\": \"AD-011\", \"billstatus\": \"B\", \"status\": \"normal\", \"org\": \"ORG1\","
                + " \"bankacct\": \"ACC1\", \"srcdepositno\": \"AD-002\"},"
                + " {\"billno\": \"AD-012\", \"billstatus\": \"B\", \"status\": \"normal\", \"org\": \"ORG1\","
                + " \"bankacct\": \"ACC2\", \"srcdepositno\": \"AD-002\"}]}");
        OperationResult result = op("audit", "AD-011", "AD-012");
        assertEquals("C", get(AGREE, "AD-012", "billstatus"));
        assertEquals("B", get(AGREE, "AD-011", "billstatus"));
        // An exact match, so AD-011's refusal is the only message in the result.
        assertEquals("已经存在相同协定账号的协定存款。", TmcOperateServiceHelper.decodeErrorMsg(result));
    }

    @Test
    public void savingWithAnotherApplicationMovesTheLink() {
        // AP-002 is an audited, unhandled application of the agreement type, used as the new
        // application for AD-001.
        DataLoader.load("{\"cim_deposit_apply\": [{\"billno\": \"AP-002\", \"billstatus\": \"C\","
                + " \"applytype\": \"agree\", \"applystatus\": \"unhandle\"}]}");
        // After a plain save, exactly one agreement is linked from AP-001.
        op("save", "AD-001");
        assertEquals(1, LinkStore.findTargets("cim_deposit_apply", DataLoader.idOf("cim_deposit_apply", "AP-001"), AGREE)
                .get(AGREE).size());
        DynamicObject bill = Store.load(AGREE, DataLoader.idOf(AGREE, "AD-001"));
        bill.set("apply", Store.load("cim_deposit_apply", DataLoader.idOf("cim_deposit_apply", "AP-002")));
        // The save runs on the edited object instead of by id, so the in-memory change to apply is
        // what gets persisted.
        assertTrue(TmcOperateServiceHelper.execOperateWithoutThrow("save", AGREE, new DynamicObject[]{bill},
                OperateOption.create()).isSuccess());
        long agreeId = bill.getLong("id");
        // getOrDefault covers the case where AP-001 has no agreement links left at all. The link
        // has moved to AP-002, which becomes handing.
        assertFalse(LinkStore.findTargets("cim_deposit_apply", DataLoader.idOf("cim_deposit_apply", "AP-001"), AGREE)
                .getOrDefault(AGREE, java.util.Set.of()).contains(agreeId));
        assertTrue(LinkStore.findTargets("cim_deposit_apply", DataLoader.idOf("cim_deposit_apply", "AP-002"), AGREE)
                .get(AGREE).contains(agreeId));
        assertEquals("handing", get("cim_deposit_apply", "AP-002", "applystatus"));
    }
}
