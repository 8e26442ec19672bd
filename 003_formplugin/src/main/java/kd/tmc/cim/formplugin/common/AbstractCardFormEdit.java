/*
 * Base of the scheme card edits of the application bills. Each row of the card entry "s_entry"
 * shows one scheme, and its child row 0 of "c_entry" holds the scheme's own fields. Ticking a
 * card's "selecttag" chooses that scheme: the tag is copied to the "entry" row with the same
 * scheme id (e_schemeid = c_schemeid), which is what the relate-scheme operation reads, and the
 * keys of all ticked cards are shown. A card without a scheme cannot be ticked, and a ticked card
 * whose scheme field is cleared is unticked. Subclasses name the card field that holds the scheme
 * and the key a card is shown by.
 */
package kd.tmc.cim.formplugin.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 方案卡片编辑界面基类
 */
public abstract class AbstractCardFormEdit extends AbstractBillPlugIn {

    private static final String CARD_ENTRY = "s_entry";

    private static final String SCHEME_ENTRY = "c_entry";

    private static final String SELECT_TAG = "selecttag";

    /**
     * 卡片上存放方案的字段
     */
    public abstract String getSchemeField();

    /**
     * 卡片分录第 rowIndex 行所选方案的标识；没有方案时为空
     */
    public abstract String getSelectCard(int rowIndex);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (SELECT_TAG.equals(propName)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            selectTagChgEvt(rowIndex, Boolean.TRUE.equals(newValue));
        } else if (propName.equals(getSchemeField())) {
            schemeChgEvt();
        }
    }

    /**
     * 勾选/取消勾选卡片：无方案的卡片不能勾选
     */
    private void selectTagChgEvt(int rowIndex, boolean selected) {
        if (rowIndex < 0) {
            return;
        }
        if (selected && EmptyUtil.isEmpty(getSelectCard(rowIndex))) {
            // The tick is taken back without a new change event.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), SELECT_TAG, Boolean.FALSE, rowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择方案，再勾选卡片。",
                    "AbstractCardFormEdit_0", "tmc-cim-formplugin", new Object[0]));
            return;
        }
        syncSelectToEntry(rowIndex, selected);
        showSelectedCards();
    }

    /**
     * 当前卡片的方案变化：已勾选的卡片失去方案时取消勾选，否则刷新已勾选方案的提示
     */
    private void schemeChgEvt() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(CARD_ENTRY);
        if (rowIndex < 0) {
            return;
        }
        DynamicObject card = this.getModel().getEntryRowEntity(CARD_ENTRY, rowIndex);
        if (EmptyUtil.isEmpty(card) || !card.getBoolean(SELECT_TAG)) {
            return;
        }
        if (EmptyUtil.isEmpty(getSelectCard(rowIndex))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), SELECT_TAG, Boolean.FALSE, rowIndex);
            syncSelectToEntry(rowIndex, false);
        }
        showSelectedCards();
    }

    /**
     * 将卡片的勾选状态同步到方案分录中同一方案的行
     */
    private void syncSelectToEntry(int rowIndex, boolean selected) {
        DynamicObject scheme = this.getModel().getEntryRowEntity(SCHEME_ENTRY, 0, rowIndex);
        if (EmptyUtil.isEmpty(scheme)) {
            return;
        }
        long schemeId = scheme.getLong("c_schemeid");
        if (schemeId == 0L) {
            return;
        }
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < entryRows.size(); i++) {
            if (schemeId == entryRows.get(i).getLong("e_schemeid")) {
                this.getModel().setValue("e_isselect", selected, i);
            }
        }
    }

    /**
     * 提示当前已勾选的方案
     */
    private void showSelectedCards() {
        List<String> selectCards = getSelectCards();
        if (selectCards.isEmpty()) {
            return;
        }
        this.getView().showTipNotification(CimFormResourceEnum.FinApplyCardEdit_0.loadKDString(String.join(", ", selectCards)));
    }

    /**
     * 已勾选卡片的方案标识，按卡片顺序
     */
    private List<String> getSelectCards() {
        DynamicObjectCollection cards = this.getModel().getEntryEntity(CARD_ENTRY);
        List<String> selectCards = new ArrayList<>(cards.size());
        for (int i = 0; i < cards.size(); i++) {
            if (!cards.get(i).getBoolean(SELECT_TAG)) {
                continue;
            }
            String selectCard = getSelectCard(i);
            if (EmptyUtil.isNoEmpty(selectCard)) {
                selectCards.add(selectCard);
            }
        }
        return selectCards;
    }
}
