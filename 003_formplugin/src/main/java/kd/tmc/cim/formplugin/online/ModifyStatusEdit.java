/*
 * Prepares the status-change form from the bill picked on an online-processing list. The
 * selectedId and entityName custom parameters decide which bill to load and, for two entities,
 * which captions to relabel. afterCreateNewData then copies the bill's number, organisations,
 * currency, amount and submit time into the model. It also copies the bill's id and entity type
 * name, so the form keeps the selected bill's identity.
 */
package kd.tmc.cim.formplugin.online;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 修改理财状态的页面插件类
 */
public class ModifyStatusEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the btnok click is registered, and this class defines no click handler of its own.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs after the form's new data exists, so the values set below overwrite its defaults.
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object selectedId = customParams.get("selectedId");
        String entityName = (String)customParams.get("entityName");
        //定期转活期、通知存款预约解活单据需要修改字段显示名称
        if (StringUtils.equals(entityName, "cim_release")) {
            TextEdit billnoField = (TextEdit)this.getControl("billno");
            billnoField.setCaption(new LocaleString(ResManager.loadKDString("解活单据号", "ModifyStatusEdit_0", "tmc-cim-formplugin", new Object[0])));
            AmountEdit amountField = (AmountEdit)this.getControl("amount");
            amountField.setCaption(new LocaleString(ResManager.loadKDString("解活金额", "ModifyStatusEdit_1", "tmc-cim-formplugin", new Object[0])));
        } else if (StringUtils.equals(entityName, "cim_deposit_apply")) {
            TextEdit billnoField = (TextEdit)this.getControl("billno");
            billnoField.setCaption(new LocaleString(ResManager.loadKDString("解活申请单号", "ModifyStatusEdit_3", "tmc-cim-formplugin", new Object[0])));
            AmountEdit amountField = (AmountEdit)this.getControl("amount");
            amountField.setCaption(new LocaleString(ResManager.loadKDString("解活金额", "ModifyStatusEdit_1", "tmc-cim-formplugin", new Object[0])));
        }
        // Only the listed fields are loaded. A bill with no currency would make the getPkValue
        // call below throw NullPointerException.
        DynamicObject selectObj = TmcDataServiceHelper.loadSingle(entityName, "billno,org,finorginfo,currency,amount,submittime,bebankstatus", new QFilter("id", "=", selectedId).toArray());
        //将选中单据的数据带入当前页面
        IDataModel model = this.getModel();
        this.getModel().setValue("billno", selectObj.getString("billno"));
        model.setValue("org",selectObj.getDynamicObject("org"));
        model.setValue("finorginfo", selectObj.getDynamicObject("finorginfo"));
        // Currency is set by primary key, while org and finorginfo are set as whole objects.
        model.setValue("currency", selectObj.getDynamicObject("currency").getPkValue());
        model.setValue("amount", selectObj.getBigDecimal("amount"));
        model.setValue("submittime", selectObj.getDate("submittime"));
        model.setValue("id", selectedId);
        // name stores the loaded entity type's name, for example cim_release when called from the
        // fixed-to-current list.
        model.setValue("name", selectObj.getDynamicObjectType().getName());
    }

}
