// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.orm.query;

/** Compare operators of filters. */
public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";

    private QCP() {
    }
}
