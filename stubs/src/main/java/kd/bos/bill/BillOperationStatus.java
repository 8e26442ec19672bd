// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.bill;

/** Status of the bill shown in a bill form. */
public enum BillOperationStatus {
    EDIT,
    VIEW
}
