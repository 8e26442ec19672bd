// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

/** What an analysis data set holds: its entities and columns. */
public class QingMeta {

    private final List<EntryEntity> entryEntities = new ArrayList<>();
    private final List<Field> columns = new ArrayList<>();

    public void addEntryEntity(EntryEntity entity) {
        entryEntities.add(entity);
    }

    public List<EntryEntity> getEntryEntities() {
        return entryEntities;
    }

    public void addColumn(Field field) {
        columns.add(field);
    }

    public List<Field> getColumns() {
        return columns;
    }
}
