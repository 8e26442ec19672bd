/*
 * Checks finance application bills on submit and attaches error messages to each failing entity
 * without throwing. The expected revenue rate is range-checked for both redeem and purchase types.
 * Purchase bills then get product-card amount checks and an issuer-to-product bank category match,
 * and inquiry purchases stop once they have scheme entries. Every other apply type goes through
 * redemption checks against the linked subscription bill. All entities that reach the end of the
 * loop pass through a required-field check, whose missing field names are joined into one message.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 理财申请提交校验器
 */
public class FinApplySubmitValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Adds to the parent's selector list the fields that the checks below read from the bill
		// and its entries.
		List<String> sid = super.getSelector();
		sid.add("applytype");
		sid.add("inquiry");
		sid.add("finsubscribe");
		sid.add("redemptiondate");
		sid.add("redemptionamount");
		sid.add("redeemway");
		sid.add("redemptioncopies");
		sid.add("redemptiondate");
		sid.add("s_entry");
		sid.add("entry");
		sid.add("product");
		sid.add("finorginfo");

		sid.add("amount");
		sid.add("c_product");
		sid.add("c_finorginfo");
		return sid;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			DynamicObject finApply = extendedDataEntity.getDataEntity();
			String applyType = finApply.getString("applytype");
			BigDecimal planAmount = finApply.getBigDecimal("planamount");
			// Both bounds are inclusive and depend on the apply type: a redeem rate of -5 passes,
			// but a purchase rate of -5 fails the [0, 100] check below.
			BigDecimal planRevenue = finApply.getBigDecimal("planrevenue");
			//赎回申请 预收益率取值[-100%,100%]
			if (FinApplyTypeEnum.REDEEM.getValue().equals(applyType) && (planRevenue.compareTo(new BigDecimal(100)) > 0 || planRevenue.compareTo(new BigDecimal(-100)) < 0)) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("预计收益率（%）必须在[-100,100]之间。",
						"FinApplySubmitValidator_16", "tmc-cim-business", new Object[0]));
			}
			if (FinApplyTypeEnum.PURCHASE.getValue().equals(finApply.getString("applytype"))) {
				// 预收益率取值范围[0%,100%]
				if (planRevenue.compareTo(new BigDecimal(100)) > 0 || planRevenue.compareTo(new BigDecimal(0)) < 0) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("预计收益率（%）必须在[0,100]之间。",
							"FinApplySubmitValidator_17", "tmc-cim-business", new Object[0]));
				}
				// 预收益金额取值范围校验
				if (planAmount.compareTo(DepositHelper.RATE_MAX) > 0
						|| planAmount.compareTo(new BigDecimal(0)) < 0) {
					// The amount must lie between 0 and DepositHelper.RATE_MAX inclusive, so only
					// a negative value or one above that cap adds this message.
					addErrorMessage(extendedDataEntity,
							ResManager.loadKDString("预计收益金额必须大于0。", "FinApplySubmitValidator_18",
									"tmc-cim-business", new Object[0]));
				}
			}

			// The product-card and issuer checks run before the inquiry branch, so they apply to
			// inquiry and non-inquiry purchases alike.
			if (FinApplyTypeEnum.PURCHASE.getValue().equals(applyType)) {
				// 校验复合理财产品的金额
				validateAmountAndProduct(finApply, extendedDataEntity);
				validateFinorgProduct(extendedDataEntity, finApply);
				//询价组合分录不能为空
				if (finApply.getBoolean("inquiry")) {
					DynamicObjectCollection schemeCards = finApply.getDynamicObjectCollection("s_entry");
					DynamicObjectCollection entrys = finApply.getDynamicObjectCollection("entry");
					// The error fires only when both s_entry and entry are empty; rows in either
					// collection are enough.
					if (CollectionUtils.isEmpty(schemeCards) && CollectionUtils.isEmpty(entrys)) {
						addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("请填写理财方案信息。", "FinApplySubmitValidator_5",
										"tmc-cim-business", new Object[0]));
					}
					// Inquiry purchases skip the required-field check below, whether or not the
					// scheme error was added.
					continue;
				}
			} else {
				// Every apply type other than PURCHASE, including REDEEM, goes through the
				// subscription-based redemption checks.
				checkRedeemTypeParam(extendedDataEntity, finApply);
			}

			//necessary check
			Pair<Boolean, String> validateResult = validateMustInput(finApply);
			if (!validateResult.getLeft()) {
				addErrorMessage(extendedDataEntity,
						String.format(
								ResManager.loadKDString("请按要求填写%s。", "FinApplySubmitValidator_4",
										"tmc-cim-business", new Object[0]), validateResult.getRight()));
			}
		}
	}

	/**
	 * 校验赎回申请基础数据
	 */
	private void checkRedeemTypeParam(final ExtendedDataEntity extendedDataEntity, final DynamicObject finApply) {

		// Each missing-value check returns early, so later steps that read the subscription,
		// amount or date never see null, and at most one of these early errors is added.
		final DynamicObject finSubscribe = finApply.getDynamicObject("finsubscribe");
		if (EmptyUtil.isEmpty(finSubscribe)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择理财申购单。", "FinApplySubmitValidator_6",
					"tmc-cim-business", new Object[0]));
			return;
		}
		final BigDecimal redemptionAmount = finApply.getBigDecimal("redemptionamount");
		// The redemption amount is required even when redeeming by copies, although in that mode
		// only the copies are compared with the subscription.
		if (EmptyUtil.isEmpty(redemptionAmount)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写赎回金额。", "FinApplySubmitValidator_12",
					"tmc-cim-business", new Object[0]));
			return;
		}
		final String redeemWay = finApply.getString("redeemway");
		// Copies mode compares copies with the subscription's surpluscopies, and any other
		// redeemway compares the amount with surplusamount. Equality passes: with a surplus of
		// 1000, redeeming 1000 is accepted and 1000.01 is rejected.
		if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
			//剩余份数
			final BigDecimal surplusCopies = finSubscribe.getBigDecimal("surpluscopies");
			final BigDecimal copies = finApply.getBigDecimal("redemptioncopies");
			if (EmptyUtil.isEmpty(copies)) {
				addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("请填写赎回份数。", "FinApplySubmitValidator_15",
								"tmc-cim-business", new Object[0]));
				return;
			}

			if (copies.compareTo(surplusCopies) > 0) {
				addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("赎回份数必须小于等于申购单的剩余份数。",
								"FinApplySubmitValidator_14", "tmc-cim-business", new Object[0]));
				return;
			}
		} else {
			final BigDecimal amount = finSubscribe.getBigDecimal("surplusamount");
			if (redemptionAmount.compareTo(amount) > 0) {
				addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("赎回金额必须小于等于申购单的剩余金额。",
								"FinApplySubmitValidator_13", "tmc-cim-business", new Object[0]));
				return;
			}
		}

		// The date is checked only after the quantity check has passed.
		final Date redeemDate = finApply.getDate("redemptiondate");
		if (EmptyUtil.isEmpty(redeemDate)) {
			addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择赎回日期。", "FinApplySubmitValidator_11",
					"tmc-cim-business", new Object[0]));
			return;
		}
		//校验是否大于上次赎回日期
		final String checkRedDate = RedeemBillHelper.checkLastRedeemDate(finSubscribe.getPkValue(), redeemDate);
		if (EmptyUtil.isNoEmpty(checkRedDate)) {
			addErrorMessage(extendedDataEntity,
					String.format(ResManager.loadKDString("赎回日期必须大于等于上一次的赎回日期[%s]。",
							"FinApplySubmitValidator_7", "tmc-cim-business", new Object[0]), checkRedDate));
		}
		//校验是否大于结息日以及申购日期
		final Map<String, String> checkEndDate = RedeemBillHelper.checkLastEndIntDate(finSubscribe.getPkValue(), redeemDate);
		// The helper's map may hold lastEndIntDate, purchaseDate, both or neither, so zero, one or
		// two errors can be added here.
		if (checkEndDate.containsKey("lastEndIntDate")) {
			addErrorMessage(extendedDataEntity,
					String.format(ResManager.loadKDString("赎回日期必须大于当前申购单的上次收益日%s。",
							"FinApplySubmitValidator_8", "tmc-cim-business", new Object[0]), checkEndDate.get("lastEndIntDate")));
		}
		if (checkEndDate.containsKey("purchaseDate")) {
			addErrorMessage(extendedDataEntity,
					String.format(ResManager.loadKDString("赎回日期必须大于当前申购单的申购日期%s。",
							"FinApplySubmitValidator_9", "tmc-cim-business", new Object[0]), checkEndDate.get("purchaseDate")));
		}
		//校验是否存在未审核的赎回单
		final QFilter qFilter = new QFilter("finbillno", "=", finSubscribe.getPkValue());
		qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
		final boolean exists = TmcDataServiceHelper.exists(CimEntityEnum.cim_redeem.getValue(), qFilter.toArray());
		if (exists) {
			addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("申购单下存在流程中的赎回单记录未处理，不能提交。",
							"FinApplySubmitValidator_10", "tmc-cim-business", new Object[0]));

		}
	}

	/**
	 * 必填校验
	 */
	private Pair<Boolean, String> validateMustInput(final DynamicObject finApply) {

		// Names are joined with the Chinese enumeration comma in the LinkedHashMap's insertion
		// order, so the message lists them in the order getMustInputProps puts them.
		StringJoiner nullFeilds = new StringJoiner("、");
		final Map<String, String> mustInputProps = getMustInputProps();
		final String redeemway = finApply.getString("redeemway");
		final DynamicObject finOrgInfo = finApply.getDynamicObject("finorginfo");
		Boolean isSuccess = true;
		for (Map.Entry<String, String> propEntry : mustInputProps.entrySet()) {

			String propName = propEntry.getKey();
			Object propValue = finApply.get(propName);

			//理财产品F7字段借用，增加判空处理
			if (StringUtils.equals("productname", propName)) {
				// Reading productname as a string makes the emptiness test below look at the text
				// value rather than the raw property object.
				propValue = finApply.getString(propName);
			}

			if (EmptyUtil.isNoEmpty(propValue)) {
				continue;
			}
			//预计收益率、起息日及收益方案仅在金额赎回时必填，预计收益率为0时不报错
			if (Arrays.asList("planrevenue", "intdate", "revenueproject").contains(propName)) {
				if (StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), redeemway) && (!"planrevenue".equals(propEntry.getKey())|| finApply.getBigDecimal("planrevenue").compareTo(new BigDecimal(0)) != 0)) {
					nullFeilds.add(propEntry.getValue());
					isSuccess = false;

				}
			} else if (StringUtils.equals("finaccountf7", propName)) {
				if (EmptyUtil.isNoEmpty(finOrgInfo)) {
					String finOrgType = finOrgInfo.getDynamicObject("finorgtype").getString("number");
					if (finOrgType.equals("FI-014") && EmptyUtil.isEmpty(finApply.getString("finaccountf7"))) {
						nullFeilds.add(propEntry.getValue());
						isSuccess = false;
					}
				}
			} else if (StringUtils.equals("finaccount", propName)) {
				if (EmptyUtil.isNoEmpty(finOrgInfo)) {
					String finOrgType = finOrgInfo.getDynamicObject("finorgtype").getString("number");
					if (!finOrgType.equals("FI-014") && EmptyUtil.isEmpty(finApply.getString("finaccount"))) {
						nullFeilds.add(propEntry.getValue());
						isSuccess = false;
					}
				}
			} else {
				// Any other field that tested empty above is always reported as missing.
				nullFeilds.add(propEntry.getValue());
				isSuccess = false;
			}
		}
		// isSuccess turns false exactly when a name is added, so a true result always comes with
		// an empty string.
		return Pair.of(isSuccess, nullFeilds.toString());
	}

	/**
	 * 必填字段及其显示名称
	 */
	private Map<String, String> getMustInputProps() {
		// Thirteen entries fit well within the initial capacity, and the insertion order defines
		// the order of names in the missing-field message.
		Map<String, String> propMap = new LinkedHashMap<>(32);
		propMap.put("productno", ResManager.loadKDString("“理财产品代码”", "FinApplySchemeSaveValidator_1",
				"tmc-cim-business", new Object[0]));
		propMap.put("productname", ResManager.loadKDString("“理财产品名称”", "FinApplySchemeSaveValidator_2",
				"tmc-cim-business", new Object[0]));
		propMap.put("investvarieties", ResManager.loadKDString("“投资品种”", "FinApplySchemeSaveValidator_3",
				"tmc-cim-business", new Object[0]));
		propMap.put("finorginfo", ResManager.loadKDString("“发行机构”", "FinApplySchemeSaveValidator_4",
				"tmc-cim-business", new Object[0]));
		propMap.put("valuedate", ResManager.loadKDString("“理财开始日”", "FinApplySchemeSaveValidator_6",
				"tmc-cim-business", new Object[0]));
		propMap.put("redeemway", ResManager.loadKDString("“赎回方式”", "FinApplySchemeSaveValidator_7",
				"tmc-cim-business", new Object[0]));
		propMap.put("amount", ResManager.loadKDString("“理财金额”", "FinApplySchemeSaveValidator_8",
				"tmc-cim-business", new Object[0]));
		propMap.put("planrevenue", ResManager.loadKDString("“预计收益率（%）”", "FinApplySchemeSaveValidator_11",
				"tmc-cim-business", new Object[0]));
		propMap.put("basis", ResManager.loadKDString("“计息基准”", "FinApplySchemeSaveValidator_13",
				"tmc-cim-business", new Object[0]));
		propMap.put("intdate", ResManager.loadKDString("“起息日”", "FinApplySchemeSaveValidator_14",
				"tmc-cim-business", new Object[0]));
		propMap.put("bonusway", ResManager.loadKDString("“分红方式”", "FinApplySchemeSaveValidator_15",
				"tmc-cim-business", new Object[0]));
		propMap.put("revenueproject", ResManager.loadKDString("“收益方案”", "FinApplySchemeSaveValidator_16",
				"tmc-cim-business", new Object[0]));
		propMap.put("risklevel", ResManager.loadKDString("“风险等级”", "FinApplySchemeSaveValidator_17",
				"tmc-cim-business", new Object[0]));

		return propMap;
	}

	/**
	 * 校验复合理财产品的金额
	 */
	private void validateAmountAndProduct(DynamicObject finApply, ExtendedDataEntity extendedDataEntity) {
		// The helper returns the messages itself, and each one is added as a separate error on the
		// entity.
		List<String> errMsgs = SuperMarketHelper.getValidateProductCardMsgs(finApply, "");
		if (EmptyUtil.isNoEmpty(errMsgs)) {
			for (String errMsg : errMsgs) {
				addErrorMessage(extendedDataEntity, errMsg);
			}
		}
	}

	/**
	 * 发行机构、理财产品联动校验
	 */
	private void validateFinorgProduct(ExtendedDataEntity extendedDataEntity, DynamicObject finApply) {
		// A non-inquiry bill compares the header product with the header issuer, and it returns
		// quietly when either is unset, leaving an empty issuer to the required-field check.
		if (!finApply.getBoolean("inquiry")) {
			DynamicObject product = finApply.getDynamicObject("product");
			if (EmptyUtil.isEmpty(product)) {
				return;
			}
			DynamicObject finorg = finApply.getDynamicObject("finorginfo");
			if (EmptyUtil.isEmpty(finorg)) {
				return;
			}
			DynamicObject bankCateBill = finorg.getDynamicObject("bank_cate");
			// This needs both the issuer's bank_cate and the product's bankcate to match by id; a
			// missing bank_cate on the issuer or bankcate on the product counts as a mismatch.
			if (EmptyUtil.isEmpty(bankCateBill) || EmptyUtil.isEmpty(product.getDynamicObject("bankcate")) || (bankCateBill.getLong("id") != product.getDynamicObject("bankcate").getLong("id"))) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择该发行机构下的理财产品。", "FinSubscribeSubmitValidator_10",
						"tmc-cim-business", new Object[0]));
			}
		} else {
			// An inquiry bill applies the same bank category rule to every c_entry row under every
			// s_entry row, skipping rows without a product or issuer. Each mismatching row adds
			// its own copy of the message, so two bad rows give two identical errors.
			final DynamicObjectCollection schemeCards = finApply.getDynamicObjectCollection("s_entry");
			for (DynamicObject schemeRow : schemeCards) {
				final DynamicObjectCollection subSchemeCols = schemeRow.getDynamicObjectCollection("c_entry");
				for (DynamicObject subRow : subSchemeCols) {
					DynamicObject subProduct = subRow.getDynamicObject("c_product");
					if (EmptyUtil.isEmpty(subProduct)) {
						continue;
					}
					DynamicObject subFinorg = subRow.getDynamicObject("c_finorginfo");
					if (EmptyUtil.isEmpty(subFinorg)) {
						continue;
					}
					DynamicObject subBankCateBill = subFinorg.getDynamicObject("bank_cate");
					if (EmptyUtil.isEmpty(subBankCateBill) || EmptyUtil.isEmpty(subProduct.getDynamicObject("bankcate")) || (subBankCateBill.getLong("id") != subProduct.getDynamicObject("bankcate").getLong("id"))) {
						addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择该发行机构下的理财产品。", "FinSubscribeSubmitValidator_10",
								"tmc-cim-business", new Object[0]));
					}
				}
			}
		}
	}

}
