// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

/** The button that closed a confirm box. */
public enum MessageBoxResult {
    Yes,
    No,
    OK,
    Cancel
}
