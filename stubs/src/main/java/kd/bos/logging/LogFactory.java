// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.logging;

import java.io.PrintStream;

/**
 * Loggers writing to standard error: errors always, info only when the system property
 * "host.log" is "info".
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            info(message, new Object[0]);
        }

        @Override
        public void info(String message, Object... args) {
            if ("info".equalsIgnoreCase(System.getProperty("host.log"))) {
                write(System.err, "INFO", message, args);
            }
        }

        @Override
        public void error(String message) {
            error(message, new Object[0]);
        }

        @Override
        public void error(String message, Throwable t) {
            error(message, new Object[]{t});
        }

        @Override
        public void error(String message, Object... args) {
            write(System.err, "ERROR", message, args);
        }

        private void write(PrintStream out, String level, String message, Object... args) {
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(message);
            int next = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && next < args.length) {
                sb.append(text, from, at).append(args[next++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            // A Throwable shows only when it is the last argument left after the "{}" places, and
            // then only by its toString, without the stack trace a real logger prints.
            Throwable t = args != null && args.length > next && args[args.length - 1] instanceof Throwable
                    ? (Throwable) args[args.length - 1] : null;
            out.println("[" + level + "] " + name + ": " + sb + (t != null ? " - " + t : ""));
        }
    }
}
