// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.property;

/** A multi-line text field with an optional maximum length (0: none). */
public class TextAreaProp extends TextProp {
    private int maxLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
