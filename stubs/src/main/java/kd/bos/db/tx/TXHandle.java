// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.db.tx;

import kd.bos.host.Transactions;

/** An open transaction scope; closing commits it unless it was marked for rollback. */
public class TXHandle implements AutoCloseable {
    private final Object scope;
    private boolean closed;

    /** A handle on a scope of the host's Transactions (TX opens them; the host opens its nested ones). */
    public TXHandle(Object scope) {
        this.scope = scope;
    }

    /** Makes closing roll the scope back (a joined scope rolls back the scope it joined). */
    public void markRollback() {
        Transactions.markRollback(scope);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Transactions.end(scope);
        }
    }
}
