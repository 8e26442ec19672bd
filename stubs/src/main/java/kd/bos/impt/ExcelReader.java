// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.impt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the first sheet of an .xlsx workbook (a zip of XML parts) and hands each row present in
 * the sheet to a {@link SheetHandler}, in sheet order. Cell values are given as text: shared and
 * inline strings as written, numbers in plain notation, numbers in a date format as yyyy-MM-dd
 * (yyyy-MM-dd HH:mm:ss when they carry a time), booleans as TRUE/FALSE.
 */
public class ExcelReader {

    private static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    public void read(InputStream in, SheetHandler handler) throws IOException {
        Map<String, byte[]> parts = unzip(in);
        if (parts.isEmpty()) {
            throw new IOException("the file is not an .xlsx workbook");
        }
        try {
            List<String> sharedStrings = parts.containsKey("xl/sharedStrings.xml")
                    ? readSharedStrings(parts.get("xl/sharedStrings.xml")) : new ArrayList<>();
            List<Boolean> dateStyles = parts.containsKey("xl/styles.xml")
                    ? readDateStyles(parts.get("xl/styles.xml")) : new ArrayList<>();
            byte[] sheet = parts.get(firstSheetPath(parts));
            if (sheet == null) {
                throw new IOException("the workbook has no sheet");
            }
            readSheet(sheet, sharedStrings, dateStyles, handler);
        } catch (XMLStreamException e) {
            throw new IOException("the workbook cannot be parsed: " + e.getMessage(), e);
        }
    }

    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    String name = entry.getName().startsWith("/") ? entry.getName().substring(1) : entry.getName();
                    parts.put(name, zip.readAllBytes());
                }
            }
        }
        return parts;
    }

    private static XMLStreamReader reader(byte[] xml) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        return factory.createXMLStreamReader(new ByteArrayInputStream(xml));
    }

    /** The part name of the workbook's first sheet, found through the workbook relations. */
    private static String firstSheetPath(Map<String, byte[]> parts) throws XMLStreamException {
        String fallback = "xl/worksheets/sheet1.xml";
        byte[] workbook = parts.get("xl/workbook.xml");
        byte[] rels = parts.get("xl/_rels/workbook.xml.rels");
        if (workbook == null || rels == null) {
            return fallback;
        }
        String relId = null;
        XMLStreamReader r = reader(workbook);
        while (r.hasNext() && relId == null) {
            if (r.next() == XMLStreamConstants.START_ELEMENT && "sheet".equals(r.getLocalName())) {
                relId = r.getAttributeValue(REL_NS, "id");
            }
        }
        if (relId == null) {
            return fallback;
        }
        r = reader(rels);
        while (r.hasNext()) {
            if (r.next() == XMLStreamConstants.START_ELEMENT && "Relationship".equals(r.getLocalName())
                    && relId.equals(r.getAttributeValue(null, "Id"))) {
                String target = r.getAttributeValue(null, "Target");
                return target.startsWith("/") ? target.substring(1) : "xl/" + target;
            }
        }
        return fallback;
    }

    private static List<String> readSharedStrings(byte[] xml) throws XMLStreamException {
        List<String> strings = new ArrayList<>();
        XMLStreamReader r = reader(xml);
        StringBuilder text = null;
        boolean inText = false;
        int phonetic = 0;
        while (r.hasNext()) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                switch (r.getLocalName()) {
                    case "si" -> text = new StringBuilder();
                    case "rPh" -> phonetic++;
                    case "t" -> inText = phonetic == 0;
                    default -> { }
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                switch (r.getLocalName()) {
                    case "si" -> strings.add(text == null ? "" : text.toString());
                    case "rPh" -> phonetic--;
                    case "t" -> inText = false;
                    default -> { }
                }
            } else if (inText && text != null && (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)) {
                text.append(r.getText());
            }
        }
        return strings;
    }

    /** For each cell style (cellXfs, by index), whether its number format shows a date. */
    private static List<Boolean> readDateStyles(byte[] xml) throws XMLStreamException {
        Map<Integer, String> customFormats = new HashMap<>();
        List<Boolean> dateStyles = new ArrayList<>();
        XMLStreamReader r = reader(xml);
        boolean inCellXfs = false;
        while (r.hasNext()) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                switch (r.getLocalName()) {
                    case "numFmt" -> customFormats.put(Integer.parseInt(r.getAttributeValue(null, "numFmtId")),
                            r.getAttributeValue(null, "formatCode"));
                    case "cellXfs" -> inCellXfs = true;
                    case "xf" -> {
                        if (inCellXfs) {
                            String id = r.getAttributeValue(null, "numFmtId");
                            int fmt = id == null ? 0 : Integer.parseInt(id);
                            dateStyles.add(isDateFormat(fmt, customFormats.get(fmt)));
                        }
                    }
                    default -> { }
                }
            } else if (event == XMLStreamConstants.END_ELEMENT && "cellXfs".equals(r.getLocalName())) {
                inCellXfs = false;
            }
        }
        return dateStyles;
    }

    /** Built-in date formats, or a custom format with date parts outside quotes and brackets. */
    private static boolean isDateFormat(int id, String code) {
        if ((id >= 14 && id <= 22) || (id >= 27 && id <= 36) || (id >= 45 && id <= 47) || (id >= 50 && id <= 58)) {
            return true;
        }
        if (code == null) {
            return false;
        }
        String plain = code.replaceAll("\"[^\"]*\"", "").replaceAll("\\[[^\\]]*\\]", "").toLowerCase();
        return plain.matches(".*[ymdhs].*") && !plain.contains("general");
    }

    private static void readSheet(byte[] xml, List<String> sharedStrings, List<Boolean> dateStyles,
            SheetHandler handler) throws XMLStreamException {
        XMLStreamReader r = reader(xml);
        int rowNum = -1;
        Map<Integer, String> cells = null;
        int column = -1;
        String cellType = null;
        boolean dateCell = false;
        StringBuilder value = null;
        boolean inValue = false;
        while (r.hasNext()) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                switch (r.getLocalName()) {
                    case "row" -> {
                        String ref = r.getAttributeValue(null, "r");
                        rowNum = ref != null ? Integer.parseInt(ref) - 1 : rowNum + 1;
                        cells = new LinkedHashMap<>();
                        column = -1;
                    }
                    case "c" -> {
                        String ref = r.getAttributeValue(null, "r");
                        column = ref != null ? columnIndex(ref) : column + 1;
                        cellType = r.getAttributeValue(null, "t");
                        String style = r.getAttributeValue(null, "s");
                        int styleIndex = style == null ? 0 : Integer.parseInt(style);
                        dateCell = styleIndex < dateStyles.size() && dateStyles.get(styleIndex);
                        value = new StringBuilder();
                    }
                    case "v", "t" -> inValue = value != null;
                    default -> { }
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                switch (r.getLocalName()) {
                    case "v", "t" -> inValue = false;
                    case "c" -> {
                        String text = cellText(cellType, value.toString(), sharedStrings, dateCell);
                        if (cells != null && !text.isEmpty()) {
                            cells.put(column, text);
                        }
                        value = null;
                    }
                    case "row" -> {
                        handler.handleRow(new SheetHandler.ParsedRow(rowNum, cells));
                        cells = null;
                    }
                    default -> { }
                }
            } else if (inValue && (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)) {
                value.append(r.getText());
            }
        }
    }

    private static String cellText(String type, String raw, List<String> sharedStrings, boolean dateCell) {
        if ("s".equals(type)) {
            return raw.isEmpty() ? "" : sharedStrings.get(Integer.parseInt(raw.trim()));
        }
        if ("b".equals(type)) {
            return "1".equals(raw.trim()) ? "TRUE" : "FALSE";
        }
        if ((type == null || "n".equals(type)) && !raw.isBlank()) {
            BigDecimal number = new BigDecimal(raw.trim());
            if (dateCell) {
                return dateText(number);
            }
            number = number.round(MathContext.DECIMAL64).stripTrailingZeros();
            return number.signum() == 0 ? "0" : number.toPlainString();
        }
        return raw;
    }

    /** A date serial (days since 1899-12-30, the fraction being the time of day) as text. */
    private static String dateText(BigDecimal serial) {
        long days = serial.longValue();
        long seconds = serial.subtract(BigDecimal.valueOf(days)).multiply(BigDecimal.valueOf(86400))
                .setScale(0, RoundingMode.HALF_UP).longValue();
        LocalDateTime time = LocalDate.of(1899, 12, 30).plusDays(days).atStartOfDay().plusSeconds(seconds);
        return seconds == 0 ? time.toLocalDate().toString()
                : time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** "C7" gives 2: the 0-based column of a cell reference. */
    private static int columnIndex(String cellRef) {
        int index = 0;
        for (char ch : cellRef.toCharArray()) {
            if (!Character.isLetter(ch)) {
                break;
            }
            index = index * 26 + (Character.toUpperCase(ch) - 'A' + 1);
        }
        return index - 1;
    }
}
