// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** An amount or other decimal field. */
public class DecimalProp extends DynamicSimpleProperty {

    public DecimalProp() {
        super(null, BigDecimal.class);
    }
}
