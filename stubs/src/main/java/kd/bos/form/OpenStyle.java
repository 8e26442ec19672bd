// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form;

/** Where and how a form is opened. */
public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
