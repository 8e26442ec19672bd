// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of dynamic data objects: a name, a table alias, ordered properties and, for an entry,
 * its parent type.
 */
public class DynamicObjectType {
    private final String name;
    private String alias;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private final DynamicPropertyCollection properties = new DynamicPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table that stores objects of this type. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The owning type of an entry type, null for a main type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, or null when the type has none. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    /** Adds a property; a property of the same name is replaced. */
    public void addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.set(properties.indexOf(old), property);
        } else {
            properties.add(property);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
