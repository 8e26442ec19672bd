// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

/** Receives the rows of a sheet, one by one, as the reader parses them. */
public abstract class SheetHandler {

    public abstract void handleRow(ParsedRow row);

    /** A parsed row: its 0-based row number and its non-blank cells by 0-based column index. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = new TreeMap<>(data);
        }

        public int getRowNum() {
            return rowNum;
        }

        /** The cell text, or null when the cell is blank. */
        public String get(int columnIndex) {
            return data.get(columnIndex);
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }
}
