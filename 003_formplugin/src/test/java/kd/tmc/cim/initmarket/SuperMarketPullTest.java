/*
 * Exercises the pull of bank wealth products into cim_supermarket, both by calling the EB service
 * facade directly and by running the CMB and ABC deploy tasks against BankServer, with market.json
 * reloaded before each test. Each pulled product is written as a supermarket row plus a
 * bank-specific card in cim_market_cmb or cim_market_abc, linked by prdcardid. The login-list
 * service is checked for both a full and an empty answer, and the requests BankServer received
 * show the CMB task paging through the list before it fetches single products.
 */
package kd.tmc.cim.initmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.TestData;
import kd.tmc.cim.bussiness.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.cim.bussiness.opservice.ebservice.service.supermarket.PullInterfaceService;
import kd.tmc.cim.bussiness.task.MarketAbcDeployTask;
import kd.tmc.cim.bussiness.task.MarketCmbDeployTask;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.PageQueryEBResult;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import standin.bank.BankServer;

/** Products pulled from the bank into the supermarket with their bank cards, by hand and by the tasks. */
public class SuperMarketPullTest {

    @Before
    public void setUp() throws Exception {
        TestData.load("/initmarket/market.json", "");
    }

    private static DynamicObject product(String entity, String number) {
        // Queried by number rather than loaded by id, so a product that was never pulled gives
        // null instead of a failed lookup.
        List<DynamicObject> found = Store.query(entity, new QFilter("number", "=", number));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Page size is fixed at 2, so the three CMB products need two pages; productNo narrows the
     * query to one product code, as the ABC-1 and NOPE tests use.
     */
    private static PageQueryEBResult pull(Long bankCate, String productNo, int pageNum) {
        Map<String, Object> para = new HashMap<>();
        para.put("bankcate", bankCate);
        para.put("productno", productNo);
        para.put("pageSize", 2);
        para.put("pageNum", pageNum);
        return new EBServiceFacadeImpl().queryBankInfos("cim_supermarket", para);
    }

    @Test
    public void cmbPageWritesProductsAndCards() {
        PageQueryEBResult result = pull(SuperMarketHelper.BANKCATEID_CMB, "", 1);
        assertEquals(EBResultStatusCode.SUCCESS, result.getStatusCode());
        // Page 1 of 2: not the last page, CMB-3 is left for page 2, CMB-NEW is created with
        // datasource online, and CMB-OLD keeps its card 21 with planrevenue 2.
        assertFalse(result.getLastPage());
        DynamicObject market = product("cim_supermarket", "CMB-NEW");
        assertEquals("online", market.getString("datasource"));
        assertEquals("3.5", market.getString("planrevenue"));
        DynamicObject card = Store.load("cim_market_cmb", market.getLong("prdcardid"));
        assertEquals("CMB-NEW", card.getString("number"));
        // compareTo ignores scale, so a stored 1000.00 still matches 1000.
        assertEquals(0, new BigDecimal("1000").compareTo(card.getBigDecimal("cmb_subamtfloor")));
        assertFalse(card.getBoolean("cmb_redeemcontrol"));
        // The card keeps only the day for the apply start date, compared with a parsed midnight
        // Date.
        assertEquals(DateUtils.stringToDate("2024-01-05", "yyyy-MM-dd"), card.getDate("cmb_applystartdate"));
        assertEquals(21L, product("cim_supermarket", "CMB-OLD").getLong("prdcardid"));
        assertEquals("2", product("cim_supermarket", "CMB-OLD").getString("planrevenue"));
        assertEquals(null, product("cim_supermarket", "CMB-3"));
    }

    @Test
    public void abcCardTakesBankFieldsAndSaleStart() {
        assertEquals(EBResultStatusCode.SUCCESS, pull(SuperMarketHelper.BANKCATEID_ABC, "ABC-1", 1).getStatusCode());
        DynamicObject market = product("cim_supermarket", "ABC-1");
        assertEquals("3.5", market.getString("planrevenue"));
        DynamicObject card = Store.load("cim_market_abc", market.getLong("prdcardid"));
        assertEquals(0, new BigDecimal("5000").compareTo(card.getBigDecimal("abc_compminamt")));
        assertEquals(DateUtils.stringToDate("2024-01-02", "yyyy-MM-dd"), card.getDate("abc_startdate"));
        // Unlike abc_startdate, abc_finstartdate keeps the time of day down to seconds.
        assertEquals(DateUtils.stringToDate("2024-01-05 09:30:15", "yyyy-MM-dd HH:mm:ss"), card.getDate("abc_finstartdate"));
    }

    @Test
    public void pullOfAProductTheBankLacksIsRefused() {
        try {
            pull(SuperMarketHelper.BANKCATEID_CMB, "NOPE", 1);
            // Reached only if nothing is thrown; a code the bank doesn't know yields an empty
            // detail, which the facade turns into a KDBizException with the empty-detail message.
            fail("an empty answer is refused");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("在线获取理财产品时，银企返回的明细为空。"));
        }
    }

    @Test
    public void loginListOfABankWithoutLoginsGivesAllAndAnEmptyListIsRefused() {
        DynamicObject boc = Store.load("bd_bankcgsetting", 544782186595789099L);
        // This bank setting has no logins of its own, so the service returns every login
        // BankServer knows; after reset the list is empty and the result carries ERROR and the
        // no-data message instead of throwing.
        EBGetLoginListResult result = BeServiceHelper.execute(new PullInterfaceService(boc));
        assertEquals(EBResultStatusCode.SUCCESS, result.getStatusCode());
        assertEquals(Set.of("CMBLOGIN", "ABCLOGIN", "ICBCLOGIN", "ICBC2"), result.getLoginMap().keySet());
        BankServer.reset();
        EBGetLoginListResult none = BeServiceHelper.execute(new PullInterfaceService(boc));
        assertEquals(EBResultStatusCode.ERROR, none.getStatusCode());
        assertEquals("银企接口没有返回可用的数据。", none.getErrMsg());
    }

    @Test
    public void cmbTaskPullsAllPagesThenEachProduct() throws Exception {
        // Run with no request context and an empty parameter map.
        new MarketCmbDeployTask().execute(null, new HashMap<>());
        for (String code : new String[]{"CMB-NEW", "CMB-OLD", "CMB-3"}) {
            assertNotNull(code, product("cim_market_cmb", code));
        }
        List<Object> received = BankServer.received().stream().map(r -> r.getString("extData")).collect(Collectors.toList());
        // Five requests in all, the last asking for CMB-3 by productCode, so the list pages come
        // first and the per-product fetches follow.
        assertEquals(5, received.size());
        assertTrue(received.get(4).toString(), received.get(4).toString().contains("\"productCode\":\"CMB-3\""));
    }

    @Test
    public void abcTaskPullsTheAbcProducts() throws Exception {
        new MarketAbcDeployTask().execute(null, new HashMap<>());
        assertNotNull(product("cim_market_abc", "ABC-1"));
        // The ABC task leaves CMB products alone: CMB-NEW, which only a CMB pull creates, is still
        // absent.
        assertEquals(null, product("cim_supermarket", "CMB-NEW"));
    }
}
