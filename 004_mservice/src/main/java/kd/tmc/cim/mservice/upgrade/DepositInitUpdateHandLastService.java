/*
 * Backfills data for initialized, audited deposit bills (fbillstatus 'C', fisinit '1') after the
 * upgrade SQL has run. Two queries pick the work: deposits with a hand-entered redeem amount but
 * no hand last redeem date each get a pushed, audited release bill, and deposits with a hand
 * revenue amount but no initialized revenue record each get a revenue bill. Both loops run inside
 * one new transaction and only collect bills, ids and saved states in the instance fields.
 * updateHistoryData then writes the dates, saves the releases, restores the deposit states and
 * audits the revenues, so it must run after both loops.
 */
package kd.tmc.cim.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.DepositInitHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DepositInitUpdateHandLastService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(DepositInitUpdateHandLastService.class);

    /**
     * Release bills pushed in dealInitReleasePart; they are kept unsaved until updateHistoryData.
     * Nothing in this class clears these collections, so each instance serves one run.
     */
    private List<DynamicObject> releaseBillList = new ArrayList<>(32);
    /**
     * Ids of deposits whose lastredeemdate was empty. They later receive the hand last redeem date
     * that the UPDATE writes.
     */
    private List<Long> depositIdList = new ArrayList<>(32);
    /**
     * Ids returned by DepositInitHelper.setRevenueInitBill. updateHistoryData audits these bills.
     */
    private List<Object> revenueIdList = new ArrayList<>(32);
    /**
     * Deposit id mapped to its original bizstatus and surplusamount, as captured by dealForBackUp.
     * The values are written back once all bills are generated.
     */
    private Map<Long, Map<String, Object>> backStatDepIdMap = new HashMap<>(32);


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        log.info("History Data Update Begins.");

        // Revenue candidates are audited, initialized deposit entries that have a hand last
        // revenue date and a hand revenue amount above zero.
        String sqlStr = "select fid,fbilltype,fhandlastrevenuedate,fhandrevenueamt from t_cim_deposit_e where fid in  " +
                "(select fid from t_cim_deposit where  fbillstatus='C') " +
                "and fisinit='1' and fhandlastrevenuedate is not null and fhandrevenueamt>0";
        DataSet depForRevDs = DB.queryDataSet("queryDepositForRevenue",
                DBRouteConst.TMC, sqlStr);

        sqlStr = "select fsourcebillid,fbillno from t_cim_dptrevenue where fisinit='1' ";
        DataSet revenueDs = DB.queryDataSet("queryRevenueInit",
                DBRouteConst.TMC, sqlStr);
        // Left join on source bill id. A deposit that already has an initialized revenue record
        // gets a non-null fbillno, so the filter below keeps only deposits without one. This stops
        // a rerun from creating the revenue twice.
        DataSet joinDs = depForRevDs.leftJoin(revenueDs).on("fid", "fsourcebillid")
                .select(depForRevDs.getRowMeta().getFieldNames(),
                        revenueDs.getRowMeta().getFieldNames()).finish();
        DataSet revenueDealDs = joinDs.filter("fbillno is null");

        // Release candidates use the same filter as the UPDATE in updateHistoryData. Once that
        // UPDATE sets fhandlastredeemdate, these rows no longer match on a rerun.
        sqlStr = "select fid,fbilltype,fhandlastrevenuedate,fhandrevenueamt from t_cim_deposit_e where fid in  " +
                "(select fid from t_cim_deposit where  fbillstatus='C') " +
                "and fisinit='1' and fhandredeemamt>0  and fhandlastrevenuedate is not null and fhandlastredeemdate is null";
        DataSet depositInitDs = DB.queryDataSet("queryDepositForRelease",
                DBRouteConst.TMC, sqlStr);
        // Remembered so that a false result from the UPDATE raises an error only when release rows
        // actually existed.
        boolean isNoData = depositInitDs.isEmpty();
        if (isNoData && revenueDealDs.isEmpty()) {
            log.info("No DepositInit Bills To Deal!");
            closeDataSets(depForRevDs, revenueDs, joinDs, revenueDealDs, depositInitDs);
            return result;
        }

        // Counts are taken on copies so the original data sets can still be iterated in the loops
        // below.
        log.info("There are {} datas to add release.", depositInitDs.copy().count("fid", false));
        log.info("There are {} datas to add revenue.", revenueDealDs.copy().count("fid", false));
        // Holds the id of the row being processed, so the error log can name the deposit that
        // failed.
        Long currentDealId = 0L;
        // The inner catch marks the new transaction for rollback, which undoes every save made in
        // the loops, including the status saves in dealForBackUp. The exception is then rethrown
        // to the outer catch for logging.
        try (TXHandle h = TX.requiresNew()) {
            try {
            Iterator<Row> iteratorA = depositInitDs.iterator();
            while (iteratorA.hasNext()) {
                Row row = iteratorA.next();
                currentDealId = row.getLong("fid");
                String depositEntity = row.getString("fbilltype");
                // The bill is loaded with the entity type named in the row's fbilltype, so notice
                // and hosted-account deposits load with their own metadata.
                DynamicObject depositBill = BusinessDataServiceHelper.loadSingle(currentDealId, MetadataServiceHelper.getDataEntityType(depositEntity));
                dealInitReleasePart(row, depositBill);
            }
            log.info("Add Release Data is Success!");

            Iterator<Row> iteratorB = revenueDealDs.iterator();
            while (iteratorB.hasNext()) {
                Row row = iteratorB.next();
                currentDealId = row.getLong("fid");
                String depositEntity = row.getString("fbilltype");
                DynamicObject depositBill = BusinessDataServiceHelper.loadSingle(currentDealId, MetadataServiceHelper.getDataEntityType(depositEntity));
                dealInitRevenuePart(row, depositBill);
            }

            // Every collected bill is persisted here, after both loops have finished.
            updateHistoryData(isNoData);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        } catch (Exception e) {
            result.setSuccess(false);
            log.error("History Data Update Ends With Exception.");
            log.error("Current DepositId Is {}", currentDealId);
            throw e;
        } finally {
            closeDataSets(depForRevDs, revenueDs, joinDs, revenueDealDs, depositInitDs);
        }
        log.info("History Data Update Ends Successfully.");
        return result;
    }

    /**
     * 最后统一更新最末释放日期并保存生成的单据
     *
     * @param isNoData
     */
    private void updateHistoryData(boolean isNoData) {
        // Sets the hand last redeem date to one day (86400 seconds) after the hand last revenue
        // date. A revenue date of day D gives D+1, which matches the release date passed to
        // setReleaseInitBill via getNextDay(..., 1).
        String updateSql = "update t_cim_deposit_e t set fhandlastredeemdate= " +
                "DATEADD(fhandlastrevenuedate,1*60*60*24) where fid in  " +
                "(select fid from t_cim_deposit where  fbillstatus='C') " +
                "and fisinit='1' and fhandredeemamt>0 and fhandlastrevenuedate is not null and fhandlastredeemdate is null";
        boolean isSuccess = DB.execute(DBRouteConst.TMC, updateSql);
        if (!isNoData && !isSuccess) {
            throw new KDBizException("Update fhandlastredeemdate Error.Please Check!");
        }
        //保存释放项目的生成数据
        if (EmptyUtil.isNoEmpty(releaseBillList)) {
            SaveServiceHelper.save(releaseBillList.toArray(new DynamicObject[0]));
        }

        // This step runs after the UPDATE above, so handlastredeemdate already holds the new value
        // when it is copied into lastredeemdate.
        if (EmptyUtil.isNoEmpty(depositIdList)) {
            // 回写实存单最末释放日期
            DynamicObject[] depositBills = TmcDataServiceHelper.load("cim_deposit",
                    "lastredeemdate,handlastredeemdate", new QFilter[]{
                            new QFilter("id", "in", depositIdList)});
            for (DynamicObject deposit : depositBills) {
                deposit.set("lastredeemdate", deposit.getDate("handlastredeemdate"));
            }
            SaveServiceHelper.save(depositBills);
        }

        // Original states are restored only after the releases are saved. The temporary
        // partial-subscription state therefore lasts just while the bills are generated.
        if (backStatDepIdMap.size() >= 1) {
            //还原实存单状态及剩余数量
            DynamicObject[] depositBills = TmcDataServiceHelper.load("cim_deposit",
                    "id,bizstatus,surplusamount", new QFilter[]{
                            new QFilter("id", "in", backStatDepIdMap.keySet())});
            for (DynamicObject depositBill : depositBills) {
                // Never null, because the bills were loaded using this map's own key set.
                Map<String, Object> pairMap = backStatDepIdMap.get(depositBill.getLong("id"));
                for (Map.Entry<String, Object> entry : pairMap.entrySet()) {
                    depositBill.set(entry.getKey(), entry.getValue());
                }
            }
            //存款实存单保存
            SaveServiceHelper.save(depositBills);
        }

        // Revenue bills are set to audited status, and their source deposits are collected. Those
        // deposits then have their revenue project entries reset in "add" mode and are saved.
        if (EmptyUtil.isNoEmpty(revenueIdList)) {
            List<Long> srcIdList = new ArrayList<>(revenueIdList.size());
            //收益单审核
            DynamicObject[] revenueBills = TmcDataServiceHelper.load("cim_dptrevenue", "billstatus,sourcebillid",
                    new QFilter[]{new QFilter("id", "in", revenueIdList)});
            for (DynamicObject revenueBill : revenueBills) {
                revenueBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                srcIdList.add(revenueBill.getLong("sourcebillid"));
            }
            SaveServiceHelper.save(revenueBills);

            //存款单回写最后收益日期
            DynamicObject[] depositBills = TmcDataServiceHelper.load(srcIdList.toArray(),
                    MetadataServiceHelper.getDataEntityType("cim_deposit"));
            for (DynamicObject depositBill : depositBills) {
                DepositHelper.resetRevenueProjectEntry(depositBill, "add");
            }
            SaveServiceHelper.save(depositBills);
        }

    }

    /**
     * 收益维护单（初始化）
     *
     * @param row
     * @param depositBill
     */
    private void dealInitRevenuePart(Row row, DynamicObject depositBill) {

        // 收益金额 fhandrevenueamt
        BigDecimal handRevenueAmt = row.getBigDecimal("fhandrevenueamt");
        // The SQL already requires an amount above zero, so this mainly guards against a null
        // value.
        if (EmptyUtil.isEmpty(handRevenueAmt)) {
            return;
        }
        // The deposit state is backed up and switched before the revenue bill is built from it.
        dealForBackUp(depositBill);
        String revenueEntity = getTargetRevenueEntity(row.getString("fbilltype"));
        //收益维护单（初始化）
        OperateOption option = OperateOption.create();
        List<Object> revenueIds = DepositInitHelper.setRevenueInitBill(depositBill, handRevenueAmt, revenueEntity,
                option);
        revenueIdList.addAll(revenueIds);
    }

    /**
     * 释放
     *
     * @param row         数据行
     * @param depositBill 存款计息维护单
     */
    private void dealInitReleasePart(Row row, DynamicObject depositBill) {

        // Only deposits with no lastredeemdate are queued to have it filled later. A deposit that
        // already has a date keeps it.
        if (EmptyUtil.isEmpty(depositBill.getDate("lastredeemdate"))) {
            depositIdList.add(depositBill.getLong("id"));
        }
        dealForBackUp(depositBill);
        String depositEntity = row.getString("fbilltype");
        // 初始化下推释放单
        DynamicObject[] targetBills = TmcBotpHelper.push(depositBill, getTargetReleaseEntity(depositEntity));
        // Only the first bill returned by the push is used.
        DynamicObject releaseBill = targetBills[0];
        Date lastRevenueDate = row.getDate("fhandlastrevenuedate");
        //设置释放单参数
        DepositInitHelper.setReleaseInitBill(releaseBill, depositBill,
                DateUtils.getNextDay(lastRevenueDate, 1), depositEntity);
        releaseBill.set("billstatus", BillStatusEnum.AUDIT.getValue());

        // A number is taken from the code rule for the release entity only when the push left
        // billno empty. The bill's org_id is used as the organization.
        if (EmptyUtil.isEmpty(releaseBill.getString("billno"))) {
            String releaseNum = CodeRuleServiceHelper.getNumber(releaseBill.getDynamicObjectType().getName(),
                    releaseBill, String.valueOf(releaseBill.getLong("org_id")));
            releaseBill.set("billno", releaseNum);
        }
        //清空最末释放日期
        releaseBill.set("lastredeemdate", null);
        //释放剩余金额为实存单金额
        releaseBill.set("surplusamount", depositBill.getBigDecimal("amount"));
        releaseBillList.add(releaseBill);
        //存款单与存款释放单生成关联关系
        TmcBotpHelper.saveRelation(depositEntity, depositBill.getLong("id"),
                getTargetReleaseEntity(depositEntity), releaseBill.getLong("id"));
    }

    /**
     * Applies only when isSubscribeEnd accepts the current bizstatus. In that case the original
     * status and surplus are recorded in backStatDepIdMap, and the deposit is set to partial
     * subscription with surplus equal to its full amount. It is saved immediately, inside the
     * transaction, before the push or revenue creation that follows.
     */
    private void dealForBackUp(DynamicObject depositBill) {
        String bizStatus = depositBill.getString("bizstatus");
        if (FinServiceStatusEnum.isSubscribeEnd(bizStatus)) {
            Map<String, Object> pairMap = new HashMap<>(8);
            pairMap.put("bizstatus", bizStatus);
            pairMap.put("surplusamount", depositBill.getBigDecimal("surplusamount"));
            backStatDepIdMap.put(depositBill.getLong("id"), pairMap);
            //设置实存单为部分认购
            depositBill.set("bizstatus", FinServiceStatusEnum.subscribe_part.getValue());
            depositBill.set("surplusamount", depositBill.getBigDecimal("amount"));
            //保存实存单
            SaveServiceHelper.save(new DynamicObject[]{depositBill});
        }
    }

    /**
     * Null entries are skipped, so partly built data sets can be passed in.
     */
    private void closeDataSets(DataSet... dataSets) {
        for (DataSet ds : dataSets) {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 获取目标释放单实体
     *
     * @param currentEntity 存款单实体
     * @return
     */
    private String getTargetReleaseEntity(String currentEntity) {
        String targetEntity;
        switch (currentEntity) {
            case "cim_noticedeposit":
                // 通知存款计息维护单
                targetEntity = "cim_noticerelease";
                break;
            case "ifm_deposit":
                // 托管账户单位存款计息维护单
                targetEntity = "ifm_release";
                break;
            case "ifm_notice_deposit":
                // 托管账户通知存款计息维护单
                targetEntity = "ifm_notice_release";
                break;
            default:
                // 存款计息维护单
                targetEntity = "cim_release";
                break;
        }
        return targetEntity;
    }

    /**
     * 获取目标收益单实体
     *
     * @param currentEntity 存款单实体
     * @return
     */
    private String getTargetRevenueEntity(String currentEntity) {
        String targetEntity;
        switch (currentEntity) {
            case "cim_noticedeposit":
                // 存款收益维护单
                targetEntity = "cim_dptrevenue";
                break;
            case "ifm_deposit":
                // 托管存款收益维护单
                targetEntity = "ifm_dptrevenue";
                break;
            case "ifm_notice_deposit":
                // 托管存款收益维护单
                targetEntity = "ifm_dptrevenue";
                break;
            default:
                // 存款收益维护单
                targetEntity = "cim_dptrevenue";
                break;
        }
        return targetEntity;
    }
}
