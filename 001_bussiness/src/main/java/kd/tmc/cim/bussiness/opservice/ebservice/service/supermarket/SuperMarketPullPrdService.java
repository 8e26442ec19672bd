/*
 * Pulls wealth-management products from a bank page by page and writes them as supermarket
 * records, each linked to a product card. The response body goes through handleResultBody, which
 * parses the page and picks a card entity from the first row's bank login. It then loads the
 * existing records and cards for the page's product codes and maps currency codes to ids. Each row
 * then updates or creates a record and card pair, and both batches are saved. The shared ebResult
 * carries the last-page flag and the success or error status back to the caller.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.supermarket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.bussiness.opservice.ebservice.request.SuperMarketPullPrdRequestBuilder;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.supermarket.SupermarketPullPrdDataSource;
import kd.tmc.cim.common.enums.SupermarketCardEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.PageQueryEBResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;

import org.apache.commons.lang3.tuple.Pair;

public class SuperMarketPullPrdService implements IEBService<PageQueryEBResult> {

    /**
     * Request parameters, used only to build the request data source in getRequestBuilder.
     */
    private Map paraMap;

    /**
     * Result shared across the callbacks: handleResultBody sets the last-page flag and SUCCESS,
     * and handleEBException sets ERROR.
     */
    private PageQueryEBResult ebResult;

    private static final Log LOG = LogFactory.getLog(SuperMarketPullPrdService.class);

    public SuperMarketPullPrdService(Map paraMap) {
        this.paraMap = paraMap;
        this.ebResult = new PageQueryEBResult();
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {

    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // The status is set to ERROR before any check, so it stays ERROR even when one of the
        // exceptions below is thrown.
        ebResult.setStatusCode(EBResultStatusCode.ERROR);
        LOG.info("本批次从银行同步数据异常，异常信息：{}", errMsg);
        JSONObject bodyJson = JSON.parseObject(resultBody);
        String msg = ResManager.loadKDString("在线获取理财产品时，银企返回的明细为空。请查看同步日志了解详情。", "SuperMarketPullPrdService_1", "tmc-cim-business", new Object[0]);
        // An unparseable or empty body and an empty details array both end in the same business
        // exception. A body with non-empty details returns normally with only the ERROR status
        // set.
        if (EmptyUtil.isEmpty(bodyJson)) {
            throw new KDBizException(msg);
        }
        String detailStr = JSONObject.toJSONString(bodyJson.get("details"));
        List<JSONObject> detailList = JSONObject.parseArray(detailStr, JSONObject.class);
        if (EmptyUtil.isEmpty(detailList)) {
            throw new KDBizException(msg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        //1.解析响应
        List<JSONObject> detailList = parseResponseBodyStr(resultBody);
        LOG.info("本批次从银行拉回数据{}条", detailList.size());
        //2.根据银行类别确定理财产品卡片实体
        SupermarketCardEnum cardEnum = buildPrdCardEntityPair(detailList);
        LOG.info("返回报文中的银行类别主键:{},对应理财产品卡片实体:{}", cardEnum.getBankCateId(), cardEnum.getCardEntity());
        //3.构造已存在的理财产品和对应的卡片实体
        Pair<Map<String, DynamicObject>, Map<Long, DynamicObject>> mapPair = buildMarketMapping(detailList, cardEnum);
        //4.币别编码转换为币别ID
        Map<String, Long> currencyNumToIdMap = turnCurrencyNumToId(detailList);
        //5.具体赋值储存逻辑
        saveData(detailList, cardEnum, mapPair, currencyNumToIdMap);
        // SUCCESS is set only after saveData returns, so an exception while building or saving
        // leaves the status untouched.
        ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
        LOG.info("本批次从银行同步更新数据成功。");
    }

    private void saveData(List<JSONObject> detailList, SupermarketCardEnum cardEnum,
                          Pair<Map<String, DynamicObject>, Map<Long, DynamicObject>> mapPair,
                          Map<String, Long> currencyNumToIdMap) {
        // 组织单据
        int dataSize = detailList.size();
        // Both lists are filled in step, one record and one card per row, and are saved as
        // separate batches.
        List<DynamicObject> marketBillList = new ArrayList<>(dataSize);
        List<DynamicObject> cardBillList = new ArrayList<>(dataSize);
        // 遍历明细构建数据
        for (int i = 0; i < detailList.size(); i++) {
            // 一个元素对应一份单据
            JSONObject row = detailList.get(i);
            dealEveryRow(row, cardEnum, mapPair, currencyNumToIdMap, marketBillList, cardBillList);
        }
        if (EmptyUtil.isNoEmpty(marketBillList)) {
            // Supermarket records are saved before the cards that their prdcardid fields point to.
            TmcDataServiceHelper.save(marketBillList.toArray(new DynamicObject[0]));
        }
        if (EmptyUtil.isNoEmpty(cardBillList)) {
            TmcDataServiceHelper.save(cardBillList.toArray(new DynamicObject[0]));
        }

    }

    private List<JSONObject> parseResponseBodyStr(String resultBody) {
        JSONObject bodyJson = JSON.parseObject(resultBody);
        // 是否已是最后一页
        ebResult.setLastPage(bodyJson.getBoolean("lastPage"));
        // 获取details对应的明细列表
        String detailStr = JSONObject.toJSONString(bodyJson.get("details"));
        return JSONObject.parseArray(detailStr, JSONObject.class);
    }

    private SupermarketCardEnum buildPrdCardEntityPair(List<JSONObject> detailList) {
        // Only the first row is read, so an empty detail list throws IndexOutOfBoundsException
        // here.
        String bankLoginID = detailList.get(0).getString("bankLoginID");
        Long bankCateId = SuperMarketHelper.getBankCateIdByInterFace(bankLoginID);
        SupermarketCardEnum cardEnum = SupermarketCardEnum.getEnumByBankCateId(bankCateId);
        return cardEnum;
    }

    private Pair<Map<String, DynamicObject>, Map<Long, DynamicObject>> buildMarketMapping(List<JSONObject> detailList,
                                                                                          SupermarketCardEnum cardEnum) {
        Map<String, DynamicObject> noToDynMap = new HashMap<>(8);
        Map<Long, DynamicObject> idToDynMap = new HashMap<>(8);
        // Existing records are matched on both bank category and product number, so the same code
        // under another bank category is not reused.
        QFilter qFilter = new QFilter("bankcate", "=", cardEnum.getBankCateId());
        List<String> productCodeList = detailList.stream().map(r -> r.getString("productCode"))
                .collect(Collectors.toList());
        qFilter.and(new QFilter("number", "in", productCodeList));
        // The query fetches primary keys only; full objects are loaded below only when at least
        // one match exists.
        List<Object> marketIds = QueryServiceHelper.queryPrimaryKeys(getEntityName(), qFilter.toArray(), "", -1);
        if (EmptyUtil.isNoEmpty(marketIds)) {
            // 如果存在对应实体，才回去加查询操作
            DynamicObject[] marketBills = TmcDataServiceHelper.load(marketIds.toArray(),
                    MetadataServiceHelper.getDataEntityType(getEntityName()));
            // Collectors.toMap throws IllegalStateException if two loaded records share a number.
            noToDynMap = Arrays.stream(marketBills).collect(Collectors.toMap(r -> r.getString("number"), r -> r));
            // Card ids come from each record's prdcardid, and the cards are loaded with the card
            // entity type of this page's bank category.
            Object[] prdCardIds = Arrays.stream(marketBills).map(r -> r.getLong("prdcardid")).toArray();
            DynamicObject[] prdCardBills = TmcDataServiceHelper.load(prdCardIds,
                    MetadataServiceHelper.getDataEntityType(cardEnum.getCardEntity()));
            // id对对应的卡片单据
            idToDynMap = Arrays.stream(prdCardBills).collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
        }
        return Pair.of(noToDynMap, idToDynMap);
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        SupermarketPullPrdDataSource pullPrdDataSource = new SupermarketPullPrdDataSource(paraMap);
        return new SuperMarketPullPrdRequestBuilder(pullPrdDataSource);
    }

    @Override
    public String getEntityName() {
        return "cim_supermarket";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setEntityName(getEntityName());
        return logInfo;
    }

    @Override
    public PageQueryEBResult getEBResult() {
        return ebResult;
    }

    @Override
    public Long getBankCateId() {
        return null;
    }

    private Pair<DynamicObject, DynamicObject> buildSupermarketAndCard(JSONObject row,
                                                                       SupermarketCardEnum cardEnum,
                                                                       Pair<Map<String, DynamicObject>, Map<Long, DynamicObject>> mapPair) {
        String productCode = row.getString("productCode");
        // 获取理财产品单据
        DynamicObject marketBill = mapPair.getLeft().get(productCode);
        DynamicObject prdCardBill;
        if (EmptyUtil.isEmpty(marketBill)) {//不存在的话就构建
            marketBill = TmcDataServiceHelper.newDynamicObject(getEntityName());
            prdCardBill = TmcDataServiceHelper.newDynamicObject(cardEnum.getCardEntity());
        } else {
            prdCardBill = mapPair.getRight().get(marketBill.getLong("prdcardid"));
        }
        return Pair.of(marketBill, prdCardBill);
    }

    /**
     * Turns one detail row into a record and card pair, fills both, and appends them to the save
     * lists.
     */
    private void dealEveryRow(JSONObject row, SupermarketCardEnum cardEnum,
                              Pair<Map<String, DynamicObject>, Map<Long, DynamicObject>> mapPair,
                              Map<String, Long> currencyNumToIdMap,
                              List<DynamicObject> marketBillList,
                              List<DynamicObject> cardBillList) {
        // 1.根据当前行内容，获取或者创建新的理财产品卡片实体
        Pair<DynamicObject, DynamicObject> marketPair = buildSupermarketAndCard(row, cardEnum, mapPair);
        // 2.先设置理财产品单据
        setSupermarketBill(row, marketPair, cardEnum, currencyNumToIdMap);
        // 3.给理财产品卡片实体设置ID，便于绑定它们之间的关系
        bindRelation(marketPair);
        // 4.设置卡片实体
        String className = cardEnum.getClassName();
        PrdCardService cardService = null;
        try {
            // The card filler is created by reflection from the class name configured on the
            // bank's card enum, one new instance per row.
            cardService = (PrdCardService) Class.forName(className).newInstance();
        } catch (Exception e) {
            LOG.info("类加载出错，请检查SupermarketCardEnum枚举类的类名配置");
        }
        // If the class cannot be loaded, the failure is only logged; the card is still saved
        // without row-specific fields.
        if (cardService != null) {
            cardService.execute(row, marketPair, currencyNumToIdMap);
        }
        marketBillList.add(marketPair.getLeft());
        cardBillList.add(marketPair.getRight());
    }

    /**
     * Gives a new card an id and points the record at it; ids already present on reused pairs are
     * kept.
     */
    private void bindRelation(Pair<DynamicObject, DynamicObject> marketPair) {
        DynamicObject marketBill = marketPair.getLeft();
        DynamicObject prdCardBill = marketPair.getRight();
        // 新卡片尚无ID时先生成
        if (EmptyUtil.isEmpty(prdCardBill.getLong("id"))) {
            // The card id is generated from the sequence of the supermarket entity name, not from
            // the card entity.
            long cardId = DB.genLongId(getEntityName());
            prdCardBill.set("id", cardId);
        }
        // 理财产品的卡片实体关联字段为卡片实体的ID
        if (EmptyUtil.isEmpty(marketBill.getLong("prdcardid"))) {
            marketBill.set("prdcardid", prdCardBill.getLong("id"));
        }
    }

    /**
     * These fields are written on both new and existing records, so each pull overwrites name,
     * currency and modify time with the bank's values.
     */
    private void setSupermarketBill(JSONObject row, Pair<DynamicObject, DynamicObject> marketPair,
                                    SupermarketCardEnum cardEnum, Map<String, Long> currencyNumToIdMap) {
        DynamicObject marketBill = marketPair.getLeft();
        marketBill.set("bankcate", cardEnum.getBankCateId());
        marketBill.set("number", row.getString("productCode"));
        marketBill.set("name", row.getString("productName"));
        // A currency code absent from bd_currency yields a null lookup, so the currency field is
        // set to null.
        marketBill.set("currency", currencyNumToIdMap.get(row.getString("currency")));
        marketBill.set("latestdate", row.getDate("modifyTime"));
        // Every pulled record is marked as online-sourced, audited and enabled regardless of its
        // previous state.
        marketBill.set("datasource", TradeChannelEnum.ONLINE.getValue());
        marketBill.set("status", BillStatusEnum.AUDIT.getValue());
        marketBill.set("enable", "1");
    }

    private Map<String, Long> turnCurrencyNumToId(List<JSONObject> detailList) {
        // Codes are deduplicated so that each currency is queried once per page.
        Set<String> currencyNumber = detailList.stream().map(r -> r.getString("currency"))
                .collect(Collectors.toSet());
        QFilter currencyFilter = new QFilter("number", "in", currencyNumber);
        DynamicObjectCollection bdCurrency = QueryServiceHelper.query("bd_currency", "id,number",
                new QFilter[] { currencyFilter });
        // toMap throws IllegalStateException if bd_currency has two rows with the same number.
        return bdCurrency.stream().collect(Collectors.toMap(r -> r.getString("number"), r -> r.getLong("id")));
    }

}
