// Stand-in for the host platform: an entity level (bill head or entry) kept in one table.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    protected EntityType parent;
    protected String table;
    protected String pkColumn = "FID";
    protected String parentColumn;
    protected long tableId;

    public EntityType(String name) {
        super(name);
    }

    public EntityType getParent() {
        return parent;
    }

    public String getTable() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public long getTableId() {
        return tableId;
    }

    /** The entries directly below this level. */
    public List<EntryType> getEntries() {
        List<EntryType> entries = new ArrayList<>();
        for (DynamicProperty p : properties) {
            if (p instanceof EntryProp) {
                entries.add(((EntryProp) p).getDynamicCollectionItemPropertyType());
            }
        }
        return entries;
    }

    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (EntryType entry : getEntries()) {
            p = entry.findProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    protected void copyTo(EntityType copy, EntityType newParent) {
        copy.parent = newParent;
        copy.table = table;
        copy.pkColumn = pkColumn;
        copy.parentColumn = parentColumn;
        copy.tableId = tableId;
        for (DynamicProperty p : properties) {
            DynamicProperty c = p.copy();
            if (p instanceof EntryProp) {
                EntryType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                EntryType itemCopy = item instanceof LinkEntryType ? new LinkEntryType(item.getName()) : new EntryType(item.getName());
                item.copyTo(itemCopy, copy);
                ((EntryProp) c).setItemType(itemCopy);
            }
            copy.addProperty(c);
        }
    }

    public void setup(EntityType parent, String table, String pkColumn, String parentColumn, long tableId) {
        this.parent = parent;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
        this.tableId = tableId;
    }
}
