/*
 * Lets the user pick an Excel file, checks that it matches the import template for a bill entry,
 * and hands the parsed rows back to the calling form. The caller passes "BillFormId" and
 * "BillEntryId" as custom parameters, and "download" opens the template download form for that
 * bill. upload parses the file row by row, collects required-field errors and rejects files with
 * gaps between data rows. Only a file with no errors is accepted: its rows go into the page cache
 * as JSON and "btn_upload" is enabled. Clicking that button runs uploadData, which returns the
 * cached rows and the chosen import method to the parent and closes the form.
 */
package kd.tmc.cim.formplugin.entryimport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 分录导入Excel
 *
 */
public class EntryImport extends AbstractFormPlugin implements UploadListener {

    private static Log logger = LogFactory.getLog(EntryImport.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnresetfile", "download", "btn_upload");
        // The upload listener sits on the image control "btnupload", while "btn_upload" is the
        // button that sends the parsed rows.
        Image fileLabel = (Image) this.getControl("btnupload");
        fileLabel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts with no file shown and the send button disabled, so rows can be sent only after a
        // file parses without errors.
        this.getView().setVisible(false, "filepanel");
        this.getView().setEnable(false, "btn_upload");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control contol = (Control)evt.getSource();
        String key = contol.getKey();
        switch(key) {
            case "download":
                FormShowParameter currShowParameter = this.getView().getFormShowParameter();
                // The template form gets the same BillFormId this form received, with TemplateType
                // "IMPT".
                String billFormId = (String)currShowParameter.getCustomParam("BillFormId");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_downloadtemplate");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("BillFormId", billFormId);
                showParameter.setCustomParam("TemplateType", "IMPT");
                this.getView().showForm(showParameter);
                break;
            case "btnresetfile":
                // Clears the chosen file and returns to the upload panel; the send button stays
                // disabled until another file parses.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(false, "filepanel");
                this.getView().setVisible(true, "uploadpanel");
                this.getView().setEnable(false, "btn_upload");
                break;
            case "btn_upload":
                this.uploadData();
                break;
            default:
                break;
        }

    }



    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object [] urls = evt.getUrls();
        // Only the first uploaded URL is read.
        String url = (String) urls[0];
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = service.getInputStream(url);
        // The row handler below fills these collections: data row indexes for the gap check,
        // required column indexes, error text, the column-to-key map and the parsed rows.
        List<Integer> dataIndexes = new ArrayList<>();
        List<Integer> mustInputIndexes = new ArrayList<>();
        StringBuffer errorInfo = new StringBuffer();
        Map<Integer, String> title = new HashMap<>();
        List<Map<String, String>> returnData = new ArrayList<>();
        final String billEntryId = (String)this.getView().getFormShowParameter().getCustomParam("BillEntryId");
        final String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");
        try {
            ExcelReader excelReader = new ExcelReader();
            excelReader.read(inputStream, new SheetHandler() {
                public void handleRow(ParsedRow row) {
                    // Row indexes are zero-based. Row 0 must name the entry or the bill in one of
                    // three ways: its first cell equals BillEntryId, or the text after " # " in
                    // the first cell equals BillEntryId or BillFormId, or the text after " # " in
                    // the second cell equals BillEntryId. Any other row 0 throws, and the catch
                    // below shows it as a parse error.
                    if (row.getRowNum() == 0) {
                        if (!row.isEmpty() && (row.get(0).equalsIgnoreCase(billEntryId) || (row.get(0).contains(" # ") && (row.get(0).split(" # ")[1].equalsIgnoreCase(billEntryId) || row.get(0).split(" # ")[1].equals(billFormId))) || (row.get(1).contains(" # ") && row.get(1).split(" # ")[1].equalsIgnoreCase(billEntryId)))) {
                            return;
                        }

                        throw new KDBizException(ResManager.loadKDString("模板格式错误, 请重新下载模板!", "EntryImport_1", "tmc-cim-formplugin", new Object[0]));
                    } else if (row.getRowNum() == 2) {
                        Map<Integer, String> rowTitle = row.getData();
                        rowTitle.forEach((colIndex, titleName) -> {
                            if (titleName.startsWith("*")) {
                                mustInputIndexes.add(colIndex);
                            }

                            String titleStr = titleName;
                            if (titleName.contains(" # ")) {
                                titleStr = titleName.split(" # ")[1];
                            }

                            title.put(colIndex, titleStr);
                        });
                    } else if (row.getRowNum() > 1 && !row.isEmpty() && row.getRowNum() != 3) {
                        dataIndexes.add(row.getRowNum());

                        // At most one message is added per row, naming the 1-based Excel row, so
                        // row index 6 is reported as row 7. Parsing continues, and the errors are
                        // shown after the stream is closed.
                        for (Integer index : mustInputIndexes) {
                            if (row.get(index) == null || "".equals(row.get(index))) {
                                String EntryImport_02 = String.format(ResManager.loadKDString("第 %s 行存在必录项未填写, 请补充完整。", "EntryImport_2", "tmc-cim-formplugin", new Object[0]), row.getRowNum() + 1);
                                errorInfo.append(EntryImport_02);
                                break;
                            }
                        }

                        Map<String, String> dataRow = new HashMap<>();
                        // excelrow records the 1-based Excel row number as text, next to one entry
                        // per titled column.
                        dataRow.put("excelrow", row.getRowNum() + 1 + "");
                        if (title.size() > 0) {
                            title.forEach((colIndex, key) -> {
                                dataRow.put(key, row.get(colIndex));
                            });
                            returnData.add(dataRow);
                        }

                    }
                }
            });
            // When nothing was parsed, any required-field errors are shown as details and the send
            // button keeps its state.
            if (returnData.size() < 1) {
                this.getView().showMessage(ResManager.loadKDString("未解析到有效数据。", "EntryImport_3", "tmc-cim-formplugin", new Object[0]), errorInfo.toString(), MessageTypes.Default);
                return;
            }

            // keep only the first row index of each consecutive run
            for(int i = dataIndexes.size() - 1; i > 0; --i) {
                if (dataIndexes.get(i) - dataIndexes.get(i - 1) <= 1) {
                    dataIndexes.remove(i);
                }
            }

            // More than one run left means blank rows sit between data rows. For example [4, 5, 6,
            // 9, 10] reduces to [4, 9], and the file is rejected through the KDBizException catch.
            if (dataIndexes.size() >= 2) {
                StringBuilder sb = new StringBuilder();
                Integer i = 1;
                Integer size = dataIndexes.size();
                Integer first = dataIndexes.get(0);
                Integer last = dataIndexes.get(i);

                while(i < size) {
                    ++first;
                    sb.append(first + 1).append("、");
                    if (first + 1 != last) {
                        continue;
                    }

                    ++i;
                    if (i >= size) {
                        break;
                    }

                    first = last;
                    last = dataIndexes.get(i);
                }

                sb.setLength(sb.length() - 1);
                throw new KDBizException(ResManager.loadKDString("存在为空的数据行, 请删除后再继续操作!", "EntryImport_4", "tmc-cim-formplugin", new Object[0]));
            }
        } catch (KDBizException e) {
            this.getView().setEnable(false, "btn_upload");
            this.getView().showMessage(ResManager.loadKDString("文档解析有误, 请检查!", "EntryImport_5", "tmc-cim-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
            logger.info("EntryImport >>> " + e.getMessage());
            return;
        } catch (Exception e) {
            this.getView().setEnable(false, "btn_upload");
            this.getView().showMessage(ResManager.loadKDString("文档解析异常, 请联系管理员!", "EntryImport_6", "tmc-cim-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
            logger.info("EntryImport >>> " + e.getMessage());
            return;
        } finally {
            try {
                // The stream is closed on every path, including the early returns.
                inputStream.close();
            } catch (IOException e) {
                logger.info("EntryImport >>> " + e.getMessage());
            }
        }

        // Required-field errors reject the whole file even though rows were parsed.
        if (errorInfo.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("文档解析有误, 请检查!", "EntryImport_5", "tmc-cim-formplugin", new Object[0]), errorInfo.toString(), MessageTypes.Default);
        } else {
            this.getView().setVisible(true, "filepanel");
            this.getView().setVisible(false, "uploadpanel");
            this.getModel().setValue("filename", url.substring(url.lastIndexOf(47) + 1));
            this.getModel().setValue("filepath", url);
            this.getView().setEnable(true, "btn_upload");
            String rowDatas = SerializationUtils.toJsonString(returnData);
            // The parsed rows are kept as JSON in the page cache under "rowDatas", where
            // uploadData reads them on the later button click.
            this.getPageCache().put("rowDatas", rowDatas);
            logger.info("EntryImport >> " + SerializationUtils.toJsonString(rowDatas));
        }
    }

    private void uploadData() {
        String rowDataString = this.getPageCache().get("rowDatas");
        // An empty cache sends nothing and leaves the form open.
        if (!EmptyUtil.isEmpty(rowDataString)) {
            List<Map<String, Object>> rowDatas = (List)SerializationUtils.fromJsonString(rowDataString, List.class);
            Object importMethod = this.getModel().getValue("imptmethod");
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("imptmethod", importMethod);
            returnData.put("rowDatas", rowDatas);
            // The parent receives a map holding the selected import method and the list of row
            // maps, each keyed by field key plus "excelrow".
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
