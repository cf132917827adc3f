// Stand-in for the host platform: a bill, base data or form type with its entries and operations.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class MainEntityType extends EntityType {
    private JSONObject source;
    public MainEntityType(String name, JSONObject source) {
        super(name);
        this.source = source;
    }

    /** The metadata file this type was read from (operations, plug-ins, controls). */
    public JSONObject getSource() {
        return source;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        for (EntryType entry : type.getEntries()) {
            all.put(entry.getName(), entry);
            collect(entry, all);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(name, source);
        copyTo(copy, null);
        return copy;
    }
}
