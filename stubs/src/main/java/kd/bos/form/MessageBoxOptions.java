// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

/** Buttons of a confirm box. */
public enum MessageBoxOptions {
    YesNo,
    OKCancel
}
