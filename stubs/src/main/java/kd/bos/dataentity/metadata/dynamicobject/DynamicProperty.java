// Stand-in for the host platform: a simple field of an entity type (kind, column, owner).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    protected String name;
    protected String kind;
    protected String column;
    protected DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String column) {
        this.name = name;
        this.kind = kind;
        this.column = column;
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, decimal, int, long, boolean, date, ref, entry or pk. */
    public String getKind() {
        return kind;
    }

    public String getColumn() {
        return column;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public DynamicProperty copy() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
