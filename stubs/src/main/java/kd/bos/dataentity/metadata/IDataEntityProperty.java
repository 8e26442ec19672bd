// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A property of an entity type: its name and display name. */
public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();
}
