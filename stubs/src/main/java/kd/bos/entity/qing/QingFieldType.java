// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.qing;

/** Kinds of analysis columns, with their numeric codes. */
public enum QingFieldType {
    String(1),
    Number(2);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
