// Stand-in for the host platform: one data row (bill, entry row, base data or query row) of a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import stubs.Orm;
import stubs.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObject> loadedRefs = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
            } else {
                values.put(p.getName(), Values.initial(p.getKind()));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p instanceof BasedataProp ? ref((BasedataProp) p) : values.get(p.getName());
        }
        BasedataProp ref = refProp(name);
        if (ref != null) {
            return refId(ref);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("Property " + name + " is not in " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            p = refProp(name);
            if (p == null) {
                throw new IllegalArgumentException("Property " + name + " is not in " + type.getName());
            }
        }
        loadedRefs.remove(p.getName());
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = getDynamicObjectCollection(p.getName());
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
            return;
        }
        values.put(p.getName(), Values.convert(p, value));
    }

    /** A reference field addressed as name_id. */
    private BasedataProp refProp(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return (BasedataProp) p;
            }
        }
        return null;
    }

    private Object refId(BasedataProp p) {
        Object v = values.get(p.getName());
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private DynamicObject ref(BasedataProp p) {
        Object v = values.get(p.getName());
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicObject loaded = loadedRefs.get(p.getName());
        if (loaded == null) {
            String entity = p.getBaseEntityId();
            if (p.getTypeField() != null) {
                DynamicObject owner = this;
                while (owner != null && !owner.containsProperty(p.getTypeField())) {
                    owner = owner.parent;
                }
                entity = owner == null ? null : owner.getString(p.getTypeField());
            }
            loaded = Orm.loadRef(entity, v);
            if (loaded != null) {
                loadedRefs.put(p.getName(), loaded);
            }
        }
        return loaded;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public long getLong(String name) {
        return Values.toLong(idOrValue(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(idOrValue(name));
    }

    private Object idOrValue(String name) {
        DynamicProperty p = type.getProperty(name);
        return p instanceof BasedataProp ? refId((BasedataProp) p) : get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toDecimal(get(name));
        DynamicProperty p = type.getProperty(name);
        return v == null && (p == null || "decimal".equals(p.getKind())) ? BigDecimal.ZERO : v;
    }

    public String getString(String name) {
        Object v = idOrValue(name);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** The stored value of each property, references as ids (for saving). */
    public Map<String, Object> storedValues() {
        Map<String, Object> stored = new LinkedHashMap<>();
        for (DynamicProperty p : type.getProperties()) {
            stored.put(p.getName(), p instanceof BasedataProp ? refId((BasedataProp) p) : values.get(p.getName()));
        }
        return stored;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (Map.Entry<String, Object> e : storedValues().entrySet()) {
            Object v = e.getValue();
            sb.append(e.getKey()).append('=').append(v instanceof DynamicObjectCollection ? "[" + ((DynamicObjectCollection) v).size() + " rows]" : v).append(", ");
        }
        return sb.append('}').toString();
    }
}
