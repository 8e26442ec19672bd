// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.datamodel;

/** One selected row of a list: the primary key, and the bill number, or number and name (basedata). */
public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final String billNo;
    private final String number;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue, String billNo, String number, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
        this.number = number;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ListSelectedRow{" + primaryKeyValue + ", " + (billNo != null ? billNo : number) + "}";
    }
}
