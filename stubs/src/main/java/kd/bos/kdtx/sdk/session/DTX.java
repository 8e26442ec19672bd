// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.kdtx.sdk.session;

import kd.bos.db.DBRoute;

/** Starts distributed transactions. There is one store, so the route only names it. */
public final class DTX {
    private DTX() {
    }

    /** A new distributed transaction of the business type; it runs when its handle is closed. */
    public static DTXHandle requiresNew(String businessType, DBRoute route, boolean async) {
        return new DTXHandle(businessType);
    }
}
