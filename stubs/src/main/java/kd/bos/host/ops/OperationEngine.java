// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.host.Store;
import kd.bos.host.Transactions;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs an operation of an entity as the platform does. It loads the bills (or takes the given
 * ones), runs the operation's validators and leaves the failing bills out with their messages,
 * then, in one transaction, gives the bills the operation's new status (stored at once for stored
 * bills), lets the services process the bills, applies the rest of the operation's effect and
 * saves, and lets the services finish before commit. After commit the services' afterProcess
 * runs; after a rollback the bills get their old status back and the services' handlerException
 * runs; onReturnOperation ends every run.
 * <p>
 * Effects by type: save numbers new bills (unless the entity has no code rule) and keeps them in status A; submit sets B; unsubmit
 * A; audit C (with auditor and audit date); unaudit back to A; delete removes the bills and
 * their links; push converts each bill by the rule to the operation's target and saves the new
 * bills through the target's save operation; any other type has no effect besides its services.
 */
public final class OperationEngine {
    private OperationEngine() {
    }

    /** Runs the operation on the stored bills with these primary keys. */
    public static OperationResult execute(String operateKey, String entityName, Object[] ids, OperateOption option,
            boolean ignoreWarn) {
        OperationResult result = new OperationResult(operateKey);
        List<DynamicObject> bills = new ArrayList<>();
        if (ids != null && OpsMetadata.findOperation(entityName, operateKey) != null) {
            for (Object id : ids) {
                if (id == null) {
                    continue;
                }
                try {
                    if (QueryServiceHelper.exists(entityName, id)) {
                        bills.add(BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType(entityName)));
                        continue;
                    }
                    result.addErrorInfo(new OperateErrorInfo(id, ErrorLevel.Error,
                            String.format("%s 中不存在主键为 %s 的数据。", entityName, id)));
                } catch (RuntimeException e) {
                    result.addErrorInfo(new OperateErrorInfo(id, ErrorLevel.Error, messageOf(e)));
                }
            }
        }
        return run(operateKey, entityName, bills, option, ignoreWarn, result);
    }

    /** Runs the operation on these bills, which may be new (not yet saved). */
    public static OperationResult execute(String operateKey, String entityName, DynamicObject[] bills,
            OperateOption option, boolean ignoreWarn) {
        List<DynamicObject> list = new ArrayList<>();
        if (bills != null) {
            for (DynamicObject bill : bills) {
                if (bill != null) {
                    list.add(bill);
                }
            }
        }
        return run(operateKey, entityName, list, option, ignoreWarn, new OperationResult(operateKey));
    }

    private static OperationResult run(String operateKey, String entityName, List<DynamicObject> bills,
            OperateOption option, boolean ignoreWarn, OperationResult result) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OpsMetadata.OperationDef def = OpsMetadata.findOperation(entityName, operateKey);
        if (def == null) {
            result.setSuccess(false);
            result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error,
                    String.format("实体 %s 没有操作 %s。", entityName, operateKey)));
            return result;
        }
        if (bills.isEmpty()) {
            return result;
        }
        OperationContext context = new OperationContext(entityName, operateKey, def.name(), def.type(), opt, result);
        List<OperationValidatorPlugin> validators = new ArrayList<>();
        for (String className : def.validators()) {
            OperationValidatorPlugin validator = OpsMetadata.newInstance(className, OperationValidatorPlugin.class);
            validator.bind(context);
            validators.add(validator);
        }
        List<OperationServicePlugin> services = new ArrayList<>();
        for (String className : def.services()) {
            OperationServicePlugin service = OpsMetadata.newInstance(className, OperationServicePlugin.class);
            service.bind(context);
            services.add(service);
        }

        DynamicObject[] data = validate(def, bills, validators, result, ignoreWarn);
        if (data.length == 0) {
            result.setSuccess(false);
            return result;
        }

        OpFrame frame = OpFrame.begin();
        RuntimeException failure = null;
        List<Object[]> before = new ArrayList<>();
        try (TXHandle tx = new TXHandle(Transactions.beginNested())) {
            try {
                if ("save".equals(def.type()) || "submit".equals(def.type())) {
                    prepareNew(entityName, data);
                }
                markStatus(def, data, before);
                for (OperationServicePlugin service : services) {
                    service.process(data);
                }
                applyEffect(def, data, opt);
                for (OperationServicePlugin service : services) {
                    service.beforeCommit(data);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                failure = e;
            }
        }
        frame.end(failure == null);

        if (failure != null) {
            for (Object[] value : before) {
                ((DynamicObject) value[0]).set((String) value[1], value[2]);
            }
            result.setSuccess(false);
            result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error, messageOf(failure)));
            for (OperationServicePlugin service : services) {
                try {
                    service.handlerException(data);
                } catch (RuntimeException e) {
                    result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error, messageOf(e)));
                }
            }
        } else {
            List<Object> successIds = new ArrayList<>();
            for (DynamicObject bill : data) {
                successIds.add(bill.getPkValue());
                if (has(bill, "billno")) {
                    result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
                }
            }
            result.setSuccessPkIds(successIds);
            for (OperationServicePlugin service : services) {
                try {
                    service.afterProcess(data);
                } catch (RuntimeException e) {
                    result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error, messageOf(e)));
                }
            }
        }
        for (OperationServicePlugin service : services) {
            service.onReturnOperation(result);
        }
        return result;
    }

    /** Runs the status check and the validators; returns the bills that passed. */
    private static DynamicObject[] validate(OpsMetadata.OperationDef def, List<DynamicObject> bills,
            List<OperationValidatorPlugin> validators, OperationResult result, boolean ignoreWarn) {
        ExtendedDataEntity[] exts = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < exts.length; i++) {
            exts[i] = new ExtendedDataEntity(bills.get(i), i);
        }
        ValidateResult statusResult = checkStatus(def, exts);
        result.getValidateResult().addValidateError(statusResult);
        for (OperationValidatorPlugin validator : validators) {
            try {
                validator.setDataEntities(exts);
                validator.validate(exts);
            } catch (RuntimeException e) {
                OperateErrorInfo info = new OperateErrorInfo(null, ErrorLevel.Error, messageOf(e));
                validator.getValidateResult().addErrorInfo(info);
            }
            result.getValidateResult().addValidateError(validator.getValidateResult());
        }
        Set<Integer> failed = new HashSet<>();
        Set<String> failedPks = new HashSet<>();
        boolean failAll = false;
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            if (info.getLevel() == ErrorLevel.Warning) {
                if (ignoreWarn) {
                    continue;
                }
                // nobody is there to confirm the warning, so the bill does not go ahead
                result.setSuccess(false);
            }
            if (info.getDataEntityIndex() >= 0) {
                failed.add(info.getDataEntityIndex());
            } else if (isEmptyPk(info.getPkValue())) {
                failAll = true;
            } else {
                failedPks.add(String.valueOf(info.getPkValue()));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < exts.length; i++) {
            DynamicObject bill = bills.get(i);
            boolean pkFailed = !isEmptyPk(bill.getPkValue()) && failedPks.contains(String.valueOf(bill.getPkValue()));
            if (!failAll && !failed.contains(i) && !pkFailed) {
                passed.add(bill);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /** The status each standard type needs, as the platform checks it before the validators. */
    private static ValidateResult checkStatus(OpsMetadata.OperationDef def, ExtendedDataEntity[] exts) {
        ValidateResult statusResult = new ValidateResult("status");
        String allowed;
        switch (def.type()) {
            case "submit", "delete" -> allowed = "A";
            case "unsubmit", "audit" -> allowed = "B";
            case "unaudit" -> allowed = "C";
            default -> allowed = null;
        }
        if (allowed == null) {
            return statusResult;
        }
        for (ExtendedDataEntity ext : exts) {
            DynamicObject bill = ext.getDataEntity();
            if (!has(bill, "billstatus")) {
                continue;
            }
            String status = bill.getString("billstatus");
            boolean empty = status == null || status.isBlank();
            if (!(allowed.equals(status) || (empty && "A".equals(allowed)))) {
                OperateErrorInfo info = new OperateErrorInfo(bill.getPkValue(), ErrorLevel.Error,
                        String.format("单据 %s 的状态为 %s，不能执行%s。", billNoOf(bill), empty ? "空" : status, def.name()));
                info.setDataEntityIndex(ext.getDataEntityIndex());
                statusResult.addErrorInfo(info);
            }
        }
        return statusResult;
    }

    /**
     * Gives new bills an id, a bill number (or base data's number) from the code rule, status A
     * and their creation stamp.
     */
    private static void prepareNew(String entityName, DynamicObject[] data) {
        for (DynamicObject bill : data) {
            if (isEmptyPk(bill.getPkValue())) {
                bill.set("id", DB.genLongId(entityName));
                if (has(bill, "createtime") && bill.get("createtime") == null) {
                    bill.set("createtime", new Date());
                }
                if (has(bill, "creator") && bill.get("creator") == null) {
                    bill.set("creator", RequestContext.get().getCurrUserId());
                }
            }
            String numberField = has(bill, "billno") ? "billno" : has(bill, "number") ? "number" : null;
            if (numberField != null && hasCodeRule(entityName)) {
                String billNo = bill.getString(numberField);
                if (billNo == null || billNo.isBlank()) {
                    bill.set(numberField, CodeRuleServiceHelper.getNumber(entityName, bill, orgIdOf(bill)));
                }
            }
            String statusField = statusField(bill);
            if (statusField != null) {
                String status = bill.getString(statusField);
                if (status == null || status.isBlank()) {
                    bill.set(statusField, "A");
                }
            }
        }
    }

    /** Whether the entity numbers its new bills by a code rule (entities.json "codeRule": false says it does not). */
    private static boolean hasCodeRule(String entityName) {
        com.alibaba.fastjson.JSONObject decl = kd.bos.host.Metadata.entity(entityName);
        return decl == null || !Boolean.FALSE.equals(decl.getBoolean("codeRule"));
    }

    /**
     * Gives the bills the status of a submit (B), unsubmit (A), audit (C, with auditor and audit
     * date) or unaudit (A, without them) before the services run, and stores the status of stored
     * bills at once, so that the services see the bills in their new state in memory and in the
     * store: a revenue bill's audit rebuilds its deposit's plan from the deposit's audited revenue
     * bills, this one among them. Adds to before what a rollback puts back (bill, field, value).
     */
    private static void markStatus(OpsMetadata.OperationDef def, DynamicObject[] data, List<Object[]> before) {
        String status = switch (def.type()) {
            case "submit" -> "B";
            case "unsubmit", "unaudit" -> "A";
            case "audit" -> "C";
            default -> null;
        };
        if (status == null) {
            return;
        }
        boolean audit = "audit".equals(def.type());
        for (DynamicObject bill : data) {
            String field = statusField(bill) == null ? "billstatus" : statusField(bill);
            Map<String, Object> values = new LinkedHashMap<>();
            values.put(field, status);
            if (def.type().endsWith("audit")) {
                values.put("auditor", audit ? RequestContext.get().getCurrUserId() : null);
                values.put("auditdate", audit ? new Date() : null);
            }
            values.forEach((name, value) -> {
                if (name.equals(field) || has(bill, name)) {
                    before.add(new Object[]{bill, name, bill.get(name)});
                    bill.set(name, value);
                }
            });
            if (has(bill, field) && !isEmptyPk(bill.getPkValue())) {
                DynamicObjectType type = bill.getDynamicObjectType();
                DB.execute(DBRoute.of("operation"), "update " + kd.bos.host.Metadata.alias(type.getName()) + " set "
                        + Store.column(type.getProperty(field), false) + " = ? where fid = ?",
                        new Object[]{status, bill.getPkValue()});
            }
        }
    }

    private static void applyEffect(OpsMetadata.OperationDef def, DynamicObject[] data, OperateOption option) {
        switch (def.type()) {
            case "save", "submit", "unsubmit", "audit", "unaudit" -> save(data);
            case "delete" -> {
                Object[] ids = new Object[data.length];
                for (int i = 0; i < data.length; i++) {
                    ids[i] = data[i].getPkValue();
                    LinkStore.removeBill(def.entity(), ids[i]);
                }
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(def.entity()), ids);
            }
            case "push" -> Conversion.pushAndSave(def.entity(), pushTarget(def), data, option);
            default -> {
                // an operation of another type does only what its services do
            }
        }
    }

    private static String pushTarget(OpsMetadata.OperationDef def) {
        if (def.target() != null) {
            return def.target();
        }
        List<OpsMetadata.ConversionRule> rules = OpsMetadata.rulesFrom(def.entity());
        if (rules.size() != 1) {
            throw new IllegalStateException("push operation " + def.entity() + "." + def.key()
                    + " needs a \"target\": the entity has " + rules.size() + " conversion rules");
        }
        return rules.get(0).target();
    }

    private static void save(DynamicObject[] data) {
        SaveServiceHelper.save(data);
        for (DynamicObject bill : data) {
            Conversion.recordPendingLinks(bill);
        }
    }

    /** billstatus for bills, status for base data, null when the entity has neither. */
    private static String statusField(DynamicObject bill) {
        if (has(bill, "billstatus")) {
            return "billstatus";
        }
        return has(bill, "status") ? "status" : null;
    }

    private static String orgIdOf(DynamicObject bill) {
        if (has(bill, "org")) {
            Object org = bill.get("org");
            if (org instanceof DynamicObject orgObject) {
                return String.valueOf(orgObject.getPkValue());
            }
            if (org != null) {
                return String.valueOf(org);
            }
        }
        return String.valueOf(RequestContext.get().getOrgId());
    }

    private static String billNoOf(DynamicObject bill) {
        return has(bill, "billno") ? bill.getString("billno") : String.valueOf(bill.getPkValue());
    }

    /** Whether the object's entity declares the property. */
    public static boolean has(DynamicObject object, String property) {
        return object.getDataEntityType().getProperties().containsKey(property);
    }

    public static boolean isEmptyPk(Object pk) {
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number number) {
            return number.longValue() == 0L;
        }
        return String.valueOf(pk).isBlank() || "0".equals(String.valueOf(pk));
    }

    /** The message of an exception, or its class name when it has none. */
    public static String messageOf(Throwable e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getName() : message;
    }
}
