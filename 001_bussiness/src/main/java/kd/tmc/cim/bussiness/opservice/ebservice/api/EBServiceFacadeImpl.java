package kd.tmc.cim.bussiness.opservice.ebservice.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cim.bussiness.opservice.ebservice.service.deposit.CurrentAndFixedService;
import kd.tmc.cim.bussiness.opservice.ebservice.service.finsubscribe.FinSubscribeOnlineService;
import kd.tmc.cim.bussiness.opservice.ebservice.service.supermarket.SuperMarketPullPrdService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.PageQueryEBResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;

/**
 * 银企服务入口
 * <p>
 * Builds the bank-interface service for each bill or query and runs it through the framework's
 * bank call. Each bill is sent on its own, so one bill's failure does not stop the others; the
 * outcome of every bill comes back in its result.
 */
public class EBServiceFacadeImpl {

    /**
     * 存款互转（活期转定期、定期转活期、活期转通知、通知存款支取、通知存款预约支取）
     */
    private static final String BIZTYPE_DEPOSIT = "deposit";

    /**
     * 理财申购、赎回
     */
    private static final String BIZTYPE_FINSUBSCRIBE = "finsubscribe";

    /**
     * 提交单据至银企
     *
     * @param bizType    业务类型：deposit 存款互转，finsubscribe 理财申购赎回
     * @param entityName 单据实体
     * @param billIds    单据ID
     * @return 每张单据的提交结果，顺序与单据ID一致
     */
    public List<SyncStatusResult> commit(String bizType, String entityName, List<Long> billIds) {
        List<SyncStatusResult> results = new ArrayList<>(8);
        if (EmptyUtil.isEmpty(billIds)) {
            return results;
        }
        // The bills are loaded fresh, so each service sees the status written before the commit.
        DynamicObject[] bills = TmcDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
        Map<Object, DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            billMap.put(bill.getPkValue(), bill);
        }
        for (Long billId : billIds) {
            results.add(BeServiceHelper.execute(getCommitService(bizType, billMap.get(billId))));
        }
        return results;
    }

    /**
     * 在线查询银行信息（理财超市拉取一页产品）
     *
     * @param entityName 实体，目前为理财超市 cim_supermarket
     * @param paraMap    查询参数：bankcate 银行类别，productno 产品代码，pageSize 每页条数，pageNum 页码
     * @return 本页查询结果，lastPage 表示是否已是最后一页
     */
    public PageQueryEBResult queryBankInfos(String entityName, Map paraMap) {
        return BeServiceHelper.execute(new SuperMarketPullPrdService(paraMap));
    }

    private IEBService<SyncStatusResult> getCommitService(String bizType, DynamicObject bill) {
        switch (bizType) {
            case BIZTYPE_DEPOSIT:
                return new CurrentAndFixedService(bill);
            case BIZTYPE_FINSUBSCRIBE:
                return new FinSubscribeOnlineService(bill);
            default:
                throw new KDBizException(ResManager.loadKDString("不支持提交银企的业务类型：%s。", "EBServiceFacadeImpl_2",
                        "tmc-cim-business", bizType));
        }
    }
}
