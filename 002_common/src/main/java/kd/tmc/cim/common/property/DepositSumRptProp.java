/*
 * Keys for the deposit summary analysis report: FILTER_ and SELFDEFINE_ keys name filter fields,
 * the remaining plain and STAT_ keys name report columns, and STATDIM_ values list column keys for
 * grouping. The class extends nothing, so only the keys declared here are reachable through it.
 * Several values repeat across members; for example, ORG, ORGQUERYWAY_ORGVIEW and STATDIM_O all
 * hold org. Such constants cannot serve as separate case labels in one switch, and a value alone
 * does not show which constant produced it.
 */
package kd.tmc.cim.common.property;

/**
 * 存款汇总分析表Prop
 * */
public class DepositSumRptProp {
	
	public static final String FILTER_ORGQUERYWAY = "filter_orgqueryway"; // 财务组织查询视角
	
	public static final String FILTER_COMPVIEW = "filter_compview"; // 公司视角

	public static final String FILTER_ORG = "filter_org"; // 公司
	
	public static final String FILTER_FINORGINFO = "filter_finorginfo"; // 存放机构
	
	public static final String FILTER_INVESTVARIETIES = "filter_investvarieties"; // 存款品种
	
	public static final String FILTER_ENDDATE = "filter_enddate"; // 到期日
	
	public static final String FILTER_INTSTART = "filter_intstart"; // 起息日
	
	public static final String SELFDEFINE_STARTDATE = "selfdefine_startdate"; // 本次释放收益时段从
	
	public static final String SELFDEFINE_ENDDATE = "selfdefine_enddate"; // 本次释放收益时段至
	
	public static final String FILTER_CURRENCY = "filter_currency"; // 币种
	
	public static final String FILTER_PRODUCT = "filter_product"; // 分类
	
	public static final String FILTER_ISINCLUDE = "filter_isinclude"; // 包含续存单据
	
	public static final String FILTER_STATDIM = "filter_statdim"; // 统计维度

	public static final String FILTER_STATDIMSTR = "filter_statdimstr"; // 统计维度选项
	
	public static final String FILTER_STATCURRENCY = "filter_statcurrency"; // 统计货币

	public static final String FILTER_CURRENCYUNIT = "filter_currencyunit"; // 金额单位
	
	public static final String FILTER_ISLINETOTAL = "filter_islinetotal"; // 分行合计
	
	public static final String FILTER_LEVEL = "filter_level"; // 层级
	
	public static final String ORDER_FIELDS = "order_fields"; // 排序列
	
	public static final String AMOUNT = "amount"; // 金额
	
	public static final String ORG = "org"; // 公司
	
	public static final String LEVEL = "level"; // 所处层级
	
	public static final String ISGROUPNODE = "isgroupnode"; // 分页组标识
	
	public static final String ORGNAME = "orgname"; // 公司名称
	
	public static final String FINORGTYPE = "finorgtype";//存放机构类型

	public static final String CURRENCY = "currency"; // 币种
	
	public static final String INVESTVARIETIES = "investvarieties"; // 存款品种
	
	public static final String INVESTVARIETIESNAME = "investvarietiesname"; // 存款品种名称
	
	public static final String CURRENCYNAME = "currencyname"; // 币种名称
	
	/**
	 * Each STAT_ key pairs with the plain key that shares its suffix, such as AMOUNT with
	 * STAT_AMOUNT and SURPLUSAMOUNT with STAT_SURPLUSAMOUNT, and per the comments the STAT_ column
	 * carries the total.
	 */
	public static final String STAT_AMOUNT = "stat_amount"; // 存款总金额
	
	public static final String RELAMOUNT = "relamount"; // 释放金额
	
	public static final String SUMLEVEL = "sumlevel"; // 统计层级
	
	public static final String FINORGINFO = "finorginfo"; // 存放机构ID
	
	public static final String FINORGINFONAME = "finorginfoname"; // 存放机构名称
	
	public static final String STAT_RELAMOUNT = "stat_relamount"; // 释放总金额
	
	public static final String SURPLUSAMOUNT = "surplusamount"; // 余额
	
	public static final String STAT_SURPLUSAMOUNT = "stat_surplusamount"; // 余额总金额
	
	public static final String PLANAMOUNT = "planamount"; // 持有本金
	
	public static final String STAT_PLANAMOUNT = "stat_planamount"; // 持有本金总金额
	
	public static final String STATCURRENCY = "statcurrency"; // 统计币种
	
	public static final String REALREVENUE = "realrevenue"; // 实际收益（元）
	
	public static final String DETAIL = "detail"; // 明细
	
	public static final String PID = "pid"; // 上级ID
	
	public static final String ROWID = "rowid"; // 行ID
	
	public static final String STAT_REALREVENUE = "stat_realrevenue"; // 实际总收益（元）
	
	/**
	 * The two view values, org and orgview, differ from each other and must stay distinct for the
	 * two views to be told apart.
	 */
	public static final String ORGQUERYWAY_ORGVIEW = "org"; // 业务组织视角
	
	public static final String ORGQUERYWAY_COMPVIEW = "orgview"; // 核算组织视角
	
	public static final String REPORTFILTERAP = "reportfilterap";// 存款汇总分析表查询方案
	
	public static final String REPORTLISTAP = "reportlistap";// 存款汇总分析表显示方案
	
	public static final String PARAM_SKIPFROMSUMRPT = "skipfromsumrpt";// 标识从报表跳转到结果明细（父→子）
	
	public static final String BANKCATEID = "bankcateid"; // 银行类别
	
	/**
	 * This is the only mixed-case value here, and string comparison is case-sensitive, so
	 * exchgRate must be written with the capital R.
	 */
	public static final String EXCHGRATE = "exchgRate"; // 汇率
	
	/**
	 * Each STATDIM_ value is a comma-separated list built from the ORG, FINORGINFO, CURRENCY and
	 * INVESTVARIETIES values. STATDIM_OFC and STATDIM_FOC hold the same three keys in a different
	 * order, so String.equals tells them apart and splitting on commas keeps that order; for
	 * example, STATDIM_FOC splits into finorginfo, org and currency.
	 */
	public static final String STATDIM_OFC = "org,finorginfo,currency";// 公司、存款机构、币种

	public static final String STATDIM_FOC = "finorginfo,org,currency";// 存款机构、公司、币种
	
	public static final String STATDIM_OC = "org,currency";// 公司、币种
	
	public static final String STATDIM_FC = "finorginfo,currency";// 存款机构、币种 
	
	public static final String STATDIM_IC = "investvarieties,currency";// 存款品种、币种
	
	public static final String STATDIM_C = "currency";// 币种
	
	public static final String STATDIM_F = "finorginfo";// 存款机构
	
	public static final String STATDIM_O = "org";// 公司
}
