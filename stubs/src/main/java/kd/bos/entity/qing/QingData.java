// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One page of analysis rows; the data index maps a column key to its position in a row. */
public class QingData {

    private Map<String, Integer> dataindex = new HashMap<>();
    private List<Object[]> rows = new ArrayList<>();

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
