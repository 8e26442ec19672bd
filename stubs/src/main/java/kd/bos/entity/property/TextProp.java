// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A text field. */
public class TextProp extends DynamicSimpleProperty {

    public TextProp() {
        super(null, String.class);
    }
}
