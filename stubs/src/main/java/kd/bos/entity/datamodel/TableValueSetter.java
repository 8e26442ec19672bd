// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Rows of values for a batch of new entry rows: the field names, then one value array per row. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    /** Value of the named field in the given row, or null when the row has no such field. */
    public Object getValue(String field, int rowIndex) {
        int col = fields.indexOf(field);
        Object[] row = rows.get(rowIndex);
        return col < 0 || col >= row.length ? null : row[col];
    }
}
