/*
 * Checks the schemes of inquiry-type finance applications before saving and reports problems per
 * application. `validate` walks each card row of `s_entry`, takes its first scheme row, and runs
 * three checks: required fields, the product card, and issuer/product bank-category matching.
 * Missing-field texts and product/issuer texts are gathered in two separate newline joiners. They
 * are reported through different calls, `addMessage` and `addErrorMessage`, so the two groups can
 * be handled differently by the base validator.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class FinApplySchemeSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * 询价单据的方案必填项、产品卡片及发行机构校验
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject finApply = extendedDataEntity.getDataEntity();
            // Applications without the `inquiry` flag are skipped entirely, so none of the checks
            // below apply to them.
            if (!finApply.getBoolean("inquiry")) {
                continue;
            }

            DynamicObjectCollection cardEntrys = finApply.getDynamicObjectCollection("s_entry");
            // An inquiry application with no card rows produces no messages at all.
            if (EmptyUtil.isEmpty(cardEntrys)) {
                continue;
            }

            // 必填字段校验
            StringJoiner errorInfos = new StringJoiner("\n");
            // 校验产品卡片及发行机构相关信息
            StringJoiner prdErrInfo = new StringJoiner("\n");
            for(DynamicObject cardEntry : cardEntrys) {
                // Only the first row of each card's `c_entry` collection is validated; any further
                // rows on the same card are not looked at.
                DynamicObject scheme = (DynamicObject) cardEntry.getDynamicObjectCollection("c_entry").get(0);

                // The key is false exactly when at least one required label was collected; the
                // right side is those labels joined by "、".
                Pair<Boolean, String> validateResult = validateMustInput(scheme);
                if (!validateResult.getKey()) {
                    // Builds one line per failing scheme from its product code and the missing
                    // labels, for example "P01：请按要求填写“理财金额”、“风险等级”".
                    errorInfos.add(String.format(ResManager
                            .loadKDString("%1$s：请按要求填写%2$s", "FinApplySchemeSaveValidator_0",
                                    "tmc-cim-business",
                                    new Object[0]),
                            scheme.getString("c_productno"), validateResult.getRight()));
                }

                // 校验产品卡片
                validateProductCard(scheme, prdErrInfo);
                // 校验发行机构与产品银行类别是否匹配
                validateFinorgProduct(scheme, prdErrInfo);
            }

            // Each joiner is reported only if at least one card added text to it, so a clean
            // application gets no message.
            if (errorInfos.length() > 0) {
                addMessage(extendedDataEntity, errorInfos.toString());
            }
            if (prdErrInfo.length() > 0) {
                addErrorMessage(extendedDataEntity, prdErrInfo.toString());
            }
        }
    }

    /**
     * 必填属性校验
     */
    private Pair<Boolean, String> validateMustInput(DynamicObject scheme) {
        // The label map is rebuilt for every scheme, and its insertion order fixes the order in
        // which missing labels appear in the message.
        Map<String, String> mustInputProps = getMustInputProps();

        String redeemWay = scheme.getString("c_redeemway");

        boolean isSuccess = true;
        StringJoiner nullFeilds = new StringJoiner("、");
        for (Map.Entry<String, String> propEntry : mustInputProps.entrySet()) {
            String propName = propEntry.getKey();
            Object propValue = scheme.get(propName);
            // `c_name` is tested through `getString` instead of the raw property object, so
            // emptiness is judged on its string value.
            if (StringUtils.equals("c_name", propName)) {
                // 名称取值
                propValue = scheme.getString(propName);
            }
            // A filled property is never reported, whatever the redeem way is.
            if (EmptyUtil.isNoEmpty(propValue)) {
                continue;
            }

            // Expected revenue rate, interest start date and revenue plan are required only when
            // the redeem way equals the `amount_redeem` value. For example, with any other redeem
            // way an empty `c_intdate` is not listed and `isSuccess` stays true.
            if (Arrays.asList("c_planrevenue", "c_intdate", "c_revenueproject").contains(propName)) {
                if (StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), redeemWay)) {
                    // 按金额赎回
                    nullFeilds.add(propEntry.getValue());
                    isSuccess = false;
                }
            } else {
                nullFeilds.add(propEntry.getValue());
                isSuccess = false;
            }
        }

        return Pair.of(isSuccess, nullFeilds.toString());
    }

    /**
     * Maps each required property key to its quoted, localized label. Fifteen entries are added,
     * well under the initial capacity of 32.
     */
    private Map<String, String> getMustInputProps() {
        Map<String, String> propMap = new LinkedHashMap<>(32);
        propMap.put("c_productno", ResManager
                .loadKDString("“理财产品代码”", "FinApplySchemeSaveValidator_1",
                        "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_name", ResManager
                .loadKDString("“理财产品名称”", "FinApplySchemeSaveValidator_2",
                        "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_investvarieties", ResManager
                .loadKDString("“投资品种”", "FinApplySchemeSaveValidator_3",
                        "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_finorginfo",
                ResManager.loadKDString("“发行机构”", "FinApplySchemeSaveValidator_4", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_finaccount",
                ResManager.loadKDString("“理财账户”", "FinApplySchemeSaveValidator_5", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_valuedate",
                ResManager.loadKDString("“理财开始日”", "FinApplySchemeSaveValidator_6", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_redeemway",
                ResManager.loadKDString("“赎回方式”", "FinApplySchemeSaveValidator_7", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_amount",
                ResManager.loadKDString("“理财金额”", "FinApplySchemeSaveValidator_8", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_planrevenue",
                ResManager.loadKDString("“预计收益率（%）”", "FinApplySchemeSaveValidator_11", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_revenuetype",
                ResManager.loadKDString("“收益类型”", "FinApplySchemeSaveValidator_12", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_basis",
                ResManager.loadKDString("“计息基准”", "FinApplySchemeSaveValidator_13", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_intdate",
                ResManager.loadKDString("“起息日”", "FinApplySchemeSaveValidator_14", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_bonusway",
                ResManager.loadKDString("“分红方式”", "FinApplySchemeSaveValidator_15", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_revenueproject",
                ResManager.loadKDString("“收益方案”", "FinApplySchemeSaveValidator_16", "tmc-cim-business",
                        new Object[0]));
        propMap.put("c_risklevel",
                ResManager.loadKDString("“风险等级”", "FinApplySchemeSaveValidator_17", "tmc-cim-business",
                        new Object[0]));
        return propMap;
    }

    /**
     * Although the parameter is named `finApply`, the caller passes a scheme row.
     * `SuperMarketHelper` is given the "c_" prefix, and each message it returns is appended to the
     * shared product joiner.
     */
    private void validateProductCard(DynamicObject finApply, StringJoiner prdErrInfo) {
        List<String> errMsgs = SuperMarketHelper.getValidateProductCardMsgs(finApply,
                "c_");
        if (EmptyUtil.isNoEmpty(errMsgs)) {
            for (String errMsg : errMsgs) {
                prdErrInfo.add(errMsg);
            }
        }
    }


    /**
     * Checks that the scheme's product belongs to the bank category of the chosen issuer. The
     * check returns with no message when either the product or the issuer is empty; an empty
     * `c_finorginfo` is already reported by the required-field check.
     */
    private void validateFinorgProduct(DynamicObject scheme, StringJoiner prdErrInfo) {
        DynamicObject subProduct = scheme.getDynamicObject("c_product");
        if (EmptyUtil.isEmpty(subProduct)) {
            return;
        }

        DynamicObject subFinorg = scheme.getDynamicObject("c_finorginfo");
        if (EmptyUtil.isEmpty(subFinorg)) {
            return;
        }
        DynamicObject subBankCateBill = subFinorg.getDynamicObject("bank_cate");
        // The issuer's bank category and the product's "bankcate" are compared by id; an issuer
        // without a bank category always fails. A product without a "bankcate" also fails.
        if(EmptyUtil.isEmpty(subBankCateBill) || EmptyUtil.isEmpty(subProduct.getDynamicObject("bankcate")) || (subBankCateBill.getLong("id") != subProduct.getDynamicObject("bankcate").getLong("id"))) {
            // At most one such message is added per scheme, and it goes into the same joiner as
            // the product-card messages.
            prdErrInfo.add(ResManager.loadKDString("请选择该发行机构下的理财产品。", "FinSubscribeSubmitValidator_10", "tmc-cim-business", new Object[0]));
        }
    }

}
