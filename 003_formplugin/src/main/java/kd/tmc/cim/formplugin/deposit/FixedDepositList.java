/*
 * Lists fixed deposits on top of the shared deposit list. It adds a filter that shows initial
 * bills only once they are audited, and a computed allamount column filled from each loaded page
 * of rows. It also changes the caption when the list is opened for fixed and notice deposits
 * together. The fixed investment-type group is what it returns to the base list.
 */
package kd.tmc.cim.formplugin.deposit;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;

public class FixedDepositList extends AbstractDepositList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 初始化单据仅在已审核时展示
        QFilter qFilter = new QFilter("isinit", "=", Boolean.TRUE);
        QFilter initQfilter = qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter unionFilter = initQfilter.or(new QFilter("isinit", "=", Boolean.FALSE));
        e.getQFilters().add(unionFilter);
    }
    // 列表增加合计金额列：planamount + totalamount
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Each page fetched by this provider gets allamount added to its row type and filled row
        // by row before it is returned.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()){
                    return rows;
                }
                DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
                // The column is added only when both source fields are loaded in the current list;
                // otherwise the rows are returned unchanged.
                if (properties.containsKey("planamount") && properties.containsKey("totalamount")){
                    DecimalProp addProp = new DecimalProp();
                    addProp.setName("allamount");
                    addProp.setDisplayName(new LocaleString("allamount"));
                    properties.add(addProp);
                    for (DynamicObject row : rows) {
                        BigDecimal planAmt = row.getBigDecimal("planamount");
                        BigDecimal revenueAmt =row.getBigDecimal("totalamount");
                        // For example, a planamount of 1000 and a totalamount of 1025 give an
                        // allamount of 2025.
                        row.set("allamount",planAmt.add(revenueAmt));

                    }
                    return rows;
                }
                return rows;
            }
        });
    }

    /**
     * 固定类
     * @return 投资品种类型
     */
    @Override
    public String[] chooseInvestType() {
        return InvestTypeEnum.getFixedGroup();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String dataInclude = (String) e.getFormShowParameter().getCustomParam("dataInclude");
        // The caption changes only when the caller passes dataInclude equal to fixedAndNotice.
        if (StringUtils.equals("fixedAndNotice", dataInclude)) {
            e.getFormShowParameter().setCaption(ResManager.loadKDString("存款处理", "FixedDepositList_1", "tmc-cim-formplugin", new Object[0]));
        }
    }
}
