// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/** The open views of the session, by page id. */
public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new LinkedHashMap<>();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view with this page id, or null when none is open. */
    public synchronized IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** Records an opened view (done by the view). */
    public synchronized void register(IFormView view) {
        views.put(view.getPageId(), view);
    }

    /** Forgets a closed view (done by the view). */
    public synchronized void unregister(IFormView view) {
        views.remove(view.getPageId());
    }
}
