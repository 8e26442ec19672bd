/*
 * Before the upgrade SQL runs, fills fscorgid on deposit, release and revenue rows that still hold
 * 0, using the organization linked to each row's finance org info record. The three tables are
 * handled in order inside one new transaction, and any exception rolls all of them back. Failures
 * are reported through the returned result instead of being rethrown.
 */
package kd.tmc.cim.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ScOrgUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ScOrgUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result level is "warning" whether the upgrade succeeds or fails.
        result.setEl("warning");
        try(TXHandle h = TX.requiresNew();){
            try {
        	result.setLog("start upgrade depositBill scorg");
            upgradeDepositBill();
        	upgradeReleaseBill();
        	upgradeRevenueBill();
        	result.setLog("end upgrade depositBill scorg");
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }
    
    /**
     * 存款单数据升级
     */
    private void upgradeDepositBill() {
    	// For deposits, ffinorginfoid is read from the header table, but fscorgid is checked and
    	// updated on the entry table t_cim_deposit_e.
    	dataUpgrade("t_cim_deposit", "t_cim_deposit_e");
    }
    
    private void upgradeReleaseBill() {
    	dataUpgrade("t_cim_release", "t_cim_release");
    }
    
    private void upgradeRevenueBill() {
    	dataUpgrade("t_cim_dptrevenue", "t_cim_dptrevenue");
    }
    
    private void dataUpgrade(String mainTable, String updateTable) {
    	String querySql;
    	// When both names are the same, a single-table filter is enough. Otherwise, header rows
    	// are selected by the ids of entry rows whose fscorgid is 0.
    	if (mainTable.equals(updateTable)) {
    		querySql = String.format("select fid,ffinorginfoid from %s where ffinorginfoid > 0 and fscorgid = 0", updateTable);
    	} else {
    		querySql = String.format("select fid,ffinorginfoid from %s where ffinorginfoid > 0 and  fid in (select fid from %s where fscorgid = 0)", mainTable,updateTable);
    	}
        DataSet depositBills = DB.queryDataSet("upgradeDepositBill", DBRouteConst.TMC, querySql);
        try {
        if(depositBills.isEmpty()){
            // 没有可处理的数据
            return;
        }
        List<Long> finOrgIds = new ArrayList<>(16);
        // Ids are collected from a copy, so depositBills can still be iterated to build the update
        // parameters below.
        DataSet depositBillsCopy = depositBills.copy();
        try {
            for (Row row : depositBillsCopy) {
                finOrgIds.add(row.getLong("ffinorginfoid"));
            }
        } finally {
            depositBillsCopy.close();
        }
        StringJoiner sj = new StringJoiner(",");
        finOrgIds.forEach(v -> sj.add(v.toString()));
        // The ids are numeric longs joined into the IN list. The lookup runs on the SYS route,
        // where t_bd_finorginfo is queried.
        querySql = String.format("select fid,forgid from t_bd_finorginfo where fid in (%s)", sj.toString());
        DataSet finOrgInfos = DB.queryDataSet("queryFinOrg", DBRouteConst.SYS, querySql);
        try {
        if(finOrgInfos.isEmpty()){
            return;
        }
        Map<Long,Long> finOrgInfoMap = new HashMap<>(16);
        for (Row row : finOrgInfos) {
            Long orgId = row.getLong("forgid");
            // Finance org records with no organization are left out of the map. Rows pointing to
            // them are skipped below.
            if(EmptyUtil.isNoEmpty(orgId)){
                finOrgInfoMap.put(row.getLong("fid"), orgId);
            }
        }
        if(finOrgInfoMap.size() == 0){
            return;
        }
        // 财务组织升级为出纳组织
        String updateSql = String.format("update %s set fscorgid = ?" +
        		" where fid = ? and fscorgid = 0", updateTable);
        List<Object[]> paramsList = new ArrayList<>();
        for (Row depositBill : depositBills) {
            Long finOrgInfoId = depositBill.getLong("ffinorginfoid");
            Long scOrgId = finOrgInfoMap.get(finOrgInfoId);
            // 财务组织没有对应的组织时跳过
            if(EmptyUtil.isEmpty(scOrgId)){
                continue;
            }
            Object[] params = new Object[]{scOrgId, depositBill.getLong("fid")};
            paramsList.add(params);
        }
        if(paramsList.size() > 0){
            // 批量执行
            DB.executeBatch(DBRouteConst.TMC, updateSql, paramsList);
        }
        } finally {
            finOrgInfos.close();
        }
        } finally {
            depositBills.close();
        }
    }

}
