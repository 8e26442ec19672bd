// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.db.tx;

import kd.bos.host.Transactions;

/** Transaction scopes, run in line on the store. */
public class TX {

    /** Joins the open scope, or opens one when none is open. */
    public static TXHandle required() {
        return new TXHandle(Transactions.begin(false));
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** Opens a new scope of its own. */
    public static TXHandle requiresNew() {
        return new TXHandle(Transactions.begin(true));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
