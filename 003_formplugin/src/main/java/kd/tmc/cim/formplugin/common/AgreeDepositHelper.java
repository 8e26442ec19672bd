/*
 * Shared field logic of the agreement deposit forms (the agreement registration and the deposit
 * application in its agreement type): the bank account and interest object pickers, the currency
 * taken from the chosen bank account, the bank fields cleared when the organisation changes, and
 * the retained amount and spread read from an interest object's rate tiers.
 */
package kd.tmc.cim.formplugin.common;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 协定存款帮助类
 */
public class AgreeDepositHelper {

    private AgreeDepositHelper() {
    }

    /**
     * 银行账户F7：只列出组织可用、状态正常的银行账户
     *
     * @param evt F7事件
     * @param org 申请组织
     */
    public static void setBankAcctF7Filter(BeforeF7SelectEvent evt, DynamicObject org) {
        QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
        qFilter.and(new QFilter("acctstatus", QCP.equals, BankAcctStatusEnum.NORMAL.getValue()));
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * 计息对象F7：只列出已启用且指定了银行账户的计息对象
     *
     * @param evt F7事件
     */
    public static void setIntObjF7Filter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
        qFilters.add(QFilter.isNotNull("intobject"));
    }

    /**
     * 按银行账户带出币种：账户只有一个币种时带出该币种；当前币种不属于账户时清空
     *
     * @param model 数据模型
     */
    public static void setCurrencyByBankAcct(IDataModel model) {
        DynamicObject bankAcct = (DynamicObject) model.getValue("bankacct");
        if (EmptyUtil.isEmpty(bankAcct)) {
            return;
        }
        DynamicObject account = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,currency",
                new QFilter("id", QCP.equals, bankAcct.getPkValue()).toArray());
        if (EmptyUtil.isEmpty(account)) {
            return;
        }
        DynamicObjectCollection currencys = account.getDynamicObjectCollection("currency");
        if (currencys.size() == 1) {
            model.setValue("currency", currencys.get(0).getDynamicObject("fbasedataid").getPkValue());
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (EmptyUtil.isEmpty(currency)) {
            return;
        }
        // With several currencies on the account, the chosen one is kept only if the account
        // holds it.
        boolean held = currencys.stream().map(r -> r.getDynamicObject("fbasedataid"))
                .anyMatch(r -> r != null && Objects.equals(r.getPkValue(), currency.getPkValue()));
        if (!held) {
            model.setValue("currency", null);
        }
    }

    /**
     * 组织变化后清空银行信息：银行账户属于原组织，一并清空；若已选银行账户，其开户行（金融机构）也清空
     *
     * @param e     组织字段的值变化事件
     * @param model 数据模型
     */
    public static void setBankColumnNull(PropertyChangedArgs e, IDataModel model) {
        DynamicObject oldOrg = (DynamicObject) e.getChangeSet()[0].getOldValue();
        DynamicObject newOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
        Object oldId = oldOrg == null ? null : oldOrg.getPkValue();
        Object newId = newOrg == null ? null : newOrg.getPkValue();
        if (Objects.equals(oldId, newId)) {
            return;
        }
        if (EmptyUtil.isNoEmpty(model.getValue("bankacct"))) {
            model.setValue("bankacct", null);
            model.setValue("finorginfo", null);
        }
    }

    /**
     * 取计息对象的最低留存金额及点差：取计息档次中起点金额最低的一档
     *
     * @param intObj 计息对象
     * @return 左：金额；右：点差（BP）
     */
    public static Pair<BigDecimal, BigDecimal> getAmtAndBpPoint(DynamicObject intObj) {
        DynamicObjectCollection tiers = intObj.getDynamicObjectCollection("entry");
        DynamicObject lowest = null;
        for (DynamicObject tier : tiers) {
            BigDecimal amount = tier.getBigDecimal("e_amount");
            if (amount == null) {
                continue;
            }
            if (lowest == null || amount.compareTo(lowest.getBigDecimal("e_amount")) < 0) {
                lowest = tier;
            }
        }
        if (lowest == null) {
            return Pair.of(BigDecimal.ZERO, BigDecimal.ZERO);
        }
        BigDecimal bpPoint = lowest.getBigDecimal("e_bppoint");
        return Pair.of(lowest.getBigDecimal("e_amount"), bpPoint == null ? BigDecimal.ZERO : bpPoint);
    }
}
