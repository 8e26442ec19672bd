// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.bill;

/** Status a form is opened in. */
public enum OperationStatus {
    ADDNEW(0),
    EDIT(1),
    VIEW(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
