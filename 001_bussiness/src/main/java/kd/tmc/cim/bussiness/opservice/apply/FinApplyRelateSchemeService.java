package kd.tmc.cim.bussiness.opservice.apply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 理财申请单关联理财方案服务
 * <p>
 * Relates an inquiry purchase application to its selected scheme, as DepositApplyRelateSchemeService
 * does for deposit applications: relatescheme is set, the application takes the selected
 * cim_finscheme's values that it holds (the scheme's name as its product name) and the scheme is
 * submitted; FinApplyUnSubmitService undoes it.
 */
public class FinApplyRelateSchemeService extends AbstractTmcBizOppService {

    /** The fields that a purchase application holds under the scheme's names. */
    private static final String[] SCHEME_FIELDS = {"currency", "product", "productfactory", "investvarieties", "finorginfo",
            "finaccountf7", "settleaccount", "revenueproject", "productno", "finaccount", "redeemway", "bonusway", "revenuetype",
            "risklevel", "basis", "term", "amount", "planamount", "planrevenue", "floatplanrevenue", "buycopies", "iopv",
            "valuedate", "intdate", "expiredate"};

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("inquiry");
        selector.add("relatescheme");
        selector.add("productname");
        selector.add("entry");
        selector.add("e_isselect");
        selector.add("e_schemeid");
        for (String field : SCHEME_FIELDS) {
            selector.add(field);
        }
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> schemes = new ArrayList<>();
        for (DynamicObject finApply : dataEntities) {
            if (!finApply.getBoolean("inquiry")) {
                continue;
            }
            finApply.getDynamicObjectCollection("entry").stream().filter(r -> r.getBoolean("e_isselect")).findFirst()
                    .ifPresent(row -> {
                        DynamicObject scheme = TmcDataServiceHelper.loadSingle(row.getLong("e_schemeid"), "cim_finscheme");
                        finApply.set("relatescheme", true);
                        for (String field : SCHEME_FIELDS) {
                            finApply.set(field, scheme.get(field));
                        }
                        finApply.set("productname", scheme.getString("name"));
                        scheme.set("status", BillStatusEnum.SUBMIT.getValue());
                        schemes.add(scheme);
                    });
        }
        SaveServiceHelper.save(schemes.toArray(new DynamicObject[0]));
    }
}
