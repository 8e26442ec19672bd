/*
 * Keys for the daily interest accrual bill, added to those reachable through TmcBillDataProp:
 * header fields, the entrys collection with its ENTRY_ columns, and CONST_ values that, per their
 * comments, identify the action or source behind an accrual. Many values repeat
 * DepositReleaseProp, among them sourcebillid, investvarieties, finorginfo, demandrate,
 * expireredeposit, combineinst, isinit, bankcheckflag, entrys and seq. Those constants from either
 * class therefore name the same key.
 */
package kd.tmc.cim.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * 每日计提Prop
 * */
public class DptRevenueProp extends TmcBillDataProp {

	public static final String LOANBILLNO = "loanbillno";// 存款单号
	
	public static final String INVESTVARIETIES = "investvarieties";// 存款品种
	
	public static final String BIZDATE = "bizdate";// 业务日期
	
	public static final String REVENUESORT = "revenuesort";// 类型
	
	public static final String SOURCEBILLID = "sourcebillid";// 存款单据ID
	
	public static final String PREDICTPREINSTAMT = "predictpreinstamt";// 本次实际计提(元)
	
	public static final String ACTPREINSTAMT = "actpreinstamt";// 本次计提利息（元）
	
	public static final String PRESTARTDATE = "prestartdate";// 预计当日起息日
	
	public static final String PRESTENDDATE = "prestenddate";// 预计当日结息日
	
	/**
	 * SRCRELEASEID points to a deposit release bill, while SOURCEBILLID holds the deposit bill ID
	 * under the same key as DepositReleaseProp.SOURCEBILLID.
	 */
	public static final String SRCRELEASEID = "srcreleaseid";// 存款释放单ID
	
	public static final String LASTREVENUEDATE = "lastrevenuedate";// 最后一次计提日期
	
	/**
	 * RECACCOUNT and RECACCOUNTF7 carry the same description but are distinct keys, so each names
	 * its own field.
	 */
	public static final String RECACCOUNT = "recaccount";// 原存款账号
	
	public static final String RECACCOUNTF7 = "recaccountf7";// 原存款账号
	
	public static final String DEMANDRATE = "demandrate"; // 折算活期利率
	
	public static final String EXPIREREDEPOSIT = "expireredeposit";//到期自动释放
	
	public static final String REALRATE = "realrate";// 利率
	
	public static final String ISHISTORYBUILD = "ishistorybuild";// 是否历史生成
	
	public static final String FINORGINFO = "finorginfo"; // 存放机构
	
	public static final String CONFIRMSTATUS = "confirmstatus"; // 收款确认状态
	
	public static final String RECBILLNO = "recbillno"; // 收款预提单单号
	
	/**
	 * Per its comment this is a sum: with 80.00 accrued so far and 2.50 accrued now, the value is
	 * 82.50.
	 */
	public static final String COMBINEINST = "combineinst"; // 已经计提累计利息 + 计提实际利息
	
	public static final String ENTRYS = "entrys"; // 分录

	public static final String ENTRY_SEQ = "seq"; // 顺序号
	
	public static final String ENTRY_INSTSTARTDATE = "inststartdate"; // 预计起息日
	
	public static final String ENTRY_INSTENDDATE = "instenddate"; // 预计结息日
	
	public static final String ENTRY_INSTDAYS = "instdays"; // 累计天数
	
	public static final String ENTRY_INSTPRINCIPALAMT = "instprincipalamt"; // 结息本金
	
	public static final String ENTRY_RATE = "rate"; // 年利率(%)
	
	public static final String ENTRY_RATETRANDAYS = "ratetrandays"; // 利率折算天数
	
	public static final String ENTRY_INSTAMT = "instamt"; // 累计利息
	
	public static final String ISINIT = "isinit"; // 是否期初单据
	
	public static final String HEAD_DATASOURCE = "datasource"; // 数据来源
	
	public static final String HEAD_BANKCHECKFLAG = "bankcheckflag"; //银行对账标识。
	
	public static final String CONST_FROM_INIT_BILL = "FROM_INIT_BILL"; // 期初计提
	
	/** 按钮操作 */
	public static final String CONST_FROMRELEASEAUDIT = "fromReleaseAudit";// 提前释放审核
	
	/**
	 * This value and CONST_FROM_INIT_BILL are cased differently from the camel-case CONST_FROM
	 * values, and string comparison is case-sensitive, so each must be matched exactly as written.
	 */
	public static final String CONST_OPERATE_VAR = "const_operate_var";
	
	public static final String CONST_FROMRELEASE = "fromRelease";// 确认收款
	
	public static final String CONST_FROMREDEPOSIT = "fromRedeposit";//转存单审核
	
	public static final String CONST_FROMBATCH = "fromBatch";//存款批量计提
	
	public static final String CONST_FROMAUTOREVENUE = "fromAutoRevenue";//定时计提
	
}
