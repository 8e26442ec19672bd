// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.common.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Writes payment trace log entries to standard error, one line per entry, with time and source. */
public final class PayLogger {
    private final String source;

    private PayLogger(String source) {
        this.source = source;
    }

    public static PayLogger create(Class<?> owner) {
        return new PayLogger(owner.getSimpleName());
    }

    public void logBatch(List<String> entries) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (String entry : entries) {
            System.err.println(time + " " + source + " " + entry);
        }
    }
}
