/*
 * Tests the deposit interest service against deposit.json, which is loaded into a reset store
 * before each test. One test covers a single deposit over a quarter; the other covers batches with
 * per-request ranges and with one shared range.
 */
package kd.tmc.cim.revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataLoader;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcBillIntReq;
import kd.tmc.cim.mservice.interest.CalcDepositIntServiceImpl;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;

/** The deposit interest micro-service, for one deposit and for a batch of requests. */
public class CalcDepositIntServiceTest {
    /**
     * Primary key of the deposit seeded by deposit.json.
     */
    private static final Long D1 = 1100000000001L;
    private final CalcDepositIntServiceImpl service = new CalcDepositIntServiceImpl();

    @Before
    public void setUp() throws Exception {
        // Resetting first means each test sees only the file's data.
        Store.reset();
        Session.set(1L, "admin", 0L);
        try (InputStream in = getClass().getResourceAsStream("/revenue/deposit.json")) {
            DataLoader.load(in);
        }
    }

    private static Date day(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    /**
     * Every request begins on 2024-01-01; only the end date varies.
     */
    private static CalcBillIntReq request(Long id, String end) {
        CalcBillIntReq req = new CalcBillIntReq();
        req.setBillId(id);
        req.setBeginDate(day("2024-01-01"));
        req.setEndDate(day(end));
        return req;
    }

    @Test
    public void singleDepositInterestFollowsItsAuditedRelease() {
        IntBillInfo info = service.calcDepositInt(D1, day("2024-01-01"), day("2024-03-31"));
        // 1,000,000 for 31 days, then 800,000 for 59 days, at 3.65% on 365 days: 3100 + 4720
        assertEquals(0, new BigDecimal("7820").compareTo(info.getAmount()));
        assertEquals(2, info.getDetails().size());
        // The second detail row carries the 800000 principal left after the release.
        assertEquals(0, new BigDecimal("800000").compareTo(info.getDetails().get(1).getPrinciple()));
    }

    @Test
    public void batchRequestsUseTheirOwnEndAndGiveZeroForUnknownBills() {
        BatchCalcBillIntReq batch = new BatchCalcBillIntReq();
        batch.setRequests(List.of(request(D1, "2024-01-31"), request(42L, "2024-03-31")));
        Map<Long, IntBillInfo> result = service.batchCalcDepositInt(batch);
        // the release of 2024-02-01 lies after this request's end: 1,000,000 * 3.65% * 30 / 365
        assertEquals(0, new BigDecimal("3000").compareTo(result.get(D1).getAmount()));
        // The unknown id 42 still gets an entry, with a zero amount and no details.
        assertEquals(0, result.get(42L).getAmount().signum());
        assertTrue(result.get(42L).getDetails().isEmpty());
        // one range for all: an inverted range gives a single zero result under key 0
        Map<Long, IntBillInfo> inverted = service.batchCalcDepositInt(List.of(D1), day("2024-03-31"), day("2024-01-01"));
        // The shared-range overload answers under key 0, not under D1.
        assertEquals(0, inverted.get(0L).getAmount().signum());
    }
}
