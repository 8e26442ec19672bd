// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Receives clicks on a control (a button, or the button of a field). */
public interface ClickListener {
    void click(EventObject evt);
}
