/*
 * Pulls supermarket product summaries for one bank category, page by page, through the EB service.
 * Subclasses supply the category id. process ignores the entities passed to it and runs
 * pullProductSummary. That method builds one parameter map holding bankcate and pageSize and
 * reuses it for every request, changing only pageNum.
 */
package kd.tmc.cim.bussiness.opservice.supermarket;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.bussiness.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.cim.common.property.SuperMarketProp;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.PageQueryEBResult;

public abstract class AbstractMarketAutoDeployService extends AbstractTmcBizOppService {

    private static final Log LOG = LogFactory.getLog(AbstractMarketAutoDeployService.class);


    public void process(DynamicObject[] dataEntities) throws KDException {
        pullProductSummary();
    }

    /**
     * 理财产品概要信息同步
     */
    protected void pullProductSummary(){
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("bankcate",getBankCateId());
        //获取自定义分页查询条数
        Integer pageSize=SuperMarketHelper.getPageSizeFromDB();
        // A null or empty configured size falls back to SuperMarketProp.CONST_PAGESIZE. The log
        // line below prints the configured value, not the fallback.
        paraMap.put("pageSize", EmptyUtil.isEmpty(pageSize)?SuperMarketProp.CONST_PAGESIZE:pageSize);
        LOG.info("分页查询每页数量为:{}",pageSize);
        int pageNum = 1;
        LOG.info("理财产品概要信息同步开始。");
        for (;;) {
            // Starts as true so that a null result or any non-success status ends the loop rather
            // than requesting the same page again.
            boolean isLastPage = true;
            paraMap.put("pageNum", pageNum);
            PageQueryEBResult ebResult = new EBServiceFacadeImpl().queryBankInfos("cim_supermarket", paraMap);
            if (ebResult != null && ebResult.getStatusCode() == EBResultStatusCode.SUCCESS) {
                // Only a successful response can keep the loop running, by reporting that more
                // pages follow. For example, lastPage false on page 1 leads to a request for page
                // 2.
                isLastPage = ebResult.getLastPage();
            }
            if (isLastPage) {
                LOG.info("理财产品概要信息同步完成。");
                break;
            }
            pageNum++;
        }
    }

    /**
     * 获取超市银行分类id
     * @return ID 银行分类管理id
     */
    protected abstract Long getBankCateId();

}
