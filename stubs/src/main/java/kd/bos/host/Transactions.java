// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Transaction scopes over the store, run in line. A new scope remembers the store as it was before
 * its first write (a snapshot); rolling it back puts that state back. A joined scope shares the
 * scope it joined: marking it for rollback rolls back that scope. A new scope (requiresNew) opened
 * inside another that finishes keeps its writes: the rows it changed are written again when an
 * enclosing scope rolls back. A nested scope (an operation run inside another, a distributed
 * transaction run in line) rolls back on its own but keeps nothing: what it wrote goes with the
 * enclosing scope.
 */
public final class Transactions {

    private static final class Frame {
        Frame root;
        boolean rollback;
        boolean keeps;
        Object snapshot;
        /** Rows that new scopes inside this one kept, in the order they finished. */
        final List<Object> kept = new ArrayList<>();
    }

    private static final Deque<Frame> STACK = new ArrayDeque<>();

    private Transactions() {
    }

    /** Opens a scope: a new one, or one joined to the open scope (a new one when none is open). */
    public static synchronized Object begin(boolean requiresNew) {
        Frame f = new Frame();
        f.root = !requiresNew && !STACK.isEmpty() ? STACK.peek().root : f;
        f.keeps = requiresNew;
        STACK.push(f);
        return f;
    }

    /** Opens a nested scope: it rolls back on its own, and when it finishes its writes go with the enclosing scope. */
    public static synchronized Object beginNested() {
        Frame f = new Frame();
        f.root = f;
        STACK.push(f);
        return f;
    }

    public static synchronized void markRollback(Object scope) {
        ((Frame) scope).root.rollback = true;
    }

    /**
     * Closes a scope. A new scope marked for rollback puts the store back as it was, then writes
     * again the rows that scopes inside it kept; a requiresNew scope that finishes and wrote hands
     * the rows it changed to the enclosing scopes, to be kept when they roll back.
     */
    public static synchronized void end(Object scope) {
        Frame f = (Frame) scope;
        if (!STACK.remove(f) || f.root != f || f.snapshot == null) {
            return;
        }
        if (f.rollback) {
            Store.restore(f.snapshot);
            f.kept.forEach(Store::apply);
            return;
        }
        if (!f.keeps) {
            return;
        }
        Object changes = null;
        for (Frame outer : STACK) {
            if (outer.root == outer && outer.snapshot != null) {
                if (changes == null) {
                    changes = Store.changesSince(f.snapshot);
                }
                outer.kept.add(changes);
            }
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
