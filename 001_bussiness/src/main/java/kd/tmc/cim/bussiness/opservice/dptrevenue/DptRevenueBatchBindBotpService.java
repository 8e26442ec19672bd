/*
 * Saves source-to-target link records for batch revenue-accrual bills. process does nothing; all
 * work happens in beforeCommit. First it saves upstream links from each entry's deposit to the
 * batch bill. Then, only when the operation variable operatekey is audit, it saves downstream
 * links from the batch bill to each successful row's revenue bill. Entity names on both sides
 * depend on whether the batch is cim_dptrevenuebatch; upstream names also depend on whether the
 * deposit's invest type is notice. An upstream pair already recorded is skipped, so a rerun does
 * not add it again.
 */
package kd.tmc.cim.bussiness.opservice.dptrevenue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 利息收益计提批量维护界面上下游关联关系绑定
 */
public class DptRevenueBatchBindBotpService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("loanbillid");//存单
		selector.add("status");
		selector.add("intbillid");//收益明细
		selector.add("loanbillno");//存单编号
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);
		// 处理上游
		dealUpperBotp(dataEntities);
		// 处理下游
		dealDownBotp(dataEntities);
	}

	/**
	 * 处理上游
	 */
	private void dealUpperBotp(DynamicObject[] dataEntities) {
		// Collects loanbillid from every entry of every batch, so the invest types are fetched in
		// a single query.
		Object[] depositIds = Arrays.stream(dataEntities)
				.map(r -> r.getDynamicObjectCollection("entry"))
				.flatMap(Collection::stream)
				.map(r -> r.getLong("loanbillid"))
				.toArray();
		DynamicObjectCollection depositBills = QueryServiceHelper.query("cim_deposit", "id,investvarieties.investtype as investtype",
				new QFilter[]{new QFilter("id", "in", depositIds)});
		// Maps deposit id to investtype, read through the investvarieties reference.
		Map<Long, String> idToTypeMap = depositBills.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getString("investtype")));
		List<Pair<Long, Long>> fixedSrcTarIds = new ArrayList<>(idToTypeMap.size());
		List<Pair<Long, Long>> noticeSrcTarIds = new ArrayList<>(idToTypeMap.size());
		// All bills are taken to share the first bill's entity, which decides the upstream and
		// downstream entity names.
		String currentEntity = dataEntities[0].getDynamicObjectType().getName();
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				long depositId = entry.getLong("loanbillid");
				long targetId = dataEntity.getLong("id");
				// A deposit the query did not return gives null here and falls into the fixed
				// branch.
				String investType = idToTypeMap.get(depositId);
				// Notice deposits and the rest go to separate lists because they link from
				// different source entities. For cim_dptrevenuebatch, a notice deposit links from
				// cim_noticedeposit and any other deposit links from cim_deposit.
				if (EmptyUtil.isNoEmpty(investType) && InvestTypeEnum.isNotice(investType)) {
					String sourceEntity = getUpStreamEntity(currentEntity, "notice");
					// Looks up the existing targets of this deposit in the current entity. If the
					// batch id is already among them, the pair is skipped.
					Long[] targetBillIds = TmcBotpHelper.getTargetBillIds(sourceEntity, depositId, currentEntity);
					if (EmptyUtil.isNoEmpty(targetBillIds) && Arrays.asList(targetBillIds).contains(targetId)) continue;
					noticeSrcTarIds.add(Pair.of(depositId, targetId));
				} else {
					String sourceEntity = getUpStreamEntity(currentEntity, "fixed");
					Long[] targetBillIds = TmcBotpHelper.getTargetBillIds(sourceEntity, depositId, currentEntity);
					if (EmptyUtil.isNoEmpty(targetBillIds) && Arrays.asList(targetBillIds).contains(targetId)) continue;
					fixedSrcTarIds.add(Pair.of(depositId, targetId));
				}
			}
		}
		// Saves the collected pairs in one batch per source entity, and only for non-empty lists.
		if (CollectionUtils.isNotEmpty(fixedSrcTarIds)) {
			TmcBotpHelper.batchSaveRelation(getUpStreamEntity(currentEntity, "fixed"), currentEntity, fixedSrcTarIds);
		}
		if (CollectionUtils.isNotEmpty(noticeSrcTarIds)) {
			TmcBotpHelper.batchSaveRelation(getUpStreamEntity(currentEntity, "notice"), currentEntity, noticeSrcTarIds);
		}
	}

	/**
	 * 处理下游
	 */
	private void dealDownBotp(DynamicObject[] dataEntities) {
		Map<String, String> operationVariable = this.getOperationVariable();
		String operateKey = operationVariable.get("operatekey");
		if (!StringUtils.equals("audit", operateKey)) return; // 非审核操作不绑定下游关联关系
		List<String> depositList = null;
		// A comma-separated list of loanbillno values, set by the push service. When it is absent,
		// depositList stays null and no deposit-number filter applies.
		String depositNos = operationVariable.get("depositnos");
		if (EmptyUtil.isNoEmpty(depositNos)) {
			String[] depsositArr = depositNos.split(",");
			depositList = Arrays.asList(depsositArr);
		}
		List<Pair<Long, Long>> srcTarIds = new ArrayList<>();
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				// A row qualifies only when its status is success and, if depositList is set, its
				// loanbillno is in that list.
				boolean flag = StringUtils.equals(entry.getString("status"), "success");
				if (depositList != null) {
					flag = flag && depositList.contains(entry.getString("loanbillno"));
				}
				if (flag) {
					// The source is the batch bill and the target is the revenue bill id stored in
					// the row's intbillid.
					srcTarIds.add(Pair.of(dataEntity.getLong("id"), entry.getLong("intbillid")));
				}
			}
		}
		if (CollectionUtils.isNotEmpty(srcTarIds)) {
			String currentEntity = dataEntities[0].getDynamicObjectType().getName();
			TmcBotpHelper.batchSaveRelation(currentEntity, getDownStreamEntity(currentEntity), srcTarIds);
		}
	}

	/**
	 * 获取上游实体
	 * @param downStreamEntity 下游实体
	 * @param type 投资类型
	 * @return 上游实体
	 */
	private String getUpStreamEntity(String downStreamEntity, String type) {
		// A two-by-two choice. cim_dptrevenuebatch gives cim_noticedeposit or cim_deposit; any
		// other entity gives ifm_notice_deposit or ifm_deposit. Any type other than notice counts
		// as fixed.
		String upStreamEntity = "";
		if (StringUtils.equals("cim_dptrevenuebatch", downStreamEntity)) {
			if (StringUtils.equals("notice", type)) {
				upStreamEntity = "cim_noticedeposit";
			} else {
				upStreamEntity = "cim_deposit";
			}
		} else {
			if (StringUtils.equals("notice", type)) {
				upStreamEntity = "ifm_notice_deposit";
			} else {
				upStreamEntity = "ifm_deposit";
			}
		}
		return upStreamEntity;
	}

	/**
	 * 获取下游实体
	 * @param upStreamEntity 上游实体
	 * @return 下游实体
	 */
	private String getDownStreamEntity(String upStreamEntity) {
		// cim_dptrevenuebatch links down to cim_dptrevenue; every other entity links down to
		// ifm_dptrevenue.
		return StringUtils.equals("cim_dptrevenuebatch", upStreamEntity) ? "cim_dptrevenue" : "ifm_dptrevenue";
	}
}
