// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.form.events;

/** Hears clicks on hyperlink cells. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
