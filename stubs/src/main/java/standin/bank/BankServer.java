// Stand-in for the bank interface server, written from the project's requests.
package standin.bank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bank behind the bank interface, in memory. It takes the JSON requests that the framework
 * sends (header: bizType, subBizType, acctNo, currency, batchSeqID, batchBizNo, extData,
 * entityName, billNo, sourceId, orgId, bankCateId; body: the builder's body) and answers
 * {"result": SUCCESS|ERROR|ROLLBACK, "errCode", "errMsg", "body"}.
 * <p>
 * It keeps every request, the last transaction of each bill (entity name + bill id), the fixed
 * and notice accounts it opened, the notice bookings, the wealth-product holdings, and the
 * products and logins that a caller added, and answers only from those. A transaction the bank
 * accepts gets status {@link #SUCCESS} unless it refuses it ({@link #FAIL}, with the reason) or a
 * caller planned another status for the bill.
 */
public final class BankServer {

    /** Transaction status codes: unknown, done, in process, failed. */
    public static final String UNKNOWN = "0";
    public static final String SUCCESS = "1";
    public static final String PROCESSING = "2";
    public static final String FAIL = "3";

    /** How the bank answers a request as a whole. */
    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_ERROR = "ERROR";
    public static final String RESULT_ROLLBACK = "ROLLBACK";

    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    private static final String BOOKED = "booked";
    private static final String DRAWN = "drawn";
    private static final String CANCELLED = "cancelled";

    private static final List<JSONObject> RECEIVED = new ArrayList<>();
    private static final Map<String, JSONObject> RECORDS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> PLANNED_ANSWERS = new HashMap<>();
    private static final Map<String, JSONObject> PLANNED_STATUS = new HashMap<>();
    private static final Map<String, JSONObject> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> BOOKINGS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> HOLDINGS = new LinkedHashMap<>();
    private static final List<JSONObject> PRODUCTS = new ArrayList<>();
    private static final List<JSONObject> LOGINS = new ArrayList<>();

    static {
        kd.bos.host.Store.onReset(BankServer::reset);
    }
    private static long sequence;

    private BankServer() {
    }

    // ---------------------------------------------------------------- the interface

    /** Takes one request (JSON text) and gives the bank's answer (JSON text). */
    public static synchronized String receive(String requestText) {
        JSONObject request = JSON.parseObject(requestText);
        RECEIVED.add(request);
        JSONObject planned = PLANNED_ANSWERS.remove(billKey(request));
        if (planned != null) {
            return answer(planned.getString("result"), planned.getString("errCode"), planned.getString("errMsg"),
                    request.get("body"));
        }
        String subBizType = String.valueOf(request.getString("subBizType"));
        switch (subBizType) {
            case "currentToFixed":
            case "currentToNotice":
                return transact(request, "open", false, true);
            case "fixedToCurrent":
            case "withdrawFromNAcc":
                return transact(request, "draw", false, true);
            case "noticeToCurrent":
                return transact(request, "book", false, true);
            case "cancelNotification":
                return transact(request, "cancel", false, false);
            case "buyFinancing":
                return transact(request, "subscribe", true, true);
            case "redeemFinancing":
                return transact(request, "redeem", true, true);
            case "queryCurrentToFixed":
            case "queryFixedToCurrent":
            case "queryCurrentToNotice":
            case "queryNoticeTocurrent":
            case "queryBuyFinancing":
            case "queryRedeemFinancing":
                return query(request);
            case "updatePayStatus":
                return update(request, false);
            case "updateFinancingStatus":
                return update(request, true);
            case "pullProduct":
                return pullProducts(request);
            case "listBankLogin":
                return listLogins();
            default:
                return answer(RESULT_ERROR, "UNSUPPORTED", "银行不受理该业务类型：" + subBizType, request.get("body"));
        }
    }

    // ---------------------------------------------------------------- for tests and the start

    /** Forgets everything: requests, transactions, accounts, bookings, holdings, products, logins, plans. */
    public static synchronized void reset() {
        RECEIVED.clear();
        RECORDS.clear();
        PLANNED_ANSWERS.clear();
        PLANNED_STATUS.clear();
        ACCOUNTS.clear();
        BOOKINGS.clear();
        HOLDINGS.clear();
        PRODUCTS.clear();
        LOGINS.clear();
        sequence = 0;
    }

    /** The next request about this bill is answered as an error with this code and message. */
    public static synchronized void answerError(String entityName, Object billId, String errCode, String errMsg) {
        PLANNED_ANSWERS.put(key(entityName, billId), plan(RESULT_ERROR, errCode, errMsg));
    }

    /** The next request about this bill is refused before acceptance (a rollback) with this message. */
    public static synchronized void answerRollback(String entityName, Object billId, String errMsg) {
        PLANNED_ANSWERS.put(key(entityName, billId), plan(RESULT_ROLLBACK, "ROLLBACK", errMsg));
    }

    /**
     * The next transaction of this bill gets this status (e.g. {@link #PROCESSING} or
     * {@link #FAIL}) instead of the one the bank would give; a planned FAIL leaves accounts alone.
     */
    public static synchronized void answerStatus(String entityName, Object billId, String status, String statusMsg) {
        JSONObject planned = new JSONObject();
        planned.put("status", status);
        planned.put("statusMsg", statusMsg);
        PLANNED_STATUS.put(key(entityName, billId), planned);
    }

    /** Changes the recorded status of the bill's last transaction, e.g. when processing ends; a query then answers it. */
    public static synchronized void setStatus(String entityName, Object billId, String status, String statusMsg) {
        JSONObject record = RECORDS.get(key(entityName, billId));
        if (record == null) {
            throw new IllegalStateException("The bank holds no transaction for " + key(entityName, billId));
        }
        boolean financing = record.containsKey("ebStatus");
        record.put(financing ? "ebStatus" : "status", status);
        record.put(financing ? "ebStatusMsg" : "statusMsg", statusMsg);
    }

    /** Status of the bill's last transaction, or null when the bank holds none. */
    public static synchronized String status(String entityName, Object billId) {
        JSONObject record = RECORDS.get(key(entityName, billId));
        if (record == null) {
            return null;
        }
        return record.containsKey("ebStatus") ? record.getString("ebStatus") : record.getString("status");
    }

    /** A copy of the bill's last transaction as the bank answered it, or null. */
    public static synchronized JSONObject record(String entityName, Object billId) {
        return copy(RECORDS.get(key(entityName, billId)));
    }

    /** Copies of all requests received, in order. */
    public static synchronized List<JSONObject> received() {
        List<JSONObject> list = new ArrayList<>();
        RECEIVED.forEach(r -> list.add(copy(r)));
        return list;
    }

    /** Copies of the requests received about one bill, in order. */
    public static synchronized List<JSONObject> received(String entityName, Object billId) {
        String key = key(entityName, billId);
        List<JSONObject> list = new ArrayList<>();
        RECEIVED.stream().filter(r -> key.equals(billKey(r))).forEach(r -> list.add(copy(r)));
        return list;
    }

    /** Opens a fixed or notice account at the bank (one made before the bank interface was used). */
    public static synchronized void openAccount(String accNo, String currency, BigDecimal balance, BigDecimal rate,
                                                String rateDate) {
        JSONObject account = new JSONObject();
        account.put("accNo", accNo);
        account.put("currency", currency);
        account.put("balance", balance);
        account.put("rate", rate);
        account.put("rateDate", rateDate);
        ACCOUNTS.put(accNo, account);
    }

    /** A copy of an account the bank holds (accNo, currency, balance, rate, rateDate, ...), or null. */
    public static synchronized JSONObject account(String accNo) {
        return copy(ACCOUNTS.get(accNo));
    }

    /** A copy of a notice booking (notifyId, fixedAccNo, amount, drawDate, state booked/drawn/cancelled), or null. */
    public static synchronized JSONObject booking(String notifyId) {
        return copy(BOOKINGS.get(notifyId));
    }

    /** Adds a wealth-product holding (one bought before the bank interface was used). */
    public static synchronized void addHolding(String bankFinancingSeqId, String accNo, String productCode,
                                               BigDecimal amount, BigDecimal number) {
        JSONObject holding = new JSONObject();
        holding.put("bankFinancingSeqId", bankFinancingSeqId);
        holding.put("accNo", accNo);
        holding.put("productCode", productCode);
        holding.put("amount", amount);
        holding.put("number", number);
        holding.put("securitiesAccNo", "SA" + accNo);
        HOLDINGS.put(bankFinancingSeqId, holding);
    }

    /** A copy of a holding (bankFinancingSeqId, accNo, productCode, amount, number, securitiesAccNo), or null. */
    public static synchronized JSONObject holding(String bankFinancingSeqId) {
        return copy(HOLDINGS.get(bankFinancingSeqId));
    }

    /**
     * Adds a product that the product pull answers for this login. Keys as the bank sends them:
     * productCode, productName, currency, modifyTime, buyPrice, redeemMax, redeemMin, riskLev,
     * publishStartDate, publishEndDate, bankFields (a list of {key, value}).
     */
    public static synchronized void addProduct(String bankLoginID, Map<String, Object> product) {
        JSONObject row = new JSONObject(new LinkedHashMap<>(product));
        row.put("bankLoginID", bankLoginID);
        Object bankFields = row.get("bankFields");
        if (bankFields != null && !(bankFields instanceof String)) {
            row.put("bankFields", JSON.toJSONString(bankFields));
        }
        PRODUCTS.add(row);
    }

    /** Adds a login that the login list answers. */
    public static synchronized void addLogin(String loginID, String bankName, String bankVersionName) {
        JSONObject login = new JSONObject();
        login.put("loginID", loginID);
        login.put("bankName", bankName);
        login.put("bankVersionName", bankVersionName);
        LOGINS.add(login);
    }

    // ---------------------------------------------------------------- transactions

    /**
     * Runs each detail of the request as one transaction of the given kind and answers the
     * details with their status. Deposits carry status/statusMsg, financing ebStatus/ebStatusMsg.
     */
    private static String transact(JSONObject request, String kind, boolean financing, boolean record) {
        String statusField = financing ? "ebStatus" : "status";
        String msgField = financing ? "ebStatusMsg" : "statusMsg";
        String key = billKey(request);
        JSONObject planned = PLANNED_STATUS.remove(key);
        JSONArray answered = new JSONArray();
        for (JSONObject detail : details(request)) {
            JSONObject d = copy(detail);
            if (planned != null && FAIL.equals(planned.getString("status"))) {
                d.put(statusField, FAIL);
                d.put(msgField, planned.getString("statusMsg"));
            } else {
                String refusal = run(kind, d);
                if (refusal != null) {
                    d.put(statusField, FAIL);
                    d.put(msgField, refusal);
                } else if (planned != null) {
                    d.put(statusField, planned.getString("status"));
                    d.put(msgField, planned.getString("statusMsg"));
                } else {
                    d.put(statusField, SUCCESS);
                    d.put(msgField, "交易成功");
                }
            }
            answered.add(d);
            if (record) {
                RECORDS.put(key, copy(d));
            }
        }
        return answer(RESULT_SUCCESS, null, null, detailsBody(answered));
    }

    /** Does one transaction on the detail, filling what the bank answers; returns the reason when refused. */
    private static String run(String kind, JSONObject d) {
        switch (kind) {
            case "open":
                return open(d);
            case "draw":
                return draw(d);
            case "book":
                return book(d);
            case "cancel":
                return cancel(d);
            case "subscribe":
                return subscribe(d);
            default:
                return redeem(d);
        }
    }

    /** Current to fixed or notice: puts the amount on the fixed/notice account, opening it when none is named. */
    private static String open(JSONObject d) {
        BigDecimal amount = decimal(d.getString("amount"));
        if (amount.signum() <= 0) {
            return "存款金额须大于0。";
        }
        String accNo = d.getString("fixedAccNo");
        if (isEmpty(accNo)) {
            accNo = next(isEmpty(d.getString("inftyp")) ? "FX" : "NT");
        }
        LocalDate rateDate = isEmpty(d.getString("startDate")) ? LocalDate.now() : LocalDate.parse(d.getString("startDate"), DAY);
        JSONObject account = ACCOUNTS.get(accNo);
        if (account == null) {
            account = new JSONObject();
            account.put("accNo", accNo);
            account.put("currency", d.getString("currency"));
            account.put("balance", BigDecimal.ZERO);
            account.put("rate", decimal(d.getString("rate")));
            account.put("rateDate", rateDate.format(DAY));
            account.put("inftyp", d.getString("inftyp"));
            account.put("currentAccNo", d.getString("accNo"));
            ACCOUNTS.put(accNo, account);
        }
        account.put("balance", account.getBigDecimal("balance").add(amount));
        d.put("fixedAccNo", accNo);
        d.put("rateDate", rateDate.format(DAY));
        String term = d.getString("term");
        if (!isEmpty(term) && term.chars().allMatch(Character::isDigit)) {
            d.put("endDate", rateDate.plusMonths(Long.parseLong(term)).format(DAY));
        }
        d.put("reqNbr", next("RQ"));
        return null;
    }

    /** Fixed or notice to current: takes the amount off the account and pays the interest it earned since its rate date. */
    private static String draw(JSONObject d) {
        JSONObject account = ACCOUNTS.get(d.getString("fixedAccNo"));
        if (account == null) {
            return "银行没有该存款账户：" + d.getString("fixedAccNo");
        }
        BigDecimal amount = decimal(d.getString("amount"));
        if (amount.signum() <= 0) {
            return "支取金额须大于0。";
        }
        if (amount.compareTo(account.getBigDecimal("balance")) > 0) {
            return "存款账户余额不足。";
        }
        JSONObject booking = null;
        String notifyId = d.getString("notifyId");
        if (!isEmpty(notifyId)) {
            booking = BOOKINGS.get(notifyId);
            if (booking == null || !BOOKED.equals(booking.getString("state"))
                    || !booking.getString("fixedAccNo").equals(account.getString("accNo"))) {
                return "通知单不可支取：" + notifyId;
            }
        }
        LocalDate drawDate = isEmpty(d.getString("drawDate")) ? LocalDate.now() : LocalDate.parse(d.getString("drawDate"), DAY);
        LocalDate rateDate = LocalDate.parse(account.getString("rateDate"), DAY);
        long days = Math.max(0, ChronoUnit.DAYS.between(rateDate, drawDate));
        BigDecimal rate = account.getBigDecimal("rate") == null ? BigDecimal.ZERO : account.getBigDecimal("rate");
        BigDecimal interest = amount.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(36000), 2, RoundingMode.HALF_UP);
        account.put("balance", account.getBigDecimal("balance").subtract(amount));
        if (booking != null) {
            booking.put("state", DRAWN);
        }
        d.put("fixActInt", interest.toPlainString());
        d.put("endDate", drawDate.format(DAY));
        d.put("rateDate", account.getString("rateDate"));
        d.put("rate", rate.toPlainString());
        return null;
    }

    /** Notice to current booking: books a draw from the notice account and gives the notice id. */
    private static String book(JSONObject d) {
        JSONObject account = ACCOUNTS.get(d.getString("fixedAccNo"));
        if (account == null) {
            return "银行没有该通知存款账户：" + d.getString("fixedAccNo");
        }
        BigDecimal amount = decimal(d.getString("amount"));
        if (amount.signum() <= 0 || amount.compareTo(account.getBigDecimal("balance")) > 0) {
            return "预约支取金额须大于0且不超过账户余额。";
        }
        String notifyId = next("NF");
        JSONObject booking = new JSONObject();
        booking.put("notifyId", notifyId);
        booking.put("fixedAccNo", account.getString("accNo"));
        booking.put("amount", amount);
        booking.put("drawDate", d.getString("drawDate"));
        booking.put("state", BOOKED);
        BOOKINGS.put(notifyId, booking);
        d.put("notifyId", notifyId);
        d.put("reqNbr", next("RQ"));
        return null;
    }

    /** Cancels a booking that is still open. */
    private static String cancel(JSONObject d) {
        JSONObject booking = BOOKINGS.get(d.getString("notifyId"));
        if (booking == null) {
            return "银行没有该通知单：" + d.getString("notifyId");
        }
        if (!BOOKED.equals(booking.getString("state"))) {
            return "通知单已支取或已撤销：" + d.getString("notifyId");
        }
        booking.put("state", CANCELLED);
        return null;
    }

    /** Buys a product: opens a holding and gives the bank's sequence, contract and trace numbers. */
    private static String subscribe(JSONObject d) {
        BigDecimal amount = decimal(d.getString("amount"));
        if (amount.signum() <= 0) {
            return "申购金额须大于0。";
        }
        String seqId = next("FS");
        JSONObject holding = new JSONObject();
        holding.put("bankFinancingSeqId", seqId);
        holding.put("accNo", d.getString("accNo"));
        holding.put("productCode", d.getString("productCode"));
        holding.put("amount", amount);
        holding.put("number", decimal(d.getString("number")));
        holding.put("securitiesAccNo", "SA" + d.getString("accNo"));
        HOLDINGS.put(seqId, holding);
        d.put("bankFinancingSeqId", seqId);
        d.put("ebSeqId", next("EB"));
        d.put("securitiesAccNo", holding.getString("securitiesAccNo"));
        d.put("backAmount", amount.toPlainString());
        d.put("reserved1", next("CT"));
        d.put("reserved2", next("SC"));
        d.put("reserved3", next("TR"));
        return null;
    }

    /** Redeems from the holding named by bankFinancingSeqId, by amount and/or copies. */
    private static String redeem(JSONObject d) {
        JSONObject holding = HOLDINGS.get(d.getString("bankFinancingSeqId"));
        if (holding == null) {
            return "银行没有该理财持仓：" + d.getString("bankFinancingSeqId");
        }
        BigDecimal amount = decimal(d.getString("amount"));
        BigDecimal number = decimal(d.getString("number"));
        if (amount.signum() <= 0 && number.signum() <= 0) {
            return "赎回金额或份额须大于0。";
        }
        if (amount.compareTo(holding.getBigDecimal("amount")) > 0) {
            return "赎回金额超过持有金额。";
        }
        if (number.compareTo(holding.getBigDecimal("number")) > 0) {
            return "赎回份额超过持有份额。";
        }
        holding.put("amount", holding.getBigDecimal("amount").subtract(amount));
        holding.put("number", holding.getBigDecimal("number").subtract(number));
        BigDecimal back = amount.signum() > 0 ? amount : number.multiply(decimal(d.getString("price")));
        d.put("backAmount", back.toPlainString());
        d.put("ebSeqId", next("EB"));
        d.put("securitiesAccNo", holding.getString("securitiesAccNo"));
        return null;
    }

    /** Answers the bill's last transaction as recorded, or no detail when the bank holds none. */
    private static String query(JSONObject request) {
        JSONArray answered = new JSONArray();
        JSONObject record = RECORDS.get(billKey(request));
        if (record != null) {
            answered.add(copy(record));
        }
        return answer(RESULT_SUCCESS, null, null, detailsBody(answered));
    }

    /** Status change by hand: 12 sets the transaction failed, 13 done; answers the changed transactions. */
    private static String update(JSONObject request, boolean financing) {
        String entityName = request.getString("entityName");
        JSONArray answered = new JSONArray();
        for (JSONObject detail : details(request)) {
            JSONObject record = RECORDS.get(key(entityName, detail.getString("detailSeqID")));
            int modifyStatus = detail.getIntValue("modifyStatus");
            String newStatus = modifyStatus == 12 ? FAIL : modifyStatus == 13 ? SUCCESS : null;
            if (record == null || newStatus == null) {
                continue;
            }
            record.put(financing ? "ebStatus" : "status", newStatus);
            record.put(financing ? "ebStatusMsg" : "statusMsg", detail.getString("updateReason"));
            record.put("updateReason", detail.getString("updateReason"));
            record.put("operator", detail.getString("operator"));
            JSONObject d = copy(record);
            if (financing) {
                d.put("updateStatus", newStatus);
            }
            answered.add(d);
        }
        return answer(RESULT_SUCCESS, null, null, detailsBody(answered));
    }

    /** One page of the products held, filtered by the login and product code asked for. */
    private static String pullProducts(JSONObject request) {
        String extData = request.getString("extData");
        JSONObject query = isEmpty(extData) ? new JSONObject() : JSON.parseObject(extData);
        String login = query.getString("bankLoginID");
        String productCode = query.getString("productCode");
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject product : PRODUCTS) {
            if ((isEmpty(login) || login.equals(product.getString("bankLoginID")))
                    && (isEmpty(productCode) || productCode.equals(product.getString("productCode")))) {
                matched.add(product);
            }
        }
        int pageSize = query.getIntValue("pageSize") > 0 ? query.getIntValue("pageSize") : Math.max(matched.size(), 1);
        int pageNum = Math.max(query.getIntValue("pageNum"), 1);
        int from = Math.min((pageNum - 1) * pageSize, matched.size());
        int to = Math.min(from + pageSize, matched.size());
        JSONArray page = new JSONArray();
        matched.subList(from, to).forEach(p -> page.add(copy(p)));
        JSONObject body = detailsBody(page);
        body.put("lastPage", to >= matched.size());
        return answer(RESULT_SUCCESS, null, null, body);
    }

    private static String listLogins() {
        JSONArray logins = new JSONArray();
        LOGINS.forEach(l -> logins.add(copy(l)));
        return answer(RESULT_SUCCESS, null, null, detailsBody(logins));
    }

    // ---------------------------------------------------------------- helpers

    private static String answer(String result, String errCode, String errMsg, Object body) {
        JSONObject answer = new JSONObject();
        answer.put("result", result);
        answer.put("errCode", errCode);
        answer.put("errMsg", errMsg);
        answer.put("body", body);
        return answer.toJSONString();
    }

    private static JSONObject plan(String result, String errCode, String errMsg) {
        JSONObject plan = new JSONObject();
        plan.put("result", result);
        plan.put("errCode", errCode);
        plan.put("errMsg", errMsg);
        return plan;
    }

    private static JSONObject detailsBody(JSONArray details) {
        JSONObject body = new JSONObject();
        body.put("details", details);
        return body;
    }

    private static List<JSONObject> details(JSONObject request) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject body = request.getJSONObject("body");
        JSONArray details = body == null ? null : body.getJSONArray("details");
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                list.add(details.getJSONObject(i));
            }
        }
        return list;
    }

    private static String billKey(JSONObject request) {
        return key(request.getString("entityName"), request.getString("batchSeqID"));
    }

    private static String key(String entityName, Object billId) {
        return entityName + "#" + billId;
    }

    private static String next(String prefix) {
        return String.format("%s%08d", prefix, ++sequence);
    }

    private static BigDecimal decimal(String text) {
        return isEmpty(text) ? BigDecimal.ZERO : new BigDecimal(text.trim());
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static JSONObject copy(JSONObject source) {
        return source == null ? null : JSON.parseObject(source.toJSONString());
    }
}
