// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.host.ops;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The running operations of this thread, innermost on top. A frame keeps what must be undone if
 * its operation rolls back (changes kept outside the store, such as link records); a frame that
 * succeeds hands them to its parent, so an outer rollback undoes them too.
 */
public final class OpFrame {
    private static final ThreadLocal<Deque<OpFrame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private final List<Runnable> undo = new ArrayList<>();

    private OpFrame() {
    }

    public static OpFrame begin() {
        OpFrame frame = new OpFrame();
        FRAMES.get().push(frame);
        return frame;
    }

    /** Records how to undo a change made inside the current operation, if there is one. */
    public static void recordUndo(Runnable action) {
        OpFrame top = FRAMES.get().peek();
        if (top != null) {
            top.undo.add(action);
        }
    }

    /** Ends this frame: on failure its changes are undone, on success they pass to the parent. */
    public void end(boolean success) {
        Deque<OpFrame> frames = FRAMES.get();
        frames.remove(this);
        if (!success) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
            return;
        }
        OpFrame parent = frames.peek();
        if (parent != null) {
            parent.undo.addAll(undo);
        }
    }
}
