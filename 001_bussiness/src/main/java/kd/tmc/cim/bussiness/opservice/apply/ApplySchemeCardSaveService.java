package kd.tmc.cim.bussiness.opservice.apply;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.property.FinApplyProp;
import kd.tmc.cim.common.property.FinSchemeProp;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 申请单方案卡片保存服务
 * <p>
 * Saves the scheme cards of a deposit application (cim_deposit_apply, schemes cim_depositscheme)
 * or a purchase application (cim_finapply, schemes cim_finscheme) with the bill, on its save and
 * submit: the first row of each card's c_entry is the scheme with id c_schemeid, stored (new or
 * updated, through the scheme's save operation, which numbers a new one) with each c_ field that
 * the scheme entity has under its name without the prefix, status A when new and the application
 * as its owner; the bill's entry then holds one row per card's scheme (e_schemeid), the rows of
 * schemes no longer on a card dropped, a new row selected as its card is (selecttag); a deposit
 * application's card refers to its scheme (c_depositscheme, s_number). A bill
 * without cards keeps its entry as it is. It runs for every save, not only the form's card save
 * (param_save_bycard), which the deposit application's form never sets.
 */
public class ApplySchemeCardSaveService extends AbstractTmcBizOppService {

    /**
     * Declares the card entry with its scheme rows and the scheme entry as needed fields.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add(FinApplyProp.HEAD_S_ENTRY);
        selector.add(FinApplyProp.ENTRY_SELECTTAG);
        selector.add(FinApplyProp.HEAD_C_ENTRY);
        selector.add(FinApplyProp.ENTRY_C_SCHEMEID);
        selector.add(FinApplyProp.HEAD_ENTRY);
        selector.add(FinApplyProp.ENTRY_SCHEMEID);
        selector.add(FinApplyProp.ENTRY_ISSELECT);
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject apply : dataEntities) {
            boolean finApply = "cim_finapply".equals(apply.getDataEntityType().getName());
            String schemeEntity = finApply ? "cim_finscheme" : "cim_depositscheme";
            String owner = finApply ? FinSchemeProp.HEAD_FINAPPLY : "depositapply";
            saveCards(apply, schemeEntity, owner);
        }
    }

    /**
     * Stores the scheme of each card of the application and lets the scheme entry follow the cards.
     */
    private void saveCards(DynamicObject apply, String schemeEntity, String owner) {
        DynamicObjectCollection cards = apply.getDynamicObjectCollection(FinApplyProp.HEAD_S_ENTRY);
        if (cards.isEmpty()) {
            return;
        }
        MainEntityType schemeType = EntityMetadataCache.getDataEntityType(schemeEntity);
        DynamicObjectCollection rows = apply.getDynamicObjectCollection(FinApplyProp.HEAD_ENTRY);
        Set<Long> onCards = new HashSet<>();
        for (DynamicObject card : cards) {
            DynamicObjectCollection quotes = card.getDynamicObjectCollection(FinApplyProp.HEAD_C_ENTRY);
            long schemeId = quotes.isEmpty() ? 0L : quotes.get(0).getLong(FinApplyProp.ENTRY_C_SCHEMEID);
            if (schemeId == 0L) {
                continue;
            }
            DynamicObject scheme;
            if (TmcDataServiceHelper.exists(schemeId, schemeEntity)) {
                scheme = TmcDataServiceHelper.loadSingle(schemeId, schemeType);
            } else {
                scheme = TmcDataServiceHelper.newDynamicObject(schemeEntity);
                scheme.set("id", schemeId);
                scheme.set(FinSchemeProp.HEAD_STATUS, BillStatusEnum.SAVE.getValue());
            }
            for (IDataEntityProperty prop : quotes.get(0).getDynamicObjectType().getProperties()) {
                String field = prop.getName().startsWith("c_") ? prop.getName().substring(2) : null;
                if (field != null && schemeType.getProperties().containsKey(field)) {
                    scheme.set(field, quotes.get(0).get(prop.getName()));
                }
            }
            scheme.set(owner, apply);
            // saved by its save operation, so a new scheme gets its number by the code rule
            TmcOperateServiceHelper.execOperate("save", schemeEntity, new DynamicObject[]{scheme}, OperateOption.create());
            if ("cim_depositscheme".equals(schemeEntity)) {
                // the card refers to its scheme, as DepositApplyEdit.createSchemeCard builds it
                quotes.get(0).set("c_depositscheme", scheme);
                card.set("s_number", scheme.getString("number"));
            }
            if (onCards.add(schemeId) && rows.stream().noneMatch(row -> row.getLong(FinApplyProp.ENTRY_SCHEMEID) == schemeId)) {
                DynamicObject row = rows.addNew();
                row.set(FinApplyProp.ENTRY_SCHEMEID, schemeId);
                row.set(FinApplyProp.ENTRY_ISSELECT, card.getBoolean(FinApplyProp.ENTRY_SELECTTAG));
            }
        }
        rows.removeIf(row -> !onCards.contains(row.getLong(FinApplyProp.ENTRY_SCHEMEID)));
    }
}
