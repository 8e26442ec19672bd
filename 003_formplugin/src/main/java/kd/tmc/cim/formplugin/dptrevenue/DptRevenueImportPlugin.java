/*
 * Imports the revenue_entry rows of a deposit revenue or interest record. After the entryimport
 * operation it opens the cim_entryimport modal with the bill and entry ids. When that modal closes
 * with a map, the returned rows are validated and written into the entry. The import mode decides
 * what happens to existing rows: append keeps complete rows and their dates, while cover clears
 * them once the bill-number checks pass. Each bad row is removed and reported by its Excel row
 * number, and all reports appear together in one message at the end.
 */
package kd.tmc.cim.formplugin.dptrevenue;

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
import kd.bos.dataentity.resource.ResManager;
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
import kd.tmc.cim.formplugin.finsubscribe.FinSubscribeImportPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款收益登记&计息记录导入
 */
public class DptRevenueImportPlugin extends AbstractBasePlugIn {

    private static Log logger = LogFactory.getLog(FinSubscribeImportPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "entryimport":
                showImportForm();
                break;
            default:
                break;
        }
    }

    /**
     * 组装参数打开分录展示弹窗
     */
    private void showImportForm() {
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("cim_entryimport");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        // The custom params tell the import form which bill type and which entry the rows belong
        // to.
        Map<String, Object> params = new HashMap(16);
        params.put("BillFormId", this.getModel().getDataEntityType().getName());
        params.put("BillEntryId", "revenue_entry");
        showForm.setCustomParams(params);
        // The action id cim_entryimport is what closedCallBack matches before handling the
        // returned data.
        showForm.setCloseCallBack(new CloseCallBack(this, "cim_entryimport"));
        this.getView().showForm(showForm);
    }

    /**
     * 导入弹窗关闭后处理返回的分录数据
     */
    public void closedCallBack(ClosedCallBackEvent e) {

        if ("cim_entryimport".equals(e.getActionId())) {
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            // A null return leaves the entry unchanged.
            if (data == null) {
                return;
            }
            this.entryImportDataHandler(data);
        }
    }

    /**
     * 分录导入数据处理
     */
    private void entryImportDataHandler(Map<String, Object> importReturnData) {
        String entryProp = "revenue_entry";
        Object imptMethod = importReturnData.get("imptmethod");

        // dateSet gathers revenue dates already in use so the date check can refuse repeats; only
        // append mode fills it from existing rows.
        Set<Date> dateSet = new HashSet<>(16);
        // 获取所有分录数据的收益日期 导入方式为追加,删除日期或收益重要信息不全的行
        if ("append".equals(imptMethod)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryProp);
            // Walking from the last row down keeps the remaining indices valid while incomplete
            // rows are deleted.
            for (int i = entryentity.size() - 1; i >= 0; i--) {
                DynamicObject entry = (DynamicObject) entryentity.get(i);
                if (EmptyUtil.isAnyoneEmpty(entry.get("revenuedate"), entry.get("revenuecalamount"))) {
                    this.getModel().deleteEntryRow(entryProp, i);
                    this.getView().updateView(entryProp);
                }
                // Every visited row's revenuedate is added, whether or not the row was deleted
                // just above.
                dateSet.add((Date) entry.get("revenuedate"));
            }
        }

        // Each row map pairs field keys with text values, plus excelrow, which is used in the
        // error messages.
        List<Map<String, String>> rowDatas = (List) importReturnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder();

        // 导入的编号不能有多个
        Set<String> billnos =
                rowDatas.stream().map(o -> o.get("billno")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        // Blank billno values are ignored, so rows carrying A, A and an empty value give the set
        // {A} and pass this check; two distinct numbers stop the whole import before any row is
        // touched.
        if (EmptyUtil.isNoEmpty(billnos) && billnos.size() > 1) {
            this.getView().
                    showMessage(ResManager.loadKDString("导入的编码字段存在多个,不能导入。", "DptRevenueImportPlugin_1",
                            "tmc-cim-formplugin", new Object[0]));
            return;
        }

        // 导入的编号存在时，须与当前单据编号一致，不一致提示
        if (EmptyUtil.isNoEmpty(billnos) && billnos.size() == 1
                && !billnos.toArray()[0].equals(this.getModel().getValue("billno"))) {
            this.getView().
                    showMessage(ResManager.loadKDString("存在导入的编码字段与当前单据编号不一致,不能导入。",
                            "DptRevenueImportPlugin_2", "tmc-cim-formplugin", new Object[0]));
            return;
        }
        // 导入方式为覆盖，编号校验通过后清空分录
        if ("cover".equals(imptMethod)) {
            // Clearing happens only after both number checks pass, so a rejected file leaves
            // existing rows intact in cover mode too.
            this.getModel().deleteEntryData(entryProp);
        }

        // 开始初始化数据，初始化时，不触发校验，不触发联动
        this.getModel().beginInit();
        // Each row gets a new entry line first; any failure deletes that line again by its index,
        // so only accepted rows remain.
        for (Map<String, String> row : rowDatas) {
            int rowIndex = this.getModel().createNewEntryRow(entryProp);
            // rowDate records the date this row added to dateSet, so a failure later in the same
            // row can take it back out; it stays null until revenuedate is accepted.
            Date rowDate = null;
            try {
                // 遍历行数据的每条内容（字段数据）
                for (Map.Entry<String, String> r : row.entrySet()) {
                    String key = r.getKey();
                    String value = r.getValue();
                    // Only three kinds of key are written: revenuedesc, decimal properties and
                    // revenuedate; any other column in the row gets no value here.
                    IDataEntityProperty property = this.getModel().getProperty(key);
                    // 摘要，文本超长
                    if ("revenuedesc".equals(key)) {
                        // If the property is not a TextAreaProp, a newly built one supplies the
                        // length limit instead.
                        TextAreaProp text = new TextAreaProp();
                        if (property instanceof TextAreaProp) {
                            text = (TextAreaProp) property;
                        }
                        // Over-long text is cut to the maximum length and the row still imports
                        // with a warning, e.g. a limit of 255 and 300 characters keeps the first
                        // 255.
                        if (text.getMaxLenth() > 0 && EmptyUtil.isNoEmpty(value) && value.length() > text.getMaxLenth()) {
                            value = value.substring(0, text.getMaxLenth());
                            String maxTip = String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段数据超出最大限制, " +
                                            "已截取有效部分。", "DptRevenueImportPlugin_3", "tmc-cim-formplugin",
                                    new Object[0]),
                                    row.get("excelrow"), property.getDisplayName().getLocaleValue());

                            errorInfo.append(maxTip).append("\n");
                        }
                        this.getModel().setValue(key, value, rowIndex);
                    }

                    // Every decimal field must lie in (0, 999999999.99]: 0 or a negative value is
                    // rejected, 0.01 and 999999999.99 pass, and 1000000000 is rejected;
                    // non-numeric text fails in the BigDecimal constructor and that message is
                    // reported.
                    if (property instanceof DecimalProp) {
                        try {
                            BigDecimal amount = new BigDecimal(value);
                            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                                throw new KDBizException(ResManager.loadKDString("金额数据必须大于0。", "DptRevenueImportPlugin_4",
                                        "tmc-cim-formplugin", new Object[0]));
                            }
                            if (amount.compareTo(new BigDecimal("999999999.99")) > 0) {
                                throw new KDBizException(ResManager.loadKDString("金额数值不能大于999999999.99。",
                                        "DptRevenueImportPlugin_5", "tmc-cim-formplugin", new Object[0]));
                            }
                            this.getModel().setValue(key, amount, rowIndex);
                        } catch (Exception e) {
                            // Removing rowDate takes back this row's date only if revenuedate was
                            // accepted earlier in this row's field loop.
                            dateSet.remove(rowDate);
                            this.getModel().deleteEntryRow(entryProp, rowIndex);
                            String tips = String.format(ResManager.loadKDString("第 %1$s 行: %2$s", "DptRevenueImportPlugin_6",
                                            "tmc-cim-formplugin", new Object[0]),
                                    row.get("excelrow"), e.getMessage());
                            errorInfo.append(tips).append("\n");
                            // 一行数据导入失败则不继续导入本行数据
                            break;
                        }
                    }

                    // 预计收益日期，不能相同
                    if ("revenuedate".equals(key)) {
                        try {
                            if (EmptyUtil.isEmpty(value)) {
                                throw new KDBizException(ResManager.loadKDString("预计收益日期不能为空。",
                                        "DptRevenueImportPlugin_7", "tmc-cim-formplugin",
                                        new Object[0]));
                            }
                            // Dates must be in yyyy-MM-dd form; a parse failure lands in the
                            // generic catch below and is reported as a format error on this field.
                            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = sf.parse(value);
                            // A date already in the set is rejected, which refuses
                            // duplicates within the file and against kept entries.
                            if (dateSet.contains(date)) {
                                throw new KDBizException(ResManager.loadKDString("预计收益日期不允许相等。",
                                        "DptRevenueImportPlugin_8", "tmc-cim-formplugin",
                                        new Object[0]));
                            }
                            Date intStartDate = (Date)this.getModel().getValue("intdate");
                            // Dates are checked, when present, against the header value date and
                            // the expiry date: revenue must fall within the deposit term.
                            if (EmptyUtil.isNoEmpty(intStartDate) && date.compareTo(intStartDate) < 0) {
                                throw new KDBizException(ResManager.loadKDString("预计收益日期不能小于存款起息日。",
                                        "DptRevenueImportPlugin_9", "tmc-cim-formplugin", new Object[0]));
                            }
                            // Both bounds are inclusive: a date equal to intdate or to expiredate
                            // is accepted, and an empty header date skips that bound.
                            Date expireDate = (Date)this.getModel().getValue("expiredate");
                            if (EmptyUtil.isNoEmpty(expireDate) && date.compareTo(expireDate) > 0) {
                                throw new KDBizException(ResManager.loadKDString("预计收益日期不能大于到期日。",
                                        "DptRevenueImportPlugin_10", "tmc-cim-formplugin", new Object[0]));
                            }
                            this.getModel().setValue(key, date, rowIndex);
                            // The date is added only after all checks pass, so a rejected row
                            // never blocks the same date on a later row.
                            dateSet.add(date);
                            rowDate = date;
                        } catch (KDBizException bizExp) {
                            // No dateSet removal is needed here because a failing date was never
                            // added.
                            this.getModel().deleteEntryRow(entryProp, rowIndex);
                            String tips =
                                    String.format(ResManager.loadKDString("第 %1$s 行: %2$s", "DptRevenueImportPlugin_6",
                                            "tmc-cim-formplugin", new Object[0]), row.get("excelrow"), bizExp.getMessage());
                            errorInfo.append(tips).append("\n");
                            // 一行数据导入失败则不继续导入本行数据
                            break;
                        } catch (Exception e) {
                            this.getModel().deleteEntryRow(entryProp, rowIndex);
                            String importTip =
                                    String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段, 输入数据格式有误!",
                                            "DptRevenueImportPlugin_11", "tmc-cim-formplugin", new Object[0]),
                                            row.get("excelrow"), property.getDisplayName().getLocaleValue());
                            errorInfo.append(importTip).append("\n");
                            // 一行数据导入失败则不继续导入本行数据
                            break;
                        }
                    }
                }
            } catch (KDBizException bizExp) {
                // The outer catches handle errors thrown outside the inner try blocks, such as
                // while setting the description, and likewise drop the row and its date.
                dateSet.remove(rowDate);
                this.getModel().deleteEntryRow(entryProp, rowIndex);
                String tips = String.format(ResManager.loadKDString("第 %1$s 行: %2$s", "DptRevenueImportPlugin_6",
                                "tmc-cim-formplugin", new Object[0]), row.get("excelrow"), bizExp.getMessage());
                errorInfo.append(tips).append("\n");
                logger.info("EntryImport >> data >> " + bizExp);
            } catch (Exception e) {
                dateSet.remove(rowDate);
                this.getModel().deleteEntryRow(entryProp, rowIndex);
                String tips = String.format(ResManager.loadKDString("第 %1$s 行: %2$s", "DptRevenueImportPlugin_6",
                                "tmc-cim-formplugin", new Object[0]), row.get("excelrow"), e.getMessage());
                errorInfo.append(tips).append("\n");
                logger.info("EntryImport >> data >> " + e.getMessage());
            }
        }

        // 输出错误信息
        if (EmptyUtil.isNoEmpty(errorInfo.toString())) {
            // All row problems, including truncation warnings for rows that still imported, are
            // shown once, with the collected lines as the detail text.
            this.getView().showMessage(ResManager.loadKDString("部分数据导入异常。请点击“展示详情”查看。",
                    "DptRevenueImportPlugin_12", "tmc-cim-formplugin", new Object[0]),
                    errorInfo.toString(), MessageTypes.Default);
        }

        // endInit pairs with beginInit; the early returns above come before beginInit, so init
        // mode is entered and left only on this path.
        this.getModel().endInit();
        this.getView().updateView(entryProp);
    }
}
