/*
 * Helper for the investment product marketplace that moves bank-side product data into per-bank
 * product card entities and checks application amounts against those cards. Comma-separated field
 * lists come in matching bank and card pairs; turnBankFieldToCard maps between them by position,
 * and isTurnToBoolean and isTurnToDate say which values need type conversion. For a product chosen
 * on a form, its bank category picks a card entity through SupermarketCardEnum. That entity then
 * picks the fields to load, the amount tip text and the validation rules. Other members look up
 * bank category ids, numbers, login names and page size from the database or query services.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.AmountEdit;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.SupermarketCardEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * All members are static and the class keeps no mutable state, so callers can use any method in
 * any order.
 */
public class SuperMarketHelper {

    // 招行理财超市对应的银企平台客户端预置数据
    public static final Long BANKCATEID_CMB = 544782186595789011L;
    /**
     * Bank category number paired with BANKCATEID_CMB; getPrdCardCollection compares incoming
     * numbers against it.
     */
    public static final String BANKCATE_CMB = "BC-0031";
    // 农行理财超市对应的银企平台客户端预置数据
    public static final Long BANKCATEID_ABC = 544782186595789004L;
    /**
     * Bank category number paired with BANKCATEID_ABC.
     */
    public static final String BANKCATE_ABC = "BC-0024";

    // 工行理财超市对应的银企平台客户端预置数据
    public static final Long BANKCATEID_ICBC = 544782186595789003L;
    /**
     * Bank category number paired with BANKCATEID_ICBC.
     */
    public static final String BANKCATE_ICBC = "BC-0023";
    // 招行理财超市理财产品信息（银行侧）转换成理财产品（卡片侧）时需转成Boolean类型的字段
    public static final String CMB_BOOLEAN_COLUMN = "tercod,redctl,purctl,sbsctl,bnsctl";

    // 招行理财超市理财产品信息（银行侧）转换成理财产品（卡片侧）时需转成Date类型的字段
    public static final String CMB_DATE_COLUMN = "navdat,sbsbdt,sbsedt,purbdt,puredt,redbdt,rededt";


    // 招行理财超市理财产品信息（银行侧）
    public static final String CMB_BANK_DETAIL_FIELD = "maacod,redctl,purctl,sbsctl,bnsctl,navdat,tercod,prfrat,terday,riptyp,qtybas,qtyhig,qtylow,"
            + "sbsbdt,sbsedt,sbsprc,purbdt,puredt,redbdt,rededt,bnscnt,bnsamt,bnsqty";
    // 招行理财超市理财产品信息（卡片侧）
    public static final String CMB_CARD_DETAIL_FIELD = "cmb_agency,cmb_redeemcontrol,cmb_subcontrol,cmb_applycontrol,cmb_bonuscontrol,cmb_pricedate,cmb_subscribemark,planrevenue,cmb_prdlimitinfo,cmb_prdtype,cmb_copybase,cmb_subamtceil,cmb_subamtfloor,"
            + "cmb_applystartdate,cmb_applyenddate,cmb_applyprice,cmb_substartdate,cmb_subenddate,cmb_redeemstartdate,cmb_redeemenddate,cmb_bonuscount,cmb_bonusamt,cmb_bonuscopy";


    // 农行理财超市理财产品信息（银行侧）
    public static final String ABC_BANK_DETAIL_FIELD = "PrdDueDes,StartDate,EndDate,BuyStepAmt,SubscribStatus,PurchaseStatus,RedeemStatus,"
            + "PrdOrg,PrdSaleSta,PrdBrand,SaleFrom,PurchaseAmt,StartAmt,StepAmt,TipAmt,PurchaseStepAmt,MktDate,UnitValue,TotValue,UnitBons,"
            + "PftValue,DaysValue,YearValue,TotYearValue,CstnValue,TotCstnValue,MktBase";
    // 农行理财超市理财产品信息（卡片侧）
    public static final String ABC_CARD_DETAIL_FIELD = "abc_term,abc_startdate,abc_untilldate,abc_redeembyamt,abc_applystat,abc_finsubstat,abc_redeemstat,"
            + "abc_finorg,abc_bizstat,abc_prdname,abc_sellchannel,abc_applyrefamt,abc_compminamt,abc_compbyamt,abc_compmaxamt,abc_finsubminamt,"
            + "abc_marketdate,abc_iopv,abc_totaliopv,abc_totalbonus,abc_perrevenue,abc_sevenrate,abc_yearrate,abc_yeartotalrate,abc_buildrate,"
            + "abc_buildtotalrate,abc_achibase";

    // 农行理财超市理财产品信息（银行侧）时间戳需要转换成日期的字段
    public static final List ABC_TIMESTAMP_LIST = Arrays.asList("SStartDate", "SEndDate", "SStartTime", "SEndTime", "MStartDate", "MEndDate", "MStartTime", "MStopTime");
    // 农行理财超市理财产品信息（银行侧）转换成理财产品（卡片侧）时需转成Date类型的字段
    public static final String ABC_DATE_COLUMN = "StartDate,EndDate,MktDate";

    /**
     * 判断银行侧字段在转换为卡片侧字段时是否为布尔类型字段
     * @param bankField 
     * @return
     */
    public static boolean isTurnToBoolean(String bankField) {
        // A substring search on the whole comma-joined list, so a name that appears inside any
        // listed name also returns true, and no separator matching is done.
        if (CMB_BOOLEAN_COLUMN.indexOf(bankField) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断银行侧字段在转换为卡片侧字段是否为日期类型字段
     * @param bankField 银行侧字段
     * @param fields 需要转换日期格式的字段
     * @return
     */
    public static boolean isTurnToDate(String bankField, String fields) {
        // Same substring rule as isTurnToBoolean, but the caller supplies the list, such as
        // CMB_DATE_COLUMN or ABC_DATE_COLUMN.
        if (fields.indexOf(bankField) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 理财超市理财产品信息银行侧字段名称，转换成理财产品卡片侧字段名称
     * @param bankField 银行侧字段
     * @return
     */
    public static String turnBankFieldToCard(String bankField, String bankFieldStr, String cardFieldStr) {
        // Both lists must have the same number of names in the same order, because the i-th bank
        // name maps to the i-th card name. For example, with the CMB lists "purctl" maps to
        // "cmb_subcontrol", and with the ABC lists "StartAmt" maps to "abc_compminamt".
        String[] bankFields = bankFieldStr.split(",");
        String[] cardFields = cardFieldStr.split(",");

        // The map is rebuilt on every call, and a repeated bank name keeps its last card name.
        Map<String, String> fieldMap = new HashMap<>(16);
        for (int i = 0; i < bankFields.length; i++) {
            fieldMap.put(bankFields[i], cardFields[i]);
        }
        // Returns null when bankField is not in the bank list.
        return fieldMap.get(bankField);
    }

    /**
     * 根据产品类别获取cim_market平台预留实体
     * @param bankCate 产品类别
     * @return cim_market平台实体名称
     */
    public static String getBankCardEntity(DynamicObject bankCate) {
        // A null category becomes the empty number, so the enum lookup still runs and the result
        // comes from what it returns for that number.
        String bankCateNo = Optional.ofNullable(bankCate).map(r -> r.getString("number")).orElse("");
        SupermarketCardEnum cardEnum = SupermarketCardEnum.getEnumByBankCateNo(bankCateNo);
        // The empty string means no card entity, and callers such as addAmountTips and
        // getValidateProductCardMsgs stop on it.
        return EmptyUtil.isNoEmpty(cardEnum) ? cardEnum.getCardEntity() : "";
    }

    /**
     * 根据产品类别编号获取cim_market平台预留实体的字段
     * @param bankCateNo 产品类别编号
     * @return
     */
    public static DataEntityPropertyCollection getBankCardProperty(String bankCateNo) {
        SupermarketCardEnum cardEnum = SupermarketCardEnum.getEnumByBankCateNo(bankCateNo);
        // An unknown category number yields an empty property collection rather than null, so
        // callers can iterate without a check.
        return EmptyUtil.isNoEmpty(cardEnum)
                ? MetadataServiceHelper.getDataEntityType(cardEnum.getCardEntity()).getProperties()
                : new DynamicPropertyCollection();
    }

    /**
     * 根据产品类别编号判断查询不同银行理财超市理财产品
     * @param bankCateNo 产品类别编号
     * @return
     */
    public static DynamicObjectCollection getPrdCardCollection(String bankCateNo) {
        DynamicObjectCollection prdCols;
        // Only the CMB category has a card query here; every other number, including null, gets an
        // empty collection.
        if (StringUtil.equals(BANKCATE_CMB, bankCateNo)) {
            // A null filter array means no filter, so all CMB card rows come back with their list
            // date, until date and agency.
            prdCols = QueryServiceHelper.query("cim_market_cmb", "id,cmb_listdate,cmb_untilldate,cmb_agency", null);
        } else {
            prdCols = new DynamicObjectCollection();
        }
        return prdCols;
    }

    /**
     * 根据产品类别ID查询产品类别编号
     * @param bankCateId 产品类别ID
     * @return 产品类别编号
     */
    public static String getBankCateNo(Long bankCateId) {
        DynamicObject bankCateBill = QueryServiceHelper.queryOne("bd_bankcgsetting", "number", new QFilter[] { new QFilter("id", "=", bankCateId) });
        // A missing category record returns the empty string rather than null.
        if (EmptyUtil.isEmpty(bankCateBill)) {
            return "";
        }
        return bankCateBill.getString("number");
    }

    /**
     * 对投资信息币别、理财产品等赋值
     * @param model 单据模型
     * @param paraMap 赋值项Map
     * @param columnPrefix 字段前缀（非主表为行，的前缀）
     */
    public static void bindValues(IDataModel model, Map<String, Object> paraMap, String columnPrefix) {
        if (EmptyUtil.isNoEmpty(paraMap)) {
            for (Map.Entry<String, Object> entry : paraMap.entrySet()) {
                String key = entry.getKey();
                // An empty columnPrefix matches every key, because startsWith("") is true.
                // "currency" is always copied, so a header currency can be set even when the
                // prefix targets entry rows.
                if (key.startsWith(columnPrefix) || "currency".equals(key)) {
                    model.setValue(key, entry.getValue());
                }
            }
        }
    }

    /**
     * 申请新增或修改页面，金额字段添加浮动提示
     * @param view
     * @param model
     */
    public static void addAmountTips(IFormView view, IDataModel model) {
        // Each step stops silently when the product, its bank category, the card entity or the
        // card record is missing, so the amount field simply gets no tip.
        DynamicObject product = (DynamicObject) model.getValue("product");
        if (EmptyUtil.isEmpty(product)) {
            return;
        }
        DynamicObject bankCate = product.getDynamicObject("bankcate");
        if (EmptyUtil.isEmpty(bankCate)) {
            return;
        }
        String cardEntity = SuperMarketHelper.getBankCardEntity(bankCate);
        long prdCardId = product.getLong("prdcardid");
        if (StringUtils.isNotEmpty(cardEntity)) {
            // The select list must cover every field that buildDynamicTips reads for the same
            // entity, or the tip would read properties that were not loaded.
            DynamicObject cardBill = TmcDataServiceHelper.loadSingle(cardEntity, getCardSelectPropByEntity(cardEntity), new QFilter[] { new QFilter("id", "=", prdCardId) });
            if (EmptyUtil.isEmpty(cardBill)) {
                return;
            }
            AmountEdit amountEdit = view.getControl("amount");
            amountEdit.addTips(buildDynamicTips(cardEntity, cardBill));
        }
    }

    /**
     * 根据实体编码获取理财产品select Propperties
     * @param cardEntity 实体编码
     * @return 查询字段
     */
    public static String getCardSelectPropByEntity(String cardEntity) {
        // An unknown entity returns the empty select string, and loadSingle then asks for no extra
        // fields.
        String selectProp = "";
        if (StringUtils.equals("cim_market_icbc", cardEntity)) {
            selectProp = "icbc_minbuyamt";
        } else if (StringUtils.equals("cim_market_cmb", cardEntity)) {
            selectProp = "cmb_subamtfloor,cmb_subamtceil,cmb_copybase";
        } else if (StringUtils.equals("cim_market_abc", cardEntity)) {
            selectProp = "abc_compminamt,abc_compmaxamt";
        }
        return selectProp;
    }


    /**
     * 根据实体编码获取理财产品select Propperties-赎回使用
     * @param cardEntity 实体编码
     * @return 查询字段
     */
    public static String getCardPropByEntityWhenRedeem(String cardEntity) {
        // Holds the redeem-side fields, parallel to getCardSelectPropByEntity but for the minimum
        // and maximum redeemable values.
        String selectProp = "";
        if (StringUtils.equals("cim_market_icbc", cardEntity)) {
            selectProp = "icbc_mincopy";
        } else if (StringUtils.equals("cim_market_cmb", cardEntity)) {
            selectProp = "cmb_redeemfloor,cmb_redeemceil";
        } else if (StringUtils.equals("cim_market_abc", cardEntity)) {
            selectProp = "abc_redeemminamt,abc_redeemmaxamt";
        }
        return selectProp;
    }

    /**
     * 根据银企理财卡片数据构建浮动提示
     * @param cardEntity 实体编码
     * @param cardBill 银企理财卡单据数据
     * @return 浮动提示
     */
    public static Tips buildDynamicTips(String cardEntity, DynamicObject cardBill) {
        Tips tips = new Tips();
        tips.setType("text");
        // An unknown entity leaves the content empty, so the tip still appears but carries no
        // text.
        String content = "";
        if (StringUtils.equals("cim_market_icbc", cardEntity)) {
            content = String.format(ResManager.loadKDString("最低：%1$s", "SuperMarketHelper_4", "tmc-cim-common"), tripBigDecimalZero(cardBill.getBigDecimal("icbc_minbuyamt")));
        } else if (StringUtils.equals("cim_market_cmb", cardEntity)) {
            // The CMB tip shows floor, ceiling and the copy base in that order, matching the %1$s
            // to %3$s placeholders.
            content = String.format(ResManager.loadKDString("最低：%1$s，最高：%2$s，基数：%3$s", "SuperMarketHelper_5", "tmc-cim-common"), tripBigDecimalZero(cardBill.getBigDecimal("cmb_subamtfloor")),
                    tripBigDecimalZero(cardBill.getBigDecimal("cmb_subamtceil")),
                    tripBigDecimalZero(cardBill.getBigDecimal("cmb_copybase")));
        } else if (StringUtils.equals("cim_market_abc", cardEntity)) {
            content = String.format(ResManager.loadKDString("最低：%1$s，最高：%2$s", "SuperMarketHelper_7", "tmc-cim-common"), tripBigDecimalZero(cardBill.getBigDecimal("abc_compminamt")),
                    tripBigDecimalZero(cardBill.getBigDecimal("abc_compmaxamt")));
        }
        tips.setContent(new LocaleString(content));
        return tips;
    }

    /**
     * 去除BigDecimal小数后末尾多余的0，并转换成无指数计数法的字符串
     * @param data
     * @return
     */
    public static String tripBigDecimalZero(BigDecimal data) {
        // stripTrailingZeros alone can give exponent form, such as 1E+3 for 1000.00. toPlainString
        // turns that into "1000", and 12.50 becomes "12.5".
        return data.stripTrailingZeros().toPlainString();
    }

    /**
     * 校验申请或修改单分录银企理财产品
     * @param finApply 申请或修改单/申请或修改单行
     * @param columnPrefix entryentity.;不为空时，是投资修改单行
     */
    public static List<String> getValidateProductCardMsgs(DynamicObject finApply, String columnPrefix) {
        // Each guard below returns an empty list, so a missing product, category, card or amount
        // counts as passing validation.
        List<String> errMsgList = new ArrayList<>(8);
        // columnPrefix selects the header field (empty prefix) or an entry-row field such as
        // "entryentity.product".
        DynamicObject product = finApply.getDynamicObject(columnPrefix + "product");
        if (EmptyUtil.isEmpty(product)) {
            return errMsgList;
        }
        String cardEntity = SuperMarketHelper.getBankCardEntity(product.getDynamicObject("bankcate"));
        if (EmptyUtil.isEmpty(cardEntity)) {
            return errMsgList;
        }
        String selectProps = getCardSelectPropByEntity(cardEntity);
        DynamicObject prdCardBill = TmcDataServiceHelper.loadSingle(cardEntity, selectProps, new QFilter[] { new QFilter("id", "=", product.getLong("prdcardid")) });
        if (EmptyUtil.isEmpty(prdCardBill)) {
            return errMsgList;
        }
        BigDecimal amount = finApply.getBigDecimal(columnPrefix + "amount");
        if (EmptyUtil.isEmpty(amount)) {
            return errMsgList;
        }
        // The rules per entity are a single minimum for ICBC, a range plus multiple-of-base for
        // CMB, and a range for ABC; other entities add nothing.
        switch (cardEntity) {
            case "cim_market_icbc": {
                BigDecimal minBuyAmt = prdCardBill.getBigDecimal("icbc_minbuyamt");
                if (amount.compareTo(minBuyAmt) < 0) {
                    errMsgList.add(ResManager.loadKDString("“理财金额”必须大于等于该理财产品的“产品购买起点金额”。", "SuperMarketHelper_1", "tmc-cim-common"));
                }
                break;
            }
            case "cim_market_cmb": {
                BigDecimal floorAmt = prdCardBill.getBigDecimal("cmb_subamtfloor");
                BigDecimal ceilAmt = prdCardBill.getBigDecimal("cmb_subamtceil");
                // The bounds are inclusive: with floor 1000 and ceiling 50000, amounts of 1000 and
                // 50000 pass, while 999 adds the message.
                if (amount.compareTo(floorAmt) < 0 || amount.compareTo(ceilAmt) > 0) {
                    errMsgList.add(ResManager.loadKDString("“理财金额”必须在该理财产品的“申购金额下限”与“申购金额上限”之间。", "SuperMarketHelper_2", "tmc-cim-common"));
                }
                int copybase = prdCardBill.getInt("cmb_copybase");
                // A copy base judged empty by EmptyUtil aborts with a KDBizException instead of
                // adding a message, so the caller never gets a partial list for this case.
                if (EmptyUtil.isEmpty(copybase)) {
                    throw new KDBizException(ResManager.loadKDString("该理财产品的交易份额基数不能为空，请检查。", "SuperMarketHelper_6", "tmc-cim-common"));
                } else {
                    // Division keeps 10 decimals, and comparing with the integer part tests for an
                    // exact multiple. For example, 3000 / 1000 = 3.0000000000 equals 3 and passes,
                    // while 2500 / 1000 = 2.5 differs from 2 and adds the message.
                    BigDecimal surpAmt = amount.divide(new BigDecimal(copybase), 10, RoundingMode.HALF_DOWN);
                    // compareTo ignores scale, so 3 and 3.0000000000 compare as equal.
                    if (new BigDecimal(surpAmt.intValue()).compareTo(surpAmt) != 0) {
                        errMsgList.add(ResManager.loadKDString("购买招商银行理财产品时，理财金额必须为基数的倍数。", "SuperMarketHelper_3", "tmc-cim-common"));
                    }
                }
                break;
            }
            case "cim_market_abc": {
                BigDecimal floorAmt = prdCardBill.getBigDecimal("abc_compminamt");
                BigDecimal ceilAmt = prdCardBill.getBigDecimal("abc_compmaxamt");
                if (amount.compareTo(floorAmt) < 0 || amount.compareTo(ceilAmt) > 0) {
                    errMsgList.add(ResManager.loadKDString("“理财金额”必须在该理财产品的“对公起点金额”与“对公单笔最高限额”之间。", "SuperMarketHelper_8", "tmc-cim-common"));
                }
                break;
            }
            default:
        }
        return errMsgList;
    }

    /**
     * 根据银行类别编号查询银行类别ID
     * @param number 银行类别编号
     * @return long银行类别ID
     */
    public static Long getBankCateId(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        // A limit of -1 fetches every matching key, and only the first is used when numbers
        // repeat.
        List<Object> bankCateList = QueryServiceHelper.queryPrimaryKeys("bd_bankcgsetting", new QFilter[] { qFilter }, "", -1);
        if (EmptyUtil.isNoEmpty(bankCateList)) {
            return (Long) bankCateList.get(0);
        } else {
            // 0L, not null, signals that no category has this number.
            return 0L;
        }
    }

    /**
     * 字符串日期格式化
     * @param dateStr 字符串日期
     * @return Date
     */
    public static Date getFormatDate(String dateStr) {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        // Text that cannot be parsed returns null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date = dateFormat.parse(dateStr);
            return date;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 字符串日期格式化-农行时间戳
     * @param dateStr 字符串日期
     * @return Date
     */
    public static Date getFormatDate(String dateStr, String format) {
        // Same as the yyyyMMdd overload, but the caller chooses the pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            Date date = dateFormat.parse(dateStr);
            return date;
        } catch (ParseException e) {
            return null;
        }
    }


    /**
     * 从数据库中查询记录每页条数
     * @return 记录每页条数
     */
    public static Integer getPageSizeFromDB() {
        // The page size is read from one fixed configuration row of T_CIM_PAGEINQUIRYSET.
        String queryStr = "SELECT FPAGESIZE FROM T_CIM_PAGEINQUIRYSET WHERE FID=1548802534507072520";
        Integer pageSize = DB.query(DBRouteConst.TMC, queryStr, new Object[] {}, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet resultSet) throws Exception {
                Integer size = 0;
                // The last row wins, and no row leaves the result at 0, so callers must treat 0 as
                // "not configured".
                while (resultSet.next()) {
                    size = resultSet.getInt(1);
                }
                return size;
            }
        });
        return pageSize;
    }

    /**
     * 从数据库查询银企登录用户名
     * @param bankCateId 银行类别ID
     * @return 登录用户名
     */
    public static String getBankLoginFromDB(Long bankCateId) {
        String queryStr = "SELECT FINTERFACE FROM T_CIM_INTERFACESET WHERE FBANKCATE=?";
        // The category id is bound as a parameter, not concatenated into the SQL.
        String bankLogin = DB.query(DBRouteConst.TMC, queryStr, new Object[] { bankCateId }, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet resultSet) throws Exception {
                String finterface = "";
                // The last matching row wins if several rows share the category; no row returns
                // the empty string.
                while (resultSet.next()) {
                    finterface = resultSet.getString(1);
                }
                return finterface;
            }
        });
        return bankLogin;
    }


    /**
     * 获取理财超市中的银行类别集合（去重）
     * @return 银行类别
     */
    public static List<Object> getBankCate() {
        List<Object> bankCateList = new ArrayList<>();
        // Both DataSets are closed by try-with-resources. distinct() collapses repeated categories
        // across marketplace rows, so each category appears once.
        try (DataSet rows = QueryServiceHelper.queryDataSet("", "cim_supermarket", "bankcate", null, null, -1);
                DataSet bankCateDs = rows.distinct()) {
            bankCateDs.forEach(r -> bankCateList.add(r.get("bankcate")));
        }
        return bankCateList;
    }

    /**
     * 根据用户名获取银行类别
     * @param bankLogin 用户名
     * @return 银行类别ID
     */
    public static Long getBankCateIdByInterFace(String bankLogin) {
        String queryStr = "SELECT FBANKCATE FROM T_CIM_INTERFACESET WHERE FINTERFACE=?";
        // This is the reverse of getBankLoginFromDB on the same table; the last matching row wins,
        // and no row gives 0L.
        Long bankCateId = DB.query(DBRouteConst.TMC, queryStr, new Object[] { bankLogin }, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet resultSet) throws Exception {
                Long loginIn = 0L;
                while (resultSet.next()) {
                    loginIn = resultSet.getLong(1);
                }
                return loginIn;
            }
        });
        return bankCateId;
    }

    /**
     * 字段非空且非零时赋值
     * @param bill 实体对象
     * @param prop 字段名称
     * @param value 字段值
     */
    public static void setValueWhenNotNull(DynamicObject bill, String prop, Object value) {
        if (EmptyUtil.isEmpty(value)) {
            return;
        }
        // Zero is checked with compareTo, so 0, 0.00 and 0E-10 are all skipped and an existing
        // value on the bill stays unchanged.
        if ((value instanceof BigDecimal) && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        bill.set(prop, value);
    }

}
