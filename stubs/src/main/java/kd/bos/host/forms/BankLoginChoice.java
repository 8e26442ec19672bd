// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.forms;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.service.ebservice.data.EBGetLoginListResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;

/**
 * A form's choice of a bank login, for which the project ships no plug-in of its own, as forms.json
 * declares it on the form: "bankLogins": {"service": fqcn, "category": field, "field": field,
 * "param": name}. A new form takes its bank category from the custom parameter; whenever the
 * category changes, the bank service (created with the category) is asked for the bank's logins of
 * that category, and they become the items of the login field; an answer without logins is shown
 * as a tip.
 */
public class BankLoginChoice extends AbstractFormPlugin {

    private JSONObject declaration() {
        return FormMetadata.declaration(getView().getFormShowParameter().getFormId()).getJSONObject("bankLogins");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object category = getView().getFormShowParameter().getCustomParam(declaration().getString("param"));
        if (category != null) {
            getModel().setValue(declaration().getString("category"), category);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        JSONObject declaration = declaration();
        if (!declaration.getString("category").equals(e.getProperty().getName())) {
            return;
        }
        DynamicObject category = (DynamicObject) getModel().getValue(declaration.getString("category"));
        List<ComboItem> items = new ArrayList<>();
        if (category != null) {
            EBGetLoginListResult result = BeServiceHelper.execute(newService(declaration.getString("service"), category));
            if (result.getStatusCode() == EBResultStatusCode.SUCCESS) {
                for (Map.Entry<String, String> login : result.getLoginMap().entrySet()) {
                    items.add(new ComboItem(new LocaleString(login.getValue()), login.getKey()));
                }
            } else {
                getView().showTipNotification(result.getErrMsg());
            }
        }
        ComboEdit field = getControl(declaration.getString("field"));
        field.setComboItems(items);
    }

    @SuppressWarnings("unchecked")
    private static IEBService<EBGetLoginListResult> newService(String className, DynamicObject category) {
        try {
            return (IEBService<EBGetLoginListResult>) Class.forName(className).getConstructor(DynamicObject.class)
                    .newInstance(category);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the bank service " + className, e);
        }
    }
}
