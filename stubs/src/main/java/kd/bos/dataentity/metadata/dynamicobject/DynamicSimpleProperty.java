// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

/** A property holding a single plain value of a Java type. */
public class DynamicSimpleProperty extends DynamicProperty {
    private Class<?> propertyType;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name);
        this.propertyType = propertyType;
    }

    /** The Java type of the value, or null when not known. */
    public Class<?> getPropertyType() {
        return propertyType;
    }
}
