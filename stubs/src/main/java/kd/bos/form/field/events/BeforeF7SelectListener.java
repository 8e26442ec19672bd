// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.field.events;

/** Hears that a basedata field is about to show its selection list. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
