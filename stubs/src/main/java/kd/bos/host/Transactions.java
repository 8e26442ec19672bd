// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Transaction scopes over the store, run in line. A new scope remembers the store as it was before
 * its first write (a snapshot); rolling it back puts that state back. A joined scope shares the
 * scope it joined: marking it for rollback rolls back that scope.
 */
public final class Transactions {

    private static final class Frame {
        Frame root;
        boolean rollback;
        Object snapshot;
    }

    private static final Deque<Frame> STACK = new ArrayDeque<>();

    private Transactions() {
    }

    /** Opens a scope: a new one, or one joined to the open scope (a new one when none is open). */
    public static synchronized Object begin(boolean requiresNew) {
        Frame f = new Frame();
        f.root = !requiresNew && !STACK.isEmpty() ? STACK.peek().root : f;
        STACK.push(f);
        return f;
    }

    public static synchronized void markRollback(Object scope) {
        ((Frame) scope).root.rollback = true;
    }

    /** Closes a scope; a new scope marked for rollback puts the store back as it was. */
    public static synchronized void end(Object scope) {
        Frame f = (Frame) scope;
        if (!STACK.remove(f)) {
            return;
        }
        if (f.root == f && f.rollback && f.snapshot != null) {
            Store.restore(f.snapshot);
        }
    }

    /** Called before every write: scopes that have not yet written remember the current state. */
    public static synchronized void beforeWrite() {
        Object snapshot = null;
        for (Frame f : STACK) {
            if (f.root == f && f.snapshot == null) {
                if (snapshot == null) {
                    snapshot = Store.snapshot();
                }
                f.snapshot = snapshot;
            }
        }
    }

    /** Forgets all open scopes (on a store reset). */
    static synchronized void clear() {
        STACK.clear();
    }
}
