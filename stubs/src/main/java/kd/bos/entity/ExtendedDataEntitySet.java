// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Extended data entities grouped by entity key. */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, List.of()).toArray(new ExtendedDataEntity[0]);
    }
}
