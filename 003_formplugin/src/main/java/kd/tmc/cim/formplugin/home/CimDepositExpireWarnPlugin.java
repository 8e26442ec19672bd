/*
 * Sets up the expiry warning for "cim_deposit": eight columns ending in id, the expiredate field,
 * and an extra condition that keeps only audited bills in one of four business statuses.
 */
package kd.tmc.cim.formplugin.home;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description: 定期存款单，预警定期存款单插件
 */
public class CimDepositExpireWarnPlugin extends AbstractExpireWarnPlugin {


    /**
     * Field order here sets the grid column order, and id is needed for the row hyperlink.
     */
    private static final String SELECT_FIELD = "org,billno,finorginfo,amount,intdate,expiredate,currency,id";
    public static final String ENTITY_NAME = "cim_deposit";


    @Override
    public String getExpireDateFieldName() {
        return "expiredate";
    }

    @Override
    public String getSelectedField() {
        return SELECT_FIELD;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    @Override
    public QFilter getCustomFilter() {

        // This condition is combined with the expiry-date window. Only bizstatus values in the
        // listed set pass.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("bizstatus", "in", Arrays.asList(FinServiceStatusEnum.subscribe_ing.getValue(),
                                FinServiceStatusEnum.subscribe_done.getValue(),
                                FinServiceStatusEnum.subscribe_part.getValue(),
                                FinServiceStatusEnum.pledge_ing.getValue()))
                );
        return filter;
    }


}
