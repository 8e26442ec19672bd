// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.ops.Conversion;
import kd.bos.host.ops.LinkStore;
import kd.bos.host.ops.Messages;
import kd.bos.host.ops.OperationEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Conversions between bills and their links. push and batchPush build the target bills by the
 * conversion rule and hand them back unsaved, with their ids; saving one through an operation
 * records its link to the source. The relation methods write and remove links directly; the lookups read them.
 */
public final class TmcBotpHelper {
    private TmcBotpHelper() {
    }

    /** Converts one bill (as stored, when it is) into new unsaved bills of the target entity. */
    public static DynamicObject[] push(DynamicObject bill, String targetEntity) {
        String sourceEntity = bill.getDataEntityType().getName();
        DynamicObject stored = load(sourceEntity, bill.getPkValue());
        List<DynamicObject> sources = List.of(stored != null ? stored : bill);
        return withIds(targetEntity, Conversion.convert(sourceEntity, targetEntity, sources, OperateOption.create()));
    }

    /** The new bills with their ids, which a push gives them (a relation may be saved before the bills). */
    private static DynamicObject[] withIds(String targetEntity, List<DynamicObject> targets) {
        for (DynamicObject target : targets) {
            target.set("id", DB.genLongId(targetEntity));
        }
        return targets.toArray(new DynamicObject[0]);
    }

    /** Converts the stored bills with these ids into new unsaved bills of the target entity. */
    public static DynamicObject[] batchPush(Object[] ids, String sourceEntity, String targetEntity) {
        List<DynamicObject> sources = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject source = load(sourceEntity, id);
            if (source != null) {
                sources.add(source);
            }
        }
        return withIds(targetEntity, Conversion.convert(sourceEntity, targetEntity, sources, OperateOption.create()));
    }

    public static void saveRelation(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        LinkStore.add(sourceEntity, sourceId, targetEntity, targetId);
    }

    public static void saveRelation(DynamicObject source, DynamicObject target) {
        LinkStore.add(source.getDataEntityType().getName(), source.getPkValue(),
                target.getDataEntityType().getName(), target.getPkValue());
    }

    /** Links each (source id, target id) pair. */
    public static void batchSaveRelation(String sourceEntity, String targetEntity, List<Pair<Long, Long>> idPairs) {
        for (Pair<Long, Long> pair : idPairs) {
            LinkStore.add(sourceEntity, pair.getLeft(), targetEntity, pair.getRight());
        }
    }

    /** Removes the links from the source bill (of any entity) to these bills of the target entity. */
    public static void deleteRation(String targetEntity, Object sourceId, Long... targetIds) {
        long source = LinkStore.toLong(sourceId);
        for (Long targetId : targetIds) {
            long target = LinkStore.toLong(targetId);
            LinkStore.remove(l -> l.targetEntity().equals(targetEntity) && l.targetId() == target && l.sourceId() == source);
        }
    }

    /** Ids of the bills of the target entity made from the source bill; empty when there are none. */
    public static Long[] getTargetBillIds(String sourceEntity, Object sourceId, String targetEntity) {
        Set<Long> ids = LinkStore.findTargets(sourceEntity, sourceId, targetEntity).getOrDefault(targetEntity, Set.of());
        return ids.toArray(new Long[0]);
    }

    /** The first bill of the target entity made from the source bill, or null. */
    public static DynamicObject getTargetBill(String sourceEntity, Object sourceId, String targetEntity) {
        for (Long id : getTargetBillIds(sourceEntity, sourceId, targetEntity)) {
            DynamicObject target = load(targetEntity, id);
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    /** The bills of the target entity made from the source bill that also match the filter. */
    public static DynamicObject[] getTargetBills(String sourceEntity, Object sourceId, String targetEntity, QFilter filter) {
        Long[] ids = getTargetBillIds(sourceEntity, sourceId, targetEntity);
        List<DynamicObject> bills = new ArrayList<>();
        if (ids.length == 0) {
            return new DynamicObject[0];
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = filter == null ? new QFilter[]{idFilter} : new QFilter[]{idFilter, filter};
        for (Object id : QueryServiceHelper.queryPrimaryKeys(targetEntity, filters, null, -1)) {
            DynamicObject bill = load(targetEntity, id);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /** The first bill of the source entity that the current bill was made from, or null. */
    public static DynamicObject getSourceBill(String currentEntity, Object currentId, String sourceEntity) {
        Map<String, Set<Long>> sources = LinkStore.findSources(currentEntity, currentId, sourceEntity);
        for (Long id : sources.getOrDefault(sourceEntity, Set.of())) {
            DynamicObject source = load(sourceEntity, id);
            if (source != null) {
                return source;
            }
        }
        return null;
    }

    /**
     * Pushes the bill from a form: converts it, saves the new bill through the target's save
     * operation and opens it in the target form; shows the messages when it cannot be saved.
     */
    public static void doPush(IFormView view, Long sourceId, String sourceEntity, String targetEntity,
            String sourceFormId, String targetFormId) {
        DynamicObject source = load(sourceEntity, sourceId);
        if (source == null) {
            view.showErrorNotification(String.format("%s 中不存在主键为 %s 的数据。", sourceFormId, sourceId));
            return;
        }
        DynamicObject[] targets = Conversion.convert(sourceEntity, targetEntity, List.of(source), OperateOption.create())
                .toArray(new DynamicObject[0]);
        OperationResult result = OperationEngine.execute("save", targetEntity, targets, OperateOption.create(), true);
        if (!result.isSuccess()) {
            view.showErrorNotification(Messages.join(result));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(targetFormId);
        parameter.setPkId(targets[0].getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** Opens, read-only, the bill of the target entity made from the given bill; a tip when there is none. */
    public static void showDirtBillParamter(String sourceEntity, Long sourceId, IFormView view, String targetEntity) {
        Long[] ids = getTargetBillIds(sourceEntity, sourceId, targetEntity);
        if (ids.length == 0) {
            view.showTipNotification(String.format("没有由该单据生成的 %s 单据。", targetEntity));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(targetEntity);
        parameter.setPkId(ids[0]);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    private static DynamicObject load(String entityName, Object id) {
        if (OperationEngine.isEmptyPk(id) || !QueryServiceHelper.exists(entityName, id)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType(entityName));
    }
}
