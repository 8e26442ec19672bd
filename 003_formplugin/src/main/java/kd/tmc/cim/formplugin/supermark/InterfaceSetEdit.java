package kd.tmc.cim.formplugin.supermark;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.cim.bussiness.opservice.ebservice.service.supermarket.PullInterfaceService;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;

/**
 * 银企接口参数设置表单插件
 * <p>
 * A new form takes its bank category (bankcate) from the custom parameter bankCateId that the
 * supermarket list gives it; whenever the category changes, PullInterfaceService is asked for the
 * bank's logins of that category, and they become the items of the interface combo; an answer
 * without logins is shown as a tip.
 */
public class InterfaceSetEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Object bankCateId = this.getView().getFormShowParameter().getCustomParam("bankCateId");
        if (bankCateId != null) {
            this.getModel().setValue("bankcate", bankCateId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!"bankcate".equals(e.getProperty().getName())) {
            return;
        }
        DynamicObject bankCate = (DynamicObject) this.getModel().getValue("bankcate");
        List<ComboItem> items = new ArrayList<>();
        if (bankCate != null) {
            EBGetLoginListResult result = BeServiceHelper.execute(new PullInterfaceService(bankCate));
            if (result.getStatusCode() == EBResultStatusCode.SUCCESS) {
                for (Map.Entry<String, String> login : result.getLoginMap().entrySet()) {
                    items.add(new ComboItem(new LocaleString(login.getValue()), login.getKey()));
                }
            } else {
                this.getView().showTipNotification(result.getErrMsg());
            }
        }
        ComboEdit interfaceCombo = this.getControl("interface");
        interfaceCombo.setComboItems(items);
    }
}
