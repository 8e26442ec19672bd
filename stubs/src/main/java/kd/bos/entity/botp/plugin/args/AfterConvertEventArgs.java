// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

/** Fired when the conversion is done, before the target bills are handed back. */
public class AfterConvertEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet,
            Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    /** The source properties read by the conversion, by field name; each reads its value from a source row. */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
