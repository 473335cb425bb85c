// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.dataentity.resource;

/** One language: the default text is the text. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
