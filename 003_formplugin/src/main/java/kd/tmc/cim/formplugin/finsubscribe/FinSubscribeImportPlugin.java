/*
 * Opens the cim_entryimport form after the "intplanentryimport" operation and, when that form
 * closes, writes its returned rows into the revenue_entry grid. The import mode and the bill
 * number checks decide whether the existing rows are kept, cleaned or cleared. Each imported row
 * then gets a new grid row, which is filled key by key through the check helpers and deleted on
 * the first error. A date set shared across rows blocks duplicate revenue dates. Errors from all
 * rows are shown together in one message, and the writes sit between beginInit and endInit.
 */
package kd.tmc.cim.formplugin.finsubscribe;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cim.common.enums.RevenueStatEnum;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinSubscribeImportPlugin extends AbstractBasePlugIn {

    /**
     * This is both the form to open and the action id of the close callback, which is how
     * closedCallBack knows the event comes from the import form.
     */
    private static final String CIM_ENTRYIMPORT = "cim_entryimport";
    private static Log logger = LogFactory.getLog(FinSubscribeImportPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "intplanentryimport":
                showImportForm();
                break;
            default:
                break;
        }
    }

    /**
     * Tells the import form which bill type and which entry to target, and registers this plugin
     * to receive its result.
     */
    private void showImportForm() {
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId(CIM_ENTRYIMPORT);
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(16);
        params.put("BillFormId", this.getModel().getDataEntityType().getName());
        params.put("BillEntryId", "revenue_entry");
        showForm.setCustomParams(params);
        showForm.setCloseCallBack(new CloseCallBack(this, CIM_ENTRYIMPORT));
        this.getView().showForm(showForm);
    }

    /**
     * No return data from the import form means nothing is changed.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (CIM_ENTRYIMPORT.equals(e.getActionId())) {
            Map<String, Object> importReturnData = (Map) e.getReturnData();
            if (importReturnData == null) {
                return;
            }
            entryImportDataHandler(importReturnData);
        }
    }

    private void entryImportDataHandler(Map<String, Object> importReturnData) {
        String entryProp = "revenue_entry";
        // Only "cover" and "append" are handled. Any other value neither cleans nor clears the
        // grid, and it leaves dateSet empty, so existing dates are not checked for duplicates.
        Object imptMethod = importReturnData.get("imptmethod");
//        先拿到现有的收益计划revenuedate date
        Set<Date> dateSet = new HashSet<>(16);

//        1.规划值确认
        if ("cover".equals(imptMethod)) {
//            覆盖
        } else if ("append".equals(imptMethod)) {
//            追加：删除收益日期或收益计提金额为空的行
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryProp);
            // The loop walks backwards so that deleting row i does not shift rows it has yet to
            // visit. With 5 rows, deleting row 2 moves rows 3 and 4 down, but those were already
            // checked.
            for (int i = entryentity.size() - 1; i >= 0; i--) {
                DynamicObject entry = (DynamicObject)entryentity.get(i);
                if (EmptyUtil.isAnyoneEmpty(entry.get("revenuedate"), entry.get("revenuecalamount"))) {
                    this.getModel().deleteEntryRow(entryProp, i);
                    this.getView().updateView(entryProp);
                } else {
                    // Dates of the kept rows seed dateSet, so imported rows cannot repeat them.
                    dateSet.add((Date) entry.get("revenuedate"));
                }
            }
        }

//        2.数据校验
        List<Map<String, String>> rowDatas = (List) importReturnData.get("rowDatas");
//        验证流水号, 集合里面全部为同一个流水号, 且和表头的流水号一致
        Set<String> billnos = rowDatas.stream().map(o -> o.get("billno")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        // This rejection comes after the append-mode cleanup, so rows already deleted there stay
        // deleted.
        if (EmptyUtil.isNoEmpty(billnos) && billnos.size() > 1) {
//            导入的流水号非同一个，不允许导入
            this.getView().showMessage(CimFormResourceEnum.FinSubscribeImportPlugin_10.loadKDString());
            return;
        }
        // A single bill number must equal the header's. The return skips beginInit, and in cover
        // mode the entry is not cleared until these checks pass.
        if (EmptyUtil.isNoEmpty(billnos) && billnos.size() == 1 &&
                !billnos.toArray()[0].equals(this.getModel().getValue("billno"))) {
            this.getView().showMessage(CimFormResourceEnum.FinSubscribeImportPlugin_11.loadKDString());
            return;
        }
        // Clearing only happens after the bill number checks pass, so a rejected import leaves
        // cover-mode data in place.
        if ("cover".equals(imptMethod)) {
            this.getModel().deleteEntryData(entryProp);
        }
        this.getModel().beginInit();
        StringBuilder errorInfo = new StringBuilder();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryProp);
        // Accepted rows are numbered on from the current row count. With 3 existing rows the first
        // accepted import gets 4; in cover mode the grid is empty, so numbering starts at 1.
        int seq = entryentity.size();
        for (Map<String, String> row : rowDatas) {
            // Each row is created before it is checked and deleted if a check fails.
            int rowIndex = this.getModel().createNewEntryRow(entryProp);
            boolean isBreak = false;
            // The status is read before the key loop, because the date check depends on it
            // whatever order the keys come in.
            String revenueStat = row.get("revenuestate");
//            数据单个循环校验 遇到失败立即停止循环 seq
            try {
                // Only remark, decimal, status and date keys are written to the model; other keys
                // such as billno or excelrow are read but never set. The first failing check ends
                // the loop for this row.
                for (Map.Entry<String, String> r : row.entrySet()) {
                    String key = r.getKey();
                    String value = r.getValue();
                    IDataEntityProperty property = this.getModel().getProperty(key);
//                    对收益备注长度进行校验，超过则截断并提示，该行不导入
                    if ("revenueremark".equals(key)) {
                        String error = checkRemark(row, rowIndex, key, value, property);
                        isBreak = appendErrorInfo(error, errorInfo, entryProp, rowIndex);
                        if (isBreak) {
                            break;
                        }
                    }
//                    对收益计提金额进行校验, 小于等于0或超过上限不允许导入
                    if (property instanceof DecimalProp) {
                        String error = checkAmount(row, rowIndex, key, value);
                        isBreak = appendErrorInfo(error, errorInfo, entryProp, rowIndex);
                        if (isBreak) {
                            break;
                        }
                    }
//                    对收益状态进行转换, 1:已完成，0:未完成
                    if ("revenuestate".equals(key)) {
                        // Any value other than the done name becomes "0", including a missing or
                        // empty status.
                        String stat = RevenueStatEnum.DONE.getName().equals(revenueStat) ? "1" : "0";
                        this.getModel().setValue(key, stat, rowIndex);
                    }
//                    校验收益日期是否在区间内
                    if ("revenuedate".equals(key)) {
                        String error = checkRevenueDate(dateSet, row, rowIndex, value, property, revenueStat);
                        isBreak = appendErrorInfo(error, errorInfo, entryProp, rowIndex);
                        if (isBreak) {
                            break;
                        }
                    }

                }
//            校验成功 更新seq
                if (!isBreak) {
                    this.getModel().setValue("revenueseq", ++seq, rowIndex);
                }
            } catch (KDBizException bizExp) {
                this.getModel().deleteEntryRow(entryProp, rowIndex);
                String tips = CimFormResourceEnum.FinSubscribeImportPlugin_5.loadKDString(row.get("excelrow"), bizExp.getMessage());
                errorInfo.append(tips).append("\n");
                logger.info("EntryImport >> data >> " + bizExp);
            } catch (Exception e){
                this.getModel().deleteEntryRow(entryProp, rowIndex);
                String tips = CimFormResourceEnum.FinSubscribeImportPlugin_5.loadKDString(row.get("excelrow"), e.getMessage());
                errorInfo.append(tips).append("\n");
                logger.info("EntryImport >> data >> " + e.getMessage());
            }
        }
        // All row errors go into a single message after the loop, so good rows are kept even when
        // some rows fail.
        if (EmptyUtil.isNoEmpty(errorInfo.toString())) {
            this.getView().showMessage(CimFormResourceEnum.FinSubscribeImportPlugin_6.loadKDString(), errorInfo.toString(), MessageTypes.Default);
        }
        // The view is refreshed only after endInit, so the grid shows the final rows once.
        this.getModel().endInit();
        this.getView().updateView(entryProp);
    }


    /**
     * A non-empty error marks the row as failed and deletes it from the grid. The caller uses the
     * true result to stop processing that row.
     */
    private boolean appendErrorInfo(String error, StringBuilder errorInfo, String entryProp, int rowIndex) {
        if (EmptyUtil.isNoEmpty(error)) {
            errorInfo.append(error).append("\n");
            this.getModel().deleteEntryRow(entryProp, rowIndex);
            return true;
        }
        return false;
    }

    /**
     * An over-long remark is cut to the maximum length and still written, but an error is
     * returned, so the caller then deletes the row. For example, with a limit of 10 a 12-character
     * remark keeps its first 10 characters and fails the row.
     */
    private String checkRemark(Map<String, String> row, int rowIndex, String key, String value, IDataEntityProperty property) {
        StringBuilder errorInfo = new StringBuilder();
        TextAreaProp text = new TextAreaProp();
        if(property instanceof TextAreaProp) {
            text = (TextAreaProp)property;
        }
        if (text.getMaxLenth() > 0 && EmptyUtil.isNoEmpty(value) && value.length() > text.getMaxLenth()) {
            value = value.substring(0, text.getMaxLenth());
            String maxTip = CimFormResourceEnum.FinSubscribeImportPlugin_2.loadKDString(row.get("excelrow"), property.getDisplayName().getLocaleValue());
            errorInfo.append(maxTip).append("\n");
        }
        this.getModel().setValue(key, value, rowIndex);
        return errorInfo.toString();
    }

    /**
     * Accepts amounts greater than 0 and no more than 9999999999.99. "0" fails the first range
     * check, and "10000000000" fails the upper check. A non-number such as "abc", or a missing
     * value, makes the BigDecimal constructor throw, and that exception's message goes into the
     * row error.
     */
    private String checkAmount(Map<String, String> row, int rowIndex, String key, String value) {
        StringBuilder errorInfo = new StringBuilder();
        try {
            BigDecimal amount = new BigDecimal(value);
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(CimFormResourceEnum.FinSubscribeImportPlugin_3.loadKDString());
            }
            if (amount.compareTo(new BigDecimal("9999999999.99")) > 0) {
                throw new KDBizException(CimFormResourceEnum.FinSubscribeImportPlugin_8.loadKDString());
            }
            this.getModel().setValue(key, amount, rowIndex);
        } catch (Exception e) {
            String tips = CimFormResourceEnum.FinSubscribeImportPlugin_5.loadKDString(row.get("excelrow"), e.getMessage());
            errorInfo.append(tips).append("\n");
        }
        return errorInfo.toString();
    }

    /**
     * Returns an empty string when the date is accepted, and otherwise a single row error. The
     * date is written to the row and added to dateSet only after every check passes, so a rejected
     * date does not block a later row using the same date.
     */
    private String checkRevenueDate(Set<Date> dateSet, Map<String, String> row, int rowIndex, String value, IDataEntityProperty property, String revenueStat) {
        StringBuilder errorInfo = new StringBuilder();
        try {
            if (EmptyUtil.isEmpty(value)) {
                throw new KDBizException(CimFormResourceEnum.FinSubscribeImportPlugin_9.loadKDString());
            }
            String dateFormat = "yyyy-MM-dd";
            // SimpleDateFormat is lenient by default, so an out-of-range part such as month 13
            // rolls over into a later date instead of failing.
            SimpleDateFormat sf = new SimpleDateFormat(dateFormat);
            Date revenueDate = sf.parse(value);
            // A date already seen, whether from an existing row or an earlier accepted row in this
            // import, is rejected.
            if (dateSet.contains(revenueDate)) {
                throw new KDBizException(CimFormResourceEnum.FinSubscribeImportPlugin_7.loadKDString());
            }
//            收益状态为未完成要校验时间的准确性, 否则跳过后续校验
            if (RevenueStatEnum.NOTDO.getName().equals(revenueStat)) {
                String error = FinSubscribeFormHelper.checkRevePlanRevenueDate(this.getModel(), revenueDate, dateFormat);
                if (EmptyUtil.isNoEmpty(error)) {
                    throw new KDBizException(error);
                }
            }
            dateSet.add(revenueDate);
            this.getModel().setValue("revenuedate", revenueDate, rowIndex);
        } catch (KDBizException bizExp) {
            String tips = CimFormResourceEnum.FinSubscribeImportPlugin_5.loadKDString(row.get("excelrow"), bizExp.getMessage());
            errorInfo.append(tips).append("\n");
        } catch (Exception e) {
            // Parse failures and other non-business exceptions end up here and produce the generic
            // "bad value" message for the date field.
            String importTip = CimFormResourceEnum.FinSubscribeImportPlugin_4.loadKDString(row.get("excelrow"), property.getDisplayName().getLocaleValue());
            errorInfo.append(importTip).append("\n");
        }
        return errorInfo.toString();
    }
}
