// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The properties of a dynamic entity type. */
public class DynamicPropertyCollection extends DataEntityPropertyCollection {
}
