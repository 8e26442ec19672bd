/*
 * Supports bill operations with two jobs. The first finds downstream bills linked through BOTP
 * tracking and turns their numbers into one blocking message; both checks find the targets, filter
 * each target entity's ids, query billno and build the message, and differ only in the extra
 * filter. The second copies attachment rows from one form's bills to another form's bills that
 * share the same primary keys. addAttachments calls deleteAttachment first, so repeated copies
 * replace the earlier ones instead of piling up.
 */
package kd.tmc.cim.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 单据通用处理：下游单据检查、附件同步
 */
public class BusinessHelper {

    /**
     * 附件实体：billtype 为附件所属表单，interid 为所属单据主键
     */
    private static final String ATTACHMENT_ENTITY = "bos_attachment";
    /**
     * Only these four fields are loaded from the source attachments, so a copy carries just the
     * owning form, the owner key, the name and the url.
     */
    private static final String ATTACHMENT_FIELDS = "billtype,interid,name,url";

    /**
     * 检查单据直接关联的下游单据
     * <p>
     * Every target bill linked to the bill blocks, except that for a target entity named in the
     * filter map only the linked bills that also match its filter block. For example, with
     * {"cim_dptrevenue": isinit = false} linked initial revenue bills are left out, and a filter
     * such as id = 0 leaves out every linked bill of that entity.
     *
     * @param entityName 源单实体
     * @param billId     源单主键
     * @param filterMap  目标实体 -> 过滤条件，可为null
     * @return 提示信息，无下游单据时为空串
     */
    public static String checkDirtTargetBills(String entityName, Long billId, Map<String, QFilter> filterMap) {
        // The tracker lookup for this single bill maps each target entity name to the set of
        // linked bill ids.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billId});
        List<String> billNos = new ArrayList<>();
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            // Entities with no linked ids are skipped, so no query runs with an empty id list.
            if (EmptyUtil.isEmpty(entry.getValue())) {
                continue;
            }
            QFilter qFilter = new QFilter("id", "in", entry.getValue());
            // The extra filter is ANDed onto the id filter, so it can only narrow the bills that
            // block.
            if (filterMap != null && filterMap.containsKey(entry.getKey())) {
                qFilter.and(filterMap.get(entry.getKey()));
            }
            billNos.addAll(queryBillNos(entry.getKey(), qFilter));
        }
        return buildTargetBillsMsg(billNos);
    }

    /**
     * 检查单据关联的下游单据，暂存状态的下游单据不计
     *
     * @param entityName 源单实体
     * @param billId     源单主键
     * @return 提示信息，无下游单据时为空串
     */
    public static String checkTargetBillsExcludeSaveStat(String entityName, Long billId) {
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billId});
        List<String> billNos = new ArrayList<>();
        for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
            if (EmptyUtil.isEmpty(entry.getValue())) {
                continue;
            }
            QFilter qFilter = new QFilter("id", "in", entry.getValue());
            // Bills in save status are left out for every target entity; linked bills in any other
            // status block.
            qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
            billNos.addAll(queryBillNos(entry.getKey(), qFilter));
        }
        return buildTargetBillsMsg(billNos);
    }

    /**
     * 将单据所在表单的附件复制到目标实体的同主键单据上，目标单据原有附件先清除
     *
     * @param bills        单据
     * @param targetEntity 目标实体
     */
    public static void addAttachments(DynamicObject[] bills, String targetEntity) {
        if (EmptyUtil.isEmpty(bills)) {
            return;
        }
        // The source form is taken from the first bill, so every bill passed in is treated as
        // belonging to that form.
        String sourceForm = bills[0].getDynamicObjectType().getName();
        // Copying a form onto itself returns early; otherwise the delete below would remove the
        // very attachments that were about to be copied.
        if (targetEntity.equals(sourceForm)) {
            return;
        }
        // Existing target attachments are removed before the copy, so calling this twice leaves
        // one set of copies.
        deleteAttachment(bills, targetEntity);
        QFilter qFilter = new QFilter("billtype", "=", sourceForm);
        qFilter.and(new QFilter("interid", "in", getInterIds(bills)));
        // Source attachments are matched by their form and by the bills' keys in string form.
        DynamicObject[] srcAttachments = TmcDataServiceHelper.load(ATTACHMENT_ENTITY, ATTACHMENT_FIELDS, qFilter.toArray());
        if (EmptyUtil.isEmpty(srcAttachments)) {
            return;
        }
        List<DynamicObject> newAttachments = new ArrayList<>(srcAttachments.length);
        for (DynamicObject srcAttachment : srcAttachments) {
            DynamicObject attachment = TmcDataServiceHelper.newDynamicObject(ATTACHMENT_ENTITY);
            attachment.set("billtype", targetEntity);
            // interid is kept from the source row, so each copy lands on the target bill with the
            // same primary key as its source bill.
            attachment.set("interid", srcAttachment.getString("interid"));
            attachment.set("name", srcAttachment.getString("name"));
            attachment.set("url", srcAttachment.getString("url"));
            newAttachments.add(attachment);
        }
        SaveServiceHelper.save(newAttachments.toArray(new DynamicObject[0]));
    }

    /**
     * 删除目标实体上与单据同主键的附件
     *
     * @param bills        单据
     * @param targetEntity 目标实体
     */
    public static void deleteAttachment(DynamicObject[] bills, String targetEntity) {
        if (EmptyUtil.isEmpty(bills)) {
            return;
        }
        QFilter qFilter = new QFilter("billtype", "=", targetEntity);
        qFilter.and(new QFilter("interid", "in", getInterIds(bills)));
        // Only primary keys are queried. The delete goes through the attachment entity type with
        // the key array and is skipped when nothing matches.
        List<Object> attachmentIds = QueryServiceHelper.queryPrimaryKeys(ATTACHMENT_ENTITY, qFilter.toArray(), "", -1);
        if (EmptyUtil.isNoEmpty(attachmentIds)) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ATTACHMENT_ENTITY), attachmentIds.toArray());
        }
    }

    private static List<String> getInterIds(DynamicObject[] bills) {
        List<String> interIds = new ArrayList<>(bills.length);
        // Keys become strings because interid is matched as text; for example, a key of 1001
        // becomes "1001".
        Arrays.stream(bills).forEach(bill -> interIds.add(String.valueOf(bill.getPkValue())));
        return interIds;
    }

    private static List<String> queryBillNos(String entityName, QFilter qFilter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "billno", qFilter.toArray());
        List<String> billNos = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            billNos.add(row.getString("billno"));
        }
        return billNos;
    }

    /**
     * An empty list gives an empty string, so callers can test for no blocking bills. Otherwise
     * the numbers are joined with the Chinese enumeration comma, for example D001 and D002 become
     * D001、D002 inside the localized message.
     */
    private static String buildTargetBillsMsg(List<String> billNos) {
        if (billNos.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("存在下游单据%s，请先处理下游单据。", "BusinessHelper_0",
                "tmc-cim-common"), String.join("、", billNos));
    }
}
