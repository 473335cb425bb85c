// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.logging;

public class LogFactory {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        }
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
