// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** Resource texts: the stand-in has one language, so a text is its own translation. */
public class ResManager {

    /** Returns the text; with arguments, they are put in its %s places. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (RuntimeException e) {
            return text;
        }
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }
}
