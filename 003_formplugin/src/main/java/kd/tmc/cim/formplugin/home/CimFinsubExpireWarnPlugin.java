/*
 * Sets up the expiry warning for "cim_finsubscribe", showing valuedate in place of an interest
 * date and keeping audited bills not in two excluded service statuses.
 */
package kd.tmc.cim.formplugin.home;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description: 银行理财申购单，预警插件
 */
public class CimFinsubExpireWarnPlugin extends AbstractExpireWarnPlugin {


    private static final String SELECT_FIELD = "org,billno,finorginfo,amount,valuedate,expiredate,currency,id";

    public static final String ENTITY_NAME = "cim_finsubscribe";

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

        // This uses "not in", so any finservicestatus other than the two listed passes, including
        // statuses added later.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("finservicestatus", "not in", Arrays.asList(FinServiceStatusEnum.subscribe_end.getValue(),
                        FinServiceStatusEnum.subscribe_fail.getValue()))
                );
        return filter;
    }


}
