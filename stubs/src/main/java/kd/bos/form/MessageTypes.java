// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

/** Kind of a message box. */
public enum MessageTypes {
    Default
}
