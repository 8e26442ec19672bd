/*
 * Keys for the deposit detail report: column keys, STATDIM_ single-dimension keys, and FILTER_ and
 * SELFDEFINE_ filter keys. Several filter values match DepositSumRptProp, but FILTER_FINORGINFO,
 * FILTER_CURRENCY and FILTER_INVESTVARIETIES hold filter_l-prefixed values. A constant with the
 * same name in the two classes therefore does not always name the same field.
 */
package kd.tmc.cim.common.property;

/**
 * 存款明细表Prop
 * 
 * */
public class DetailRptProp {
	
	public static final String SUMLEVEL = "sumlevel"; // 统计层级
	
	public static final String AMOUNT = "amount"; // 存款金额
	
	public static final String FINACCOUNT = "finaccount"; // 存款账户
	
	/**
	 * The Java names SURPLUS_AMOUNT and PLAN_AMOUNT have an underscore that their values lack, and
	 * the values equal DepositSumRptProp.SURPLUSAMOUNT and PLANAMOUNT.
	 */
	public static final String SURPLUS_AMOUNT = "surplusamount"; // 存款余额
	
	public static final String PLAN_AMOUNT = "planamount"; // 持有本金
	
	public static final String REAL_AMOUNT = "realamount"; // 释放总金额
	
	public static final String TOTALAMOUNT = "totalamount"; // 存款总金额

	public static final String ORGID = "orgid"; // 公司ID
	
	public static final String INVESTVARIETYNAME = "investvarietyname"; // 存款品种名称
	
	public static final String CURRENCYID = "currencyid"; // 币种ID
	
	public static final String CURRENCYNAME = "currencyname"; // 币种名称
	
	public static final String FINORGNAME = "finorgname"; // 存放机构名称
	
	public static final String ORGNAME = "orgname"; // 公司名称
	
	public static final String FINORGINFOMAIN = "finorginfomain"; // 理财机构
	
	public static final String SURPLUSCOPIES = "surpluscopies"; // 持有份额
	
	public static final String BUYCOPIES = "buycopies"; // 购买份额
	
	public static final String TOTALCOPIES = "totalcopies"; // 总份额
	
	public static final String IOPV = "iopv"; // IOPV实时参考净值参数
	
	public static final String REVIOPV = "reviopv"; // 赎回时的IOPV
	
	public static final String STATCURRENCY = "statcurrency"; // 统计币种
	
	/**
	 * These values are the single keys that DepositSumRptProp joins with commas in its STATDIM_
	 * lists, so splitting such a list on commas yields values from this group.
	 */
	public static final String STATDIM_ORG = "org"; // 统计维度:公司
	
	public static final String STATDIM_FINORG = "finorginfo"; // 统计维度:存放机构
	
	public static final String STATDIM_INVESTVARIETIES = "investvarieties"; // 统计维度:存款品种

	public static final String STATDIM_FINACCOUNT = "finaccount"; // 统计维度:存款账号

	public static final String STATDIM_CURRENCY = "currency"; // 统计维度:币种

	public static final String OPERCOL = "opercol"; // 操作列
	
	public static final String FINSUBSCRIBENO = "finsubscribeno"; // 产品理财申请单
	
	public static final String DIM_SORT = "srt"; // 以追加的汇总维度字段进行排序
	
	/**
	 * This holds the same value as DepositSumRptProp.PARAM_SKIPFROMSUMRPT, so a parameter set with
	 * either constant is found with the other.
	 */
	public static final String PARAM_SKIPFROMSUMRPT = "skipfromsumrpt";// 标识从报表跳转到结果明细（父→子）
	
	public static final String FILTER_FINORGINFO = "filter_lfinorginfo"; // 存放机构:筛选项

	public static final String FILTER_CURRENCY = "filter_lcurrency"; // 币种:筛选项

	public static final String FILTER_INVESTVARIETIES = "filter_linvestvarieties"; // 存款品种:筛选项

	public static final String FILTER_ENDDATE = "filter_enddate"; // 到期日:筛选项

	public static final String FILTER_ISINCLUDE = "filter_isinclude"; // 包含续存单据:筛选项

	public static final String SELFDEFINE_STARTDATE = "selfdefine_startdate"; // 本次释放收益时段从:筛选项

	public static final String SELFDEFINE_ENDDATE = "selfdefine_enddate"; // 本次释放收益时段至:筛选项

	public static final String FILTER_INTSTART = "filter_intstart"; // 起息日:筛选项
	
	public static final String FILTER_REDEEMWAY = "filter_redeemway1"; // 赎回方式:筛选项
}
