// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

/** How a shown form is displayed. */
public enum ShowType {
    MainNewTabPage,
    Modal,
    NonModal
}
