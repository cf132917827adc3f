// Stand-in for the host platform: reads the entity and form metadata files (metadata/*.json on the classpath).
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;

public final class Meta {
    public static final String ENTITY_OBJECT = "bos_entityobject";
    private static Map<String, MainEntityType> types;
    private static final Map<Long, TableDefine> TABLES = new LinkedHashMap<>();

    private Meta() {
    }

    public static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> loaded = new LinkedHashMap<>();
            for (Map.Entry<String, String> file : resources("metadata").entrySet()) {
                JSONObject json = JSON.parseObject(file.getValue());
                loaded.put(json.getString("name"), build(json));
            }
            JSONObject entityObject = JSON.parseObject("{\"name\":\"" + ENTITY_OBJECT + "\",\"table\":\"T_META_ENTITYOBJECT\","
                    + "\"pk\":\"text\",\"fields\":[{\"name\":\"number\",\"type\":\"text\"},{\"name\":\"name\",\"type\":\"text\"}]}");
            loaded.put(ENTITY_OBJECT, build(entityObject));
            types = loaded;
        }
        return types;
    }

    public static Set<String> names() {
        return all().keySet();
    }

    public static MainEntityType type(String name) {
        MainEntityType type = all().get(name);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + name);
        }
        return type;
    }

    public static TableDefine table(long tableId) {
        all();
        return TABLES.get(tableId);
    }

    /** The table id of a bill head (entryKey null) or of one of its entries. */
    public static long tableId(String entity, String entryKey) {
        return Math.abs((long) (entity + "#" + (entryKey == null ? "" : entryKey)).hashCode()) + 1000L;
    }

    /** Text of every classpath resource file in the given folder, by file name. */
    public static Map<String, String> resources(String folder) {
        Map<String, String> files = new LinkedHashMap<>();
        try {
            Enumeration<URL> urls = Meta.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] list = new File(url.toURI()).listFiles();
                if (list == null) {
                    continue;
                }
                java.util.Arrays.sort(list);
                for (File f : list) {
                    if (f.isFile()) {
                        try (InputStream in = f.toURI().toURL().openStream()) {
                            files.put(f.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private static MainEntityType build(JSONObject json) {
        String name = json.getString("name");
        boolean form = json.getBooleanValue("form");
        MainEntityType type = new MainEntityType(name, json);
        String table = json.getString("table");
        if (table == null && !form) {
            table = "T_" + name.toUpperCase();
        }
        long tableId = tableId(name, null);
        type.setup(null, table, "FID", null, tableId);
        TABLES.put(tableId, new TableDefine(name));
        type.addProperty(new DynamicProperty("id", "text".equals(json.getString("pk")) ? "pktext" : "pk", "FID"));
        addFields(type, json.getJSONArray("fields"));
        addEntries(name, type, json.getJSONArray("entries"), 1);
        return type;
    }

    private static void addEntries(String entity, EntityType owner, JSONArray entries, int level) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String key = e.getString("name");
            boolean link = e.getBooleanValue("link");
            EntryType entry = link ? new LinkEntryType(key) : new EntryType(key);
            String table = e.getString("table");
            if (table == null && owner.getTable() != null) {
                table = owner.getTable() + "_" + key.toUpperCase();
            }
            String pkColumn = level == 1 ? "FENTRYID" : "FDETAILID";
            String parentColumn = level == 1 ? "FID" : "FENTRYID";
            long tableId = tableId(entity, key);
            entry.setup(owner, table, pkColumn, parentColumn, tableId);
            TABLES.put(tableId, new TableDefine(entity));
            entry.addProperty(new DynamicProperty("id", "pk", pkColumn));
            entry.addProperty(new DynamicProperty("seq", "int", "FSEQ"));
            if (link) {
                entry.addProperty(new BigIntProp(key + "_stableid", "FSTABLEID"));
                entry.addProperty(new BigIntProp(key + "_sbillid", "FSBILLID"));
                entry.addProperty(new BigIntProp(key + "_sid", "FSID"));
            }
            addFields(entry, e.getJSONArray("fields"));
            addEntries(entity, entry, e.getJSONArray("entries"), level + 1);
            owner.addProperty(new EntryProp(key, entry));
        }
    }

    private static void addFields(EntityType type, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("name");
            String kind = f.getString("type");
            String column = f.getString("column");
            if ("ref".equals(kind)) {
                type.addProperty(new BasedataProp(name, column == null ? "F" + name.toUpperCase() + "ID" : column,
                        f.getString("entity"), f.getString("typeField")));
            } else if ("long".equals(kind)) {
                type.addProperty(new BigIntProp(name, column == null ? "F" + name.toUpperCase() : column));
            } else {
                type.addProperty(new DynamicProperty(name, kind, column == null ? "F" + name.toUpperCase() : column));
            }
        }
    }

    /** Properties of a level that are stored in its own table columns. */
    public static boolean stored(DynamicProperty p) {
        return p.getColumn() != null && !(p instanceof EntryProp);
    }
}
