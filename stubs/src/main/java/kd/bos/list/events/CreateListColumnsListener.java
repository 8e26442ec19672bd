// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/** Told when a list builds its columns; may add columns. */
public interface CreateListColumnsListener {

    void createListColumns(BeforeCreateListColumnsArgs args);
}
