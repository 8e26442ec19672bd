/*
 * Records source-to-target link relations for deposit downstream bills created through the
 * integration platform, and only when the operation variable op_from_isc is "Y". For release bills
 * the source entity comes from a static map, and ifm release bills are also linked to the matching
 * cim entities. For pre-interest bills the source entity is chosen per bill by the invest type of
 * its source deposit, fixed or notice.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 存款下游生单botp
 */
public class DepositCreateBotpService extends AbstractTmcBizOppService {

    /**
     * Maps each release target entity to its source entity; pre-interest targets are not listed
     * because their source depends on the invest type.
     */
    static Map<String, String> entityMap = new HashMap<>(16);
    static {
        // 目标单对应的源单
        entityMap.put("cim_release", "cim_deposit");
        entityMap.put("cim_noticerelease", "cim_noticedeposit");
        entityMap.put("ifm_release", "ifm_deposit");
        entityMap.put("ifm_notice_release", "ifm_notice_deposit");
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] bills) throws KDException {
        // 只处理集成平台造单的botp关系
        if (!"Y".equals(operationVariable.get("op_from_isc"))) {
            return;
        }
        // 寻找目标entity对应的源单entity
        String targetEntityName = bills[0].getDataEntityType().getName();
        String srcEntityName = entityMap.get(targetEntityName);
        // Each pair is (source id, target id); bills without a sourcebillid are left out of both
        // lists.
        List<Pair<Long, Long>> idPairs = new ArrayList<>(bills.length);
        List<Long> sourceIds = new ArrayList<>(bills.length);
        // 收集pair
        for (DynamicObject bill : bills) {
            Long targetId = bill.getLong("id");
            Long srcId = bill.getLong("sourcebillid");
            if (!EmptyUtil.isEmpty(srcId)) {
                sourceIds.add(srcId);
                idPairs.add(Pair.of(srcId, targetId));
            }
        }
        if (targetEntityName.equals("cim_depositpreint") || targetEntityName.equals("ifm_depositpreint")) {
            // 因为 ifm_depositpreint cim_depositpreint 关联源单跟类型有关 所以特殊处理
            DynamicObjectCollection deps = QueryServiceHelper.query("cim_deposit", "id,investvarieties.investtype investtype",
                    new QFilter[]{new QFilter("id", "in", sourceIds)});
            if (EmptyUtil.isEmpty(deps)) {
                // If none of the source ids matches a deposit, no relation is saved.
                return;
            }
            List<Pair<Long, Long>> idPairsFixed = new ArrayList<>(bills.length);
            List<Pair<Long, Long>> idPairsNotice = new ArrayList<>(bills.length);
            Map<Long, String> depIdType = new HashMap<>(16);
            for (DynamicObject dep : deps) {
                String investtype = dep.getString("investtype");
                depIdType.put(dep.getLong("id"), investtype);
            }
            // Goes over the bills again instead of reusing idPairs, because each pair has to be
            // sorted into the fixed or the notice list by its source's invest type.
            for (DynamicObject bill : bills) {
                Long targetId = bill.getLong("id");
                Long srcId = bill.getLong("sourcebillid");
                if (!EmptyUtil.isEmpty(srcId)) {
                    String investType = depIdType.get(srcId);
                    if (InvestTypeEnum.isFixed(investType)) {
                        idPairsFixed.add(Pair.of(srcId, targetId));
                    }
                    if (InvestTypeEnum.isNotice(investType)) {
                        idPairsNotice.add(Pair.of(srcId, targetId));
                    }
                }
            }
            // The ifm pre-interest bill records the same id pair under both the ifm and the cim
            // entity names; the cim bill records only the cim pair.
            if ("ifm_depositpreint".equals(targetEntityName)) {
                if (idPairsFixed.size() > 0) {
                    TmcBotpHelper.batchSaveRelation("ifm_deposit", "ifm_depositpreint", idPairsFixed);
                    TmcBotpHelper.batchSaveRelation("cim_deposit", "cim_depositpreint", idPairsFixed);
                }
                if (idPairsNotice.size() > 0) {
                    TmcBotpHelper.batchSaveRelation("ifm_notice_deposit", "ifm_depositpreint", idPairsNotice);
                    TmcBotpHelper.batchSaveRelation("cim_noticedeposit", "cim_depositpreint", idPairsNotice);
                }
            }

            if ("cim_depositpreint".equals(targetEntityName)) {
                if (idPairsFixed.size() > 0) {
                    TmcBotpHelper.batchSaveRelation("cim_deposit", "cim_depositpreint", idPairsFixed);
                }
                if (idPairsNotice.size() > 0) {
                    TmcBotpHelper.batchSaveRelation("cim_noticedeposit", "cim_depositpreint", idPairsNotice);
                }
            }
            // 其它下游批量保存botp关系
        } else if (!idPairs.isEmpty()) {
            TmcBotpHelper.batchSaveRelation(srcEntityName, targetEntityName, idPairs);

            // ifm下游单同时关联cim对应单据
            if ("ifm_release".equals(targetEntityName)) {
                TmcBotpHelper.batchSaveRelation("cim_deposit", "cim_release", idPairs);
            }
            if ("ifm_notice_release".equals(targetEntityName)) {
                TmcBotpHelper.batchSaveRelation("cim_noticedeposit", "cim_noticerelease", idPairs);
            }

        }
    }
}
