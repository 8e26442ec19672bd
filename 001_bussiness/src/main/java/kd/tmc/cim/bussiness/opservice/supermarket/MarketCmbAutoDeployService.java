/*
 * Syncs supermarket products for the bank category BANKCATEID_CMB in two passes. process first
 * runs the inherited paged summary pull. Then pullCmbProductDetail reads the numbers of
 * online-channel supermarket plans in that category and sends one EB query per number.
 */
package kd.tmc.cim.bussiness.opservice.supermarket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.bussiness.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.cim.common.property.SuperMarketProp;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MarketCmbAutoDeployService   extends AbstractMarketAutoDeployService {
    private static final Log LOG = LogFactory.getLog(MarketCmbAutoDeployService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //调用父类的方法-非差异处理
        super.pullProductSummary();
        //同步招行理财产品明细
        pullCmbProductDetail();
    }

    /**
     * 招行产品信息同步
     */
    private void pullCmbProductDetail(){
        //拉取线上渠道的招行超市方案
        QFilter qFilter = new QFilter("datasource", QCP.equals, TradeChannelEnum.ONLINE.getValue());
        // Both conditions must hold: datasource equals the online channel value and bankcate
        // equals the CMB category id.
        qFilter.and(new QFilter("bankcate", QCP.equals, SuperMarketHelper.BANKCATEID_CMB));
        try (DataSet marketDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cim_supermarket", "number", qFilter.toArray(), "")) {

            // With no matching plans, the method returns before any detail request is sent.
            if (EmptyUtil.isEmpty(marketDs)){
                return;
            }
            //同步所有超市产品的明细信息
            Map<String, Object> paraMap = new HashMap<>(8);
            paraMap.put("bankcate",SuperMarketHelper.BANKCATEID_CMB);
            //获取自定义分页查询条数
            Integer pageSize=SuperMarketHelper.getPageSizeFromDB();
            paraMap.put("pageSize", EmptyUtil.isEmpty(pageSize)? SuperMarketProp.CONST_PAGESIZE:pageSize);
            paraMap.put("pageNum", 1);
            Iterator<Row> it =marketDs.iterator();
            LOG.info("招行理财产品详情信息同步开始。");
            while(it.hasNext()) {
                Row row = it.next();

                // The map is shared, so each row overwrites productno while bankcate, pageSize and
                // pageNum 1 stay the same. Two plans mean two calls, one per number.
                paraMap.put("productno", row.getString("number"));
                // The returned result is not examined, so the loop moves to the next row whatever
                // the status.
                new EBServiceFacadeImpl().queryBankInfos("cim_supermarket", paraMap);
            }
            LOG.info("招行理财产品详情信息同步完成。");
        }
    }



    /**
     * 获取超市银行分类id
     *
     * @return ID 银行分类管理id
     */
    @Override
    protected Long getBankCateId() {
        return SuperMarketHelper.BANKCATEID_CMB;
    }
}
