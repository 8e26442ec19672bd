// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A date field. */
public class DateProp extends DynamicSimpleProperty {

    public DateProp() {
        super(null, Date.class);
    }
}
