// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.entity;

/** A text in the current language; the stand-in keeps one language. */
public class LocaleString {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
