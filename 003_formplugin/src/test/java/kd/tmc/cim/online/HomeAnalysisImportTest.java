/*
 * Tests the home-page expiry warning forms, the Qing analysis charts with their drill-through to
 * bill lists, and the revenue plan's entry import from an uploaded spreadsheet, each loading
 * home.json through OnlineDepositBankTest. Expiry dates are moved relative to today and saved
 * before a warning form is opened, and chart rows are gathered into a sorted map with amounts as
 * plain strings. The import test builds a minimal xlsx in memory, uploads it to the attachment
 * file service and drives the import form that the plan's operation opens.
 */
package kd.tmc.cim.online;

import static kd.tmc.cim.online.OnlineDepositBankTest.bill;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.qing.QingData;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.forms.Forms;
import kd.bos.host.forms.HostFormView;
import kd.bos.host.lists.QingAnalysis;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Home-page expiry warnings, the analysis charts' data and the entry import from Excel. */
public class HomeAnalysisImportTest {

    private static void expiresIn(String entity, String billNo, int days) {
        DynamicObject bill = bill(entity, billNo);
        // Counted from the start of today in the system time zone, so the window checks hold
        // whatever day the test runs.
        bill.set("expiredate", Date.from(LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static List<String> warned(HostFormView form) {
        DynamicObjectCollection rows = form.getModel().getEntryEntity("entryentity");
        // Sorted so the assertions don't depend on entry row order.
        return rows.stream().map(r -> r.getString("billno")).sorted().toList();
    }

    @Test
    public void openedWarningsListWhatExpiresToday() {
        OnlineDepositBankTest.load("home.json");
        // With the loaded dates, each form opens listing only the bill that expires today.
        assertEquals(List.of("HD1"), warned(Forms.open("cim_depositexpirewarn", null)));
        assertEquals(List.of("HF1"), warned(Forms.open("cim_finsubexpirewarn", null)));
    }

    @Test
    public void expiryWarningsListWhatExpiresWithinTheWindow() throws IOException {
        OnlineDepositBankTest.load("home.json");
        expiresIn("cim_deposit", "HD1", 10);
        expiresIn("cim_deposit", "HD2", 100);
        expiresIn("cim_deposit", "HD3", 5);
        expiresIn("cim_finsubscribe", "HF1", 3);
        expiresIn("cim_finsubscribe", "HF2", 2);
        HostFormView deposits = Forms.open("cim_depositexpirewarn", null);
        HostFormView subs = Forms.open("cim_finsubexpirewarn", null);
        for (HostFormView form : List.of(deposits, subs)) {
            // With a custom 30-day window, HD1 at 10 days and HF1 at 3 days are listed, HD2 at 100
            // days falls outside, and HD3 and HF2 are left out though inside 30 days.
            form.setValue("expireday", "customday");
            form.setValue("day", 30);
            form.click("refresh_btn");
        }
        assertEquals(List.of("HD1"), warned(deposits));
        assertEquals(List.of("HF1"), warned(subs));
        // Clicking the bill number in row 0 opens that bill; the shown parameter is a
        // BillShowParameter whose pk is HD1's id.
        deposits.hyperLinkClick("entryentity", "billno", 0);
        assertEquals(bill("cim_deposit", "HD1").getPkValue(),
                ((kd.bos.bill.BillShowParameter) deposits.getShownForms().get(0)).getPkId());

        // 400 is outside 1 to 365 days, so refresh only adds a tip, read as the last message.
        deposits.setValue("day", 400);
        deposits.click("refresh_btn");
        assertEquals("tip: 请填写提前预警天数，范围为1~365天", deposits.getMessages().get(deposits.getMessages().size() - 1));
    }

    private static Map<String, Object> chart(String formId) {
        QingAnalysis analysis = QingAnalysis.open(formId);
        // Two columns per chart: the loop reads row[0] as the institution name and row[1] as the
        // amount.
        assertEquals(2, analysis.getMeta().getColumns().size());
        QingData data = analysis.getData();
        Map<String, Object> rows = new TreeMap<>();
        for (Object[] row : data.getRows()) {
            // stripTrailingZeros then toPlainString turns 1700.00 into 1700 rather than 1.7E+3, so
            // the expected maps can use plain strings.
            rows.put((String) row[0], ((java.math.BigDecimal) row[1]).stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    @Test
    public void analysisChartsSumRemainingAmountsByInstitution() throws IOException {
        OnlineDepositBankTest.load("home.json");
        // 1000 CNY + 100 USD at 7, both under the bank category; HD3 is not audited
        assertEquals(Map.of("招商银行", "1700"), chart("cim_depositanalysis"));
        assertEquals(Map.of("信托公司", "2000"), chart("cim_noticedepositanalysis"));
        // HF3 redeems by copies: 1000 copies at 1.5
        assertEquals(Map.of("招商银行", "3000", "信托公司", "1500"), chart("cim_finbalanceanalysis"));
    }

    @Test
    public void chartClicksOpenTheListOfTheLinkedBills() throws IOException {
        OnlineDepositBankTest.load("home.json");
        Map<String, String> clicked = Map.of("cim_depositanalysis", "HD2", "cim_noticedepositanalysis", "HN1",
                "cim_finbalanceanalysis", "HF3");
        clicked.forEach((formId, billNo) -> {
            QingAnalysis analysis = QingAnalysis.open(formId);
            // The chart's linkage form key is JSON whose FormId names the list to open; firing it
            // with the clicked bill's id opens that list showing just that bill.
            String linked = JSON.parseObject(analysis.getLinkageInfo("chart").get(0).getFormKey()).getString("FormId");
            analysis.fireLinkage(List.of(String.valueOf(OnlineDepositBankTest.id(linked, billNo))), linked, "tmc");
            // The linked list appears as a shown form of the analysis view and has to be opened
            // from there before its rows can be read.
            ListView list = (ListView) analysis.getView().openShownForm(analysis.getView().getShownForms().get(0));
            assertEquals(formId, List.of(billNo), list.getRows().stream().map(r -> r.getString("billno")).toList());
        });
    }

    private static byte[] xlsx(String[][] rows) throws IOException {
        // Only the worksheet part is written, with inline-string cells, so no shared-strings part
        // is needed; single-letter references allow at most 26 columns.
        StringBuilder sheet = new StringBuilder("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        for (int r = 0; r < rows.length; r++) {
            sheet.append("<row r=\"").append(r + 1).append("\">");
            for (int c = 0; c < rows[r].length; c++) {
                // Column letter is 'A' plus the index and the row is r plus 1, so row 0, column 1
                // becomes B1.
                sheet.append("<c r=\"").append((char) ('A' + c)).append(r + 1).append("\" t=\"inlineStr\"><is><t>")
                        .append(rows[r][c]).append("</t></is></c>");
            }
            sheet.append("</row>");
        }
        sheet.append("</sheetData></worksheet>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip before toByteArray writes its central directory, so the archive is
        // complete.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(sheet.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    @Test
    public void entryImportFillsTheRevenueEntryFromExcel() throws IOException {
        OnlineDepositBankTest.load("home.json");
        // nanoTime keeps the upload path unique, so a file from another run is not reused.
        String url = "/cim/online/revenue-" + System.nanoTime() + ".xlsx";
        // Row 1 names the entry and its caption, row 3 gives each field as key # key with a
        // leading * marking it required, row 4 the captions, and data starts at row 5.
        FileServiceFactory.getAttachmentFileService().upload(url, new ByteArrayInputStream(xlsx(new String[][]{
                {"revenue_entry", "收益计划"}, {"", ""}, {"*revenuedate # revenuedate", "*revenuecalamount # revenuecalamount"},
                {"预计收益日期", "预计收益金额"}, {"2024-06-30", "15.5"}, {"2024-12-31", "16"}})));
        HostFormView plan = Forms.open("cim_dptrevenue_plan", "HD1");
        plan.invokeOperation("entryimport");
        HostFormView importForm = plan.openShownForm(plan.getShownForms().get(0));
        // With the cover method the entry ends up holding just the two imported rows.
        importForm.setValue("imptmethod", "cover");
        importForm.upload("btnupload", url);
        importForm.click("btn_upload");
        DynamicObjectCollection entry = plan.getModel().getEntryEntity("revenue_entry");
        assertEquals(2, entry.size());
        assertEquals(0, new java.math.BigDecimal("15.5").compareTo(entry.get(0).getBigDecimal("revenuecalamount")));

        String bad = "/cim/online/bad-" + System.nanoTime() + ".xlsx";
        FileServiceFactory.getAttachmentFileService().upload(bad, new ByteArrayInputStream(xlsx(new String[][]{
                {"revenue_entry"}, {""}, {"*revenuedate # revenuedate", "revenuedesc # revenuedesc"}, {"日期", "摘要"}, {"", "缺日期"}})));
        // A second import form is opened from the plan; the upload alone triggers parsing, and row
        // 5, missing its required date, is reported in the last message.
        HostFormView second = plan.openShownForm(plan.getShownForms().get(0));
        second.upload("btnupload", bad);
        assertEquals("message: 文档解析有误, 请检查! | 第 5 行存在必录项未填写, 请补充完整。",
                second.getMessages().get(second.getMessages().size() - 1));
    }
}
