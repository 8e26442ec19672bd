/*
 * Checks the deposit scheme cards on inquiry-type deposit applications before save. validate walks
 * each card in s_entry and takes its first c_entry row as the scheme. It asks validateMustInput
 * for missing required fields, and for complete schemes records the linked scheme number and runs
 * the rate range check. Missing-field texts from all cards are reported once per bill.
 * validateDepositApply then queries the stored schemes to flag any already linked to a different
 * application. Some required fields from getMustInputProps apply only for certain channel, product
 * or interest types.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.cim.common.enums.InterestTypeEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 存款申请保存
 */
public class DepositApplySchemeSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject depositApply = (DynamicObject) extendedDataEntity.getDataEntity();
            // 询价申请逻辑
            if (depositApply.getBoolean("inquiry")) {
                // Bills without card rows skip every check, including the duplicate-link query.
                DynamicObjectCollection cardEntryList = depositApply.getDynamicObjectCollection("s_entry");
                if (!EmptyUtil.isEmpty(cardEntryList)) {
                    // Numbers are added only for schemes that passed the required-field check, so
                    // an incomplete card is never checked for duplicate links.
                    List<String> schemeIds = new ArrayList<>();
                    StringJoiner errorInfoList = new StringJoiner("\n");
                    for (DynamicObject cardEntry : cardEntryList) {
                        // Only the first c_entry row of each card is read as its scheme, so each
                        // card is expected to hold at least one row.
                        DynamicObject scheme = cardEntry.getDynamicObjectCollection("c_entry").get(0);
                        Pair<Boolean, String> validateResult = this.validateMustInput(scheme);
                        // The titles come from getMustInputProps already wrapped in quotes and
                        // joined by the enumeration comma, so a card missing two fields yields one
                        // line naming both.
                        if (!validateResult.getKey()) {
                            // 存款方案中存在未填写的字段，提示字段业务标题
                            errorInfoList.add(String.format(ResManager.loadKDString("请按要求填写%1$s。", "DepositApplySchemeSaveValidator_0", "tmc-cim-business"), validateResult.getRight()));
                        } else {
                            DynamicObject depositScheme = scheme.getDynamicObject("c_depositscheme");
                            if (EmptyUtil.isNoEmpty(depositScheme)) {
                                schemeIds.add(depositScheme.getString("number"));
                            }
                            // The range rate check runs only after all required fields are
                            // present, and adds one error per message returned by DepositHelper.
                            this.validateRangeRate(extendedDataEntity, scheme);
                        }
                    }
                    // The missing-field lines of all cards are joined by newlines and reported as
                    // a single message for the bill.
                    if (errorInfoList.length() > 0) {
                        this.addMessage(extendedDataEntity, errorInfoList.toString());
                    }
                    // Runs even when some cards had missing fields; those cards simply added no
                    // numbers to schemeIds.
                    Map<String, String> depositApplyErrorMap = this.validateDepositApply(schemeIds, depositApply.getString("billno"));
                    if (depositApplyErrorMap.size() > 0) {
                        for (Map.Entry<String, String> entry : depositApplyErrorMap.entrySet()) {
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("存款方案%1$s已被其他存款申请单%2$s选择。", "DepositApplySchemeSaveValidator_13", "tmc-cim-business"), entry.getKey(), entry.getValue()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 验证存款方案是否已被其他存款申请单选择。如是，则需要提示错误信息
     * @param schemeIds 存款方案编号列表
     * @param selfDepositApplyNo 当前存款申请单的编号
     * @return 验证结果。key：存款方案编号；value：已关联的存款申请单编号
     */
    private Map<String, String> validateDepositApply(List<String> schemeIds, String selfDepositApplyNo) {
        // An empty list returns an empty map, so no query is sent when no complete scheme carries
        // a number.
        Map<String, String> depositApplyErrorMap = new HashMap<>();
        if (CollectionUtils.isEmpty(schemeIds)) {
            return depositApplyErrorMap;
        }
        QFilter qFilter = new QFilter("number", "in", schemeIds);
        // Reads each matching cim_depositscheme together with the number of the application it is
        // linked to through depositapply.
        DynamicObjectCollection depositSchemeFromDBList = QueryServiceHelper.query("cim_depositscheme", "number,depositapply.number", qFilter.toArray());
        for (DynamicObject depositSchemeFromDB : depositSchemeFromDBList) {
            Object depositApplyNo = depositSchemeFromDB.get("depositapply.number");
            // A scheme linked to no application, or to the bill being saved (compared by billno),
            // is allowed; only a link to another bill number is recorded. Example: scheme S1
            // linked to A2 while saving A1 puts S1 -> A2 in the map.
            if (!EmptyUtil.isEmpty(depositApplyNo) && !depositApplyNo.toString().equals(selfDepositApplyNo)) {
                depositApplyErrorMap.put(depositSchemeFromDB.getString("number"), depositApplyNo.toString());
            }
        }
        return depositApplyErrorMap;
    }

    /**
     * 检查存款方案的必录字段是否已填写
     * @param scheme 存款方案
     * @return 必录字段是否均已填写(true,false) | 未填写字段业务标题拼接值
     */
    private Pair<Boolean, String> validateMustInput(DynamicObject scheme) {
        // A fresh ordered map is built on each call, and its order decides the order of field
        // titles in the message.
        Map<String, String> mustInputProps = this.getMustInputProps();
        String tradeChannel = scheme.getString("c_tradechannel"); // 交易渠道
        DynamicObject investVarieties = scheme.getDynamicObject("c_investvarieties"); // 存款品种
        // With no deposit variety chosen, the product type is treated as fixed, so the expiry date
        // and auto re-deposit fields then count as required.
        String investType = investVarieties == null ? InvestTypeEnum.fixed.getValue() : investVarieties.getString("investtype");  // 存款产品类型
        String interestType = scheme.getString("c_interesttype"); // 利率类型
        boolean isSuccess = true;
        StringJoiner nullFields = new StringJoiner("、");
        for (Map.Entry<String, String> propEntry : mustInputProps.entrySet()) {
            String propName = propEntry.getKey();
            Object propValue = scheme.get(propName);
            // Filled fields are skipped; each empty field is then judged by the conditional rules
            // below, and any field not named there is always required.
            if (EmptyUtil.isNoEmpty(propValue)) {
                continue;
            }
            // The term is required only when the trade channel equals the online value; for other
            // channels an empty term is accepted.
            if ("c_deadline".equals(propName)) {
                // 期限。交易渠道为“线上”时，必录
                if (StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel)) {
                    nullFields.add(propEntry.getValue());
                    isSuccess = false;
                }
            } else if ("c_prenoticeday".equals(propName)) {
                // 提前通知天数。存款品种为“通知”，必填
                if (InvestTypeEnum.isNotice(investType)) {
                    nullFields.add(propEntry.getValue());
                    isSuccess = false;
                }
            } else if (Arrays.asList("c_expiredate", "c_expireredeposit").contains(propName)) {
                // 存款到期日、到期是否自动续存。存款品种为定期时，必录
                if (InvestTypeEnum.isFixed(investType)) {
                    // This also applies to the fixed default chosen above when no variety is set.
                    nullFields.add(propEntry.getValue());
                    isSuccess = false;
                }
            } else if ("c_referencerate".equals(propName)) {
                // 参考利率。利率类型为“浮动”时，必录
                if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), interestType)) {
                    nullFields.add(propEntry.getValue());
                    isSuccess = false;
                }
            } else {
                nullFields.add(propEntry.getValue());
                isSuccess = false;
            }
        }
        // Example: a fixed-type scheme missing amount and expiry date returns false with both
        // titles joined in map order.
        return Pair.of(isSuccess, nullFields.toString());
    }

    /**
     * 获取业务必录字段的元数据标识值集合
     * @return key：元数据字段编号；value：业务标题
     */
    private Map<String, String> getMustInputProps() {
        // The insertion order of this map fixes the order of titles in the error text; its keys
        // must match the property names tested in validateMustInput.
        Map<String, String> propMap = new LinkedHashMap<>(32);
        propMap.put("c_tradechannel", ResManager.loadKDString("“交易渠道”", "DepositApplySchemeSaveValidator_1", "tmc-cim-business"));
        propMap.put("c_org", ResManager.loadKDString("“存款组织”", "DepositApplySchemeSaveValidator_2", "tmc-cim-business"));
        propMap.put("c_finorginfo", ResManager.loadKDString("“存款机构”", "DepositApplySchemeSaveValidator_3", "tmc-cim-business"));
        propMap.put("c_investvarieties", ResManager.loadKDString("“存款品种”", "DepositApplySchemeSaveValidator_4", "tmc-cim-business"));
        propMap.put("c_prenoticeday", ResManager.loadKDString("“提前通知天数”", "DepositApplySchemeSaveValidator_5", "tmc-cim-business"));
        propMap.put("c_currency", ResManager.loadKDString("“存款币种”", "DepositApplySchemeSaveValidator_6", "tmc-cim-business"));
        propMap.put("c_amount", ResManager.loadKDString("“存款金额”", "DepositApplySchemeSaveValidator_7", "tmc-cim-business"));
        propMap.put("c_intdate", ResManager.loadKDString("“存款起息日”", "DepositApplySchemeSaveValidator_8", "tmc-cim-business"));
        propMap.put("c_deadline", ResManager.loadKDString("“期限”", "DepositApplySchemeSaveValidator_9", "tmc-cim-business"));
        propMap.put("c_expiredate", ResManager.loadKDString("“存款到期日”", "DepositApplySchemeSaveValidator_10", "tmc-cim-business"));
        propMap.put("c_interesttype", ResManager.loadKDString("“利率类型”", "DepositApplySchemeSaveValidator_11", "tmc-cim-business"));
        propMap.put("c_referencerate", ResManager.loadKDString("“参考利率”", "DepositApplySchemeSaveValidator_12", "tmc-cim-business"));
        return propMap;
    }

    /**
     * Called with the scheme row. It passes the row with true to DepositHelper.validateRangeRate
     * and adds each returned message as a separate error on the bill.
     */
    private void validateRangeRate(ExtendedDataEntity extendData, DynamicObject depositApply) {
        List<String> msgList = DepositHelper.validateRangeRate(depositApply,true);
        if (EmptyUtil.isNoEmpty(msgList)){
            for (String msg : msgList) {
                this.addErrorMessage(extendData, msg);
            }
        }
    }
}
