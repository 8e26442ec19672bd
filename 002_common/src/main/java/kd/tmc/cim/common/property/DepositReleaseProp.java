/*
 * String keys for the deposit release bill, added to those reachable through TmcBillDataProp:
 * header field keys, ENTRY_ keys for columns of the row collection named by ENTRYS, OP_ operation
 * keys, and CONST_ values that, per their comments, are flags and identifiers rather than fields.
 * Every member is a public static final String set from a literal, so its value is a compile-time
 * constant copied into each class that uses it. A changed value therefore reaches those classes
 * only after they are recompiled.
 */
package kd.tmc.cim.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * 存款释放单Prop
 * */
public class DepositReleaseProp extends TmcBillDataProp {
	
	public static final String FINBILLNO = "finbillno"; // 存款单号
	
	public static final String RELEASEAPPLY = "apply"; // 释放申请
	
	public static final String FINACCOUNT = "finaccount"; // 存款账户
	
	/**
	 * FINACCOUNT and FINACCOUNTF7 are distinct keys, so each names its own field, and a value set
	 * through one is not read back through the other.
	 */
	public static final String FINACCOUNTF7 = "finaccountf7"; // 原存款账号
	
	public static final String FINORGINFO = "finorginfo"; // 存放机构
	
	public static final String EXPIREDATE = "expiredate"; // 到期日
	
	public static final String INVESTVARIETIES = "investvarieties"; // 存款品种
	
	public static final String INTERESTRATE = "interestrate"; // 利率(%)
	
	public static final String DEMANDRATE = "demandrate";// 折算活期利率
	
	public static final String HEAD_SCORG = "scorg"; //释放组织
	
	public static final String SURPLUSAMOUNT = "surplusamount"; // 存款余额
	
	public static final String LASTREDEEMDATE = "lastredeemdate"; // 最后一次释放日
	
	public static final String REDEEMDATE = "redeemdate"; // 释放日
	
	public static final String RELEASETYPE = "releasetype"; // 释放方式
	
	public static final String AMOUNT = "amount"; // 释放总金额
	
	public static final String PREDICTINSTAMT = "predictinstamt"; // 释放预计累计利息
	
	public static final String TOTALAMOUNT = "totalamount"; // 释放本息合计
	
	public static final String REALREVENUE = "realrevenue"; // 释放已释放累计利息
	
	/**
	 * Per its comment this key holds a sum: for example, 120.00 already released plus 35.50 actual
	 * interest is stored as 155.50.
	 */
	public static final String COMBINEINST = "combineinst"; // 已释放累计利息 + 释放实际利息
	
	public static final String ISREVENUE = "isrevenue"; // 是否勾选释放利息
	
	public static final String SOURCEBILLID = "sourcebillid"; // 存款单据ID
	
	public static final String SOURCEBILLTYPE = "sourcebilltype"; // 单据类型
	
	public static final String RECAMOUNT = "recamount"; // 收款
	
	/**
	 * RANGEMIN, RANGESIGN and RANGEMAX together describe one release range: the lower bound, the
	 * sign between the bounds and the upper bound.
	 */
	public static final String RANGEMIN = "rangemin"; // 释放区间min
	
	public static final String RANGESIGN = "rangesign"; // 符号
	
	public static final String RANGEMAX = "rangemax"; // 释放区间max
	
	public static final String HEAD_BEBANKSTATUS = "bebankstatus"; //银行状态；

	public static final String HEAD_TRADECHANNEL = "tradechannel"; //交易渠道；

	public static final String HEAD_SUBMITTIME = "submittime"; //提交时间；

	public static final String HEAD_IDENTIFICATION = "identification"; //业务识别码；

	public static final String HEAD_ISRESUBMIT = "isresubmit"; //银行重提

	public static final String HEAD_RETURNMSG = "returnmsg"; //返回信息；

	public static final String HEAD_NOTICETYPE = "noticetype"; //通知类型；

	public static final String HEAD_ACCOUNTDATE = "accountdate"; //账户发生日期；

	public static final String HEAD_BANKCHECKFLAG = "bankcheckflag"; //银行对账标识。
	
	public static final String EXPIREREDEPOSIT = "expireredeposit";//到期自动释放
	
	public static final String REDEPOSITAMOUNT = "redepositamount";//转存金额
	
	/**
	 * The ENTRY_ keys that follow name columns inside each row of this collection, so they are
	 * read from a row rather than from the bill head.
	 */
	public static final String ENTRYS = "entrys"; // 分录体

	/**
	 * The value seq is shared with DptRevenueProp.ENTRY_SEQ and FinApplyProp.ENTRY_E_SEQ.
	 */
	public static final String ENTRY_SEQ = "seq"; // 顺序号

	public static final String ENTRY_ESTARTDATE = "estartdate"; // 开始日期
	
	public static final String ENTRY_EENDDATE = "eenddate"; // 结束日期
	
	public static final String ENTRY_EDAYS = "edays"; // 天数
	
	public static final String ENTRY_EFINAMOUNT = "efinamount"; // 存款金额
	
	public static final String ENTRY_EPLANREVENUE = "eplanrevenue"; // 计划收益率（%）
	
	public static final String ENTRY_ECONVERTDAYS = "econvertdays"; // 收益折算天数
	
	public static final String ENTRY_EREVENUEAMOUNT = "erevenueamount"; // 预计应释放利息
	
	public static final String REMARK = "remark";//备注

	public static final String CURRENCY = "currency"; // 币种

	public static final String ISAUTODRAW = "isautodraw"; // 是否自动发起收款
	
	/**
	 * OP_ values are operation keys, not field keys, and OP_PUSHREC holds pushandsaverec, which
	 * does not echo its constant name.
	 */
	public static final String OP_PUSHREC = "pushandsaverec"; // 推存款收款单操作
	
	public static final String OP_COMMITBE = "commitbe"; // 银行提交
	
	public static final String OP_RECOMMITBE = "recommitbe"; // 银行撤销提交
	
	public static final String OP_DRAWCONFIRM = "drawconfirm"; // 确认提取
	
	public static final String ISINIT = "isinit"; // 是否期初单据
	
	public static final String CONST_FROM_SETTLE_RELEASE = "from_settle_release"; // 结算中心生成的存款释放单参数标识
	
	public static final String CONST_SECONDDEVFIELDVAL = "SecondDevFieldVal"; //二开字段标识
	
	public static final String CONST_PASS_ISINIT_VALIDATE = "pass_isinit_validate"; // 是否需要检查当前期初状态的标识
}
