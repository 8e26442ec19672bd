/*
 * Keys for the product finance application bill and its related forms. HEAD_ keys name header
 * fields, HEAD_S_ and ENTRY_S_ keys relate to the service entry s_entry, ENTRY_C_ keys to the
 * contract entry c_entry, and ADVCONAP_, e_ and selection keys to the deposit advanced-contract
 * application. Most ENTRY_C_ values are the matching HEAD_ value with a c_ prefix, for example
 * basis and c_basis, so a header field and its contract-row counterpart can be paired by that
 * prefix. OP_SAVE and OP_SUBMIT are operation keys.
 */
package kd.tmc.cim.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * 理财申请单prop
 */
public class FinApplyProp extends TmcBillDataProp {
    // 产品理财认购主单基础信息域
    public static final String HEAD_FINSUBSCRIBE = "finsubscribe";// 理财认购产品
    public static final String HEAD_PURCHASEDATE = "purchasedate";// 理财日期
    public static final String HEAD_REVENUETYPE = "revenuetype";// 收益类型
    public static final String HEAD_PLANREVENUE = "planrevenue";// 预期收益率(%)
    public static final String HEAD_FINACCOUNT = "finaccount";// 理财账号
    /**
     * HEAD_REDEMPTIONAMOUNT and HEAD_REDEEMAMOUNT are separate keys with the same description, as
     * are HEAD_REDEMPTIONCOPIES and HEAD_REDEEMCOPIES, so each pair names two fields and writing
     * one leaves the other unchanged.
     */
    public static final String HEAD_REDEMPTIONAMOUNT = "redemptionamount";// 预计赎回金额
    public static final String HEAD_REDEMPTIONDATE = "redemptiondate";// 预计赎回日期
    public static final String HEAD_REDEMPTIONCOPIES = "redemptioncopies";// 预计赎回份额
    public static final String HEAD_REDEMPTIONIOPV = "redemptioniopv";// 预计赎回单位份额净值
    public static final String HEAD_APPLYTYPE = "applytype";// 申请类型
    public static final String HEAD_LASTAMOUNT = "lastamount";// 上次认购/申请剩余金额
    public static final String HEAD_ADDAMOUNT = "addamount";// 追加金额
    public static final String HEAD_ISRENEWAL = "isrenewal";
    public static final String HEAD_REMARK = "remark";
    /**
     * HEAD_FINACCOUNTF7 and HEAD_FINACCOUNT are distinct keys, mirrored in the contract entry by
     * ENTRY_C_FINACCOUNTF7 and ENTRY_C_FINACCOUNT.
     */
    public static final String HEAD_FINACCOUNTF7 = "finaccountf7";// 理财账号
    public static final String HEAD_FINORGINFO = "finorginfo";// 理财产品机构
    public static final String HEAD_TERM = "term";// 期限(天)
    public static final String HEAD_PRODUCTFACTORY = "productfactory";// 产品发行单位
    public static final String HEAD_EXPIREDATE = "expiredate";// 到期日
    /**
     * HEAD_VALUEDATE and HEAD_INTDATE are both described as the value date yet hold different
     * keys, valuedate and intdate, and the contract entry repeats the split with c_valuedate and
     * c_intdate.
     */
    public static final String HEAD_VALUEDATE = "valuedate";// 起息日
    public static final String HEAD_BUYCOPIES = "buycopies";// 认购份额
    /**
     * The values iopv and buycopies equal DetailRptProp.IOPV and DetailRptProp.BUYCOPIES.
     */
    public static final String HEAD_IOPV = "iopv";// 单位份额净值(IOPV)
    public static final String HEAD_AMOUNT = "amount";// 理财金额(元)
    public static final String HEAD_PRODUCTNAME = "productname";// 产品名称
    public static final String HEAD_FINSERVICESTATUS = "finservicestatus";// 服务状态
    public static final String HEAD_BASIS = "basis";// 计息基础
    public static final String HEAD_ENDINSTDATE = "endinstdate";// 结息日
    public static final String HEAD_REDEEMAMOUNT = "redeemamount";// 预计赎回金额(元)
    public static final String HEAD_REDEEMCOPIES = "redeemcopies";// 预计赎回份额
    public static final String HEAD_REVENUEPROJECT = "revenueproject";
    public static final String HEAD_REDEEMWAY = "redeemway";
    public static final String HEAD_BONUSWAY = "bonusway";
    public static final String HEAD_REDEEMPATTERN = "redeempattern";
    public static final String HEAD_REDEEMPATTERNSTR = "redeempatternstr";
    public static final String HEAD_INVESTVARIETIES = "investvarieties";// 理财品种
    public static final String HEAD_INQUIRY = "inquiry";// 存在询价单
    public static final String HEAD_RELATESCHEME = "relatescheme";// 存在关联方案
    public static final String HEAD_PRODUCTNO = "productno";// 产品编码
    public static final String HEAD_SETTLEACCOUNT = "settleaccount";// 扣款账户
    public static final String HEAD_ISSUBSCRIBE = "issubscribe";// 是否申购
    public static final String HEAD_FLOATPLANREVENUE = "floatplanrevenue";// 浮动预期年收益率(%)
    public static final String HEAD_PLANAMOUNT = "planamount";// 持有本金(元)
    public static final String HEAD_RISKLEVEL = "risklevel";// 风险等级
    /**
     * HEAD_EXPLAIN and HEAD_REMARK both name remark-like fields, but under different keys: explain
     * and remark.
     */
    public static final String HEAD_EXPLAIN = "explain";// 备注
    public static final String HEAD_INTDATE = "intdate";// 起息日
    /*
     * 金融服务域
     */
    // 产品理财子单金融服务域
    public static final String HEAD_S_ENTRY = "s_entry";// 金融服务子单分录
    /**
     * Although these are prefixed HEAD_, they carry the s_ prefix of the s_entry key, as do
     * ENTRY_S_NUMBER, ENTRY_S_SCHEMEID and ENTRY_S_CURRENCY.
     */
    public static final String HEAD_S_PRODUCTNO = "s_productno";// 产品代码
    public static final String HEAD_S_NAME = "s_name";// 产品名称
    public static final String HEAD_S_FINORGINFO = "s_finorginfo";// 产品机构
    public static final String HEAD_S_AMOUNT = "s_amount";// 申请金额
    public static final String HEAD_S_PLANAMOUNT = "s_planamount";// 持有本金
    public static final String ENTRY_S_NUMBER = "s_number";//数量
    // 理财合约域信息
    public static final String HEAD_C_ENTRY = "c_entry";// 理财合约子单分录
    // 分录体
    public static final String HEAD_ENTRY = "entry";// 分录
    /**
     * Unlike most ENTRY_C_ keys, c_name does not add c_ to a header value, since the header
     * product name is productname, and ENTRY_C_SCHEMEID and ENTRY_C_NUMBER have no HEAD_
     * counterpart at all.
     */
    public static final String ENTRY_C_NAME = "c_name";// 认购产品
    public static final String ENTRY_C_FINORGINFO = "c_finorginfo";// 理财产品机构
    public static final String ENTRY_C_AMOUNT = "c_amount";// 理财金额
    public static final String ENTRY_C_PLANAMOUNT = "c_planamount";// 持有本金（元）
    public static final String ENTRY_C_REDEEMWAY = "c_redeemway";// 赎回方式
    public static final String ENTRY_C_BUYCOPIES = "c_buycopies";// 购买份额
    public static final String ENTRY_C_IOPV = "c_iopv";// 单位份额净值（IOPV）
    public static final String ENTRY_C_EXPIREDATE = "c_expiredate";// 到期日
    public static final String ENTRY_C_VALUEDATE = "c_valuedate";// 起息日
    public static final String ENTRY_C_TERM = "c_term";// 产品期限（天）
    public static final String ENTRY_C_PRODUCTFACTORY = "c_productfactory";// 产品发行单位
    public static final String ENTRY_C_INTDATE = "c_intdate";// 起息日
    public static final String ENTRY_C_BASIS = "c_basis";// 计息基础
    public static final String ENTRY_C_FINACCOUNTF7 = "c_finaccountf7";
    public static final String ENTRY_C_FINACCOUNT = "c_finaccount";
    public static final String ENTRY_C_PLANREVENUE = "c_planrevenue";
    public static final String ENTRY_C_FLOATPLANREVENUE = "c_floatplanrevenue";
    public static final String ENTRY_C_REVENUETYPE = "c_revenuetype";
    public static final String ENTRY_C_INVESTVARIETIES = "c_investvarieties";
    public static final String ENTRY_C_BONUSWAY = "c_bonusway";
    public static final String ENTRY_C_REVENUEPROJECT = "c_revenueproject";
    public static final String ENTRY_C_RISKLEVEL = "c_risklevel";
    public static final String ENTRY_C_REDEEMPATTERN = "c_redeempattern";
    public static final String ENTRY_C_SCHEMEID = "c_schemeid";
    public static final String ENTRY_C_EXPLAIN = "c_explain";
    public static final String ENTRY_C_SETTLEACCOUNT = "c_settleaccount";// 本方账号
    public static final String ENTRY_C_NUMBER = "c_number";// 数量

    // 产品理财子单金融服务域
    public static final String ENTRY_S_SCHEMEID = "s_schemeid";// 方案ID
    /**
     * The product code has three key forms: productno in the header, s_productno with the service
     * keys and c_productno with the contract keys.
     */
    public static final String ENTRY_C_PRODUCTNO = "c_productno";// 产品代码
    //金融服务项
    public static final String ENTRY_S_CURRENCY = "s_currency";
    
    // 存款高级合约申请单
    public static final String ADVCONAP_PRODUCTINFO = "productinfo";// 分录 - 产品信息
    public static final String ADVCONAP_FS_SCHEMEINFO = "fs_schemeinfo";// 认购产品方案
    public static final String ADVCONAP = "advconap";
    /**
     * The value seq is the same as the ENTRY_SEQ keys in DepositReleaseProp and DptRevenueProp.
     */
    public static final String ENTRY_E_SEQ = "seq";// 方案序号
    /**
     * The e_ keys e_isselect, e_productno and e_schemeid form their own group, and with c_schemeid
     * and s_schemeid there are three distinct scheme ID keys.
     */
    public static final String ENTRY_ISSELECT = "e_isselect";// 选择标签
    // 产品选择tab页头信息
    public static final String ENTRY_PRODUCTNO = "e_productno";// 认购产品
    public static final String HEAD_PRODUCT = "product";// 认购产品
    public static final String HEAD_SELECTCARD = "selectcard";// 选择卡片UpDown标签
    public static final String ENTRY_SELECTTAG = "selecttag";// 选择卡片标签
    // 产品选择tab页头信息
    public static final String ENTRY_SCHEMEID = "e_schemeid";// 方案ID
    // 认购产品方案
    public static final String ENTRY_C_PRODUCT = "c_product";// 分录 - 产品
    /**
     * These are operation keys rather than field keys, holding the plain words save and submit.
     */
    public static final String OP_SAVE = "save";//保存
    public static final String OP_SUBMIT = "submit";//提交
    
}
