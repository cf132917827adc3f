// Stand-in for the host platform: the ORM over H2 (field paths to joins and columns, QFilter to SQL, load, save, delete).
package stubs;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*|!=|.");
    private static final Set<String> WORDS = new java.util.HashSet<>(Arrays.asList("and", "or", "not", "null", "is", "in", "like", "true", "false"));

    private Orm() {
    }

    /** A column expression and the kind of value it holds. */
    static final class Column {
        final String expr;
        final String kind;

        Column(String expr, String kind) {
            this.expr = expr;
            this.kind = kind;
        }
    }

    /** The joins one statement needs for the field paths it names, starting at the main table (alias t0). */
    static final class Plan {
        final MainEntityType root;
        final Map<String, String> aliases = new LinkedHashMap<>();
        final StringBuilder joins = new StringBuilder();
        final List<Object> params = new ArrayList<>();

        Plan(MainEntityType root) {
            this.root = root;
            if (root.getTable() == null) {
                throw new IllegalArgumentException(root.getName() + " has no table");
            }
        }

        String from() {
            return " FROM " + root.getTable() + " t0" + joins;
        }

        private String join(String key, String table, String on) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(key, alias);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(on.replace("$", alias));
            }
            return alias;
        }

        private String joinEntry(String key, EntryType entry, String ownerAlias, EntityType owner) {
            return join(key, entry.getTable(), "$." + entry.getParentColumn() + " = " + ownerAlias + "." + owner.getPkColumn());
        }

        Column resolve(String path) {
            if (path.trim().matches("\\d+")) {
                return new Column(path.trim(), null);
            }
            String[] parts = path.trim().split("\\.");
            EntityType level = root;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < parts.length; i++) {
                String s = parts[i];
                boolean last = i == parts.length - 1;
                DynamicProperty p = level.getProperty(s);
                if (p == null && i == 0) {
                    List<EntryType> chain = entryChain(level, s);
                    if (chain != null) {
                        EntityType owner = level;
                        for (EntryType entry : chain) {
                            prefix += entry.getName() + ".";
                            alias = joinEntry(prefix, entry, alias, owner);
                            owner = entry;
                        }
                        level = owner;
                        p = level.getProperty(s);
                    }
                }
                if (p == null && s.endsWith("_id") && last) {
                    p = level.getProperty(s.substring(0, s.length() - 3));
                }
                if (p == null) {
                    throw new IllegalArgumentException("Field " + path + " is not in " + root.getName());
                }
                if (p instanceof EntryProp) {
                    EntryType entry = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                    prefix += s + ".";
                    alias = joinEntry(prefix, entry, alias, level);
                    level = entry;
                    if (last) {
                        return new Column(alias + "." + entry.getPkColumn(), "long");
                    }
                    continue;
                }
                if (last) {
                    return new Column(alias + "." + p.getColumn(), kindOf(p));
                }
                if (!(p instanceof BasedataProp)) {
                    throw new IllegalArgumentException("Field " + path + " does not lead through a reference");
                }
                BasedataProp ref = (BasedataProp) p;
                if (i == parts.length - 2 && "id".equals(parts[i + 1])) {
                    return new Column(alias + "." + p.getColumn(), kindOf(p));
                }
                if (ref.getTypeField() != null) {
                    throw new IllegalArgumentException("Field " + path + " passes a multi-type reference");
                }
                MainEntityType target = Meta.type(ref.getBaseEntityId());
                prefix += s + ".";
                alias = join(prefix, target.getTable(), "$.FID = " + alias + "." + p.getColumn());
                level = target;
            }
            throw new IllegalArgumentException(path);
        }

        /** The entries from level down to the one that holds a field of this name, or null. */
        private List<EntryType> entryChain(EntityType level, String field) {
            for (EntryType entry : level.getEntries()) {
                if (entry.getProperty(field) != null && !"id".equals(field) && !"seq".equals(field)) {
                    return new ArrayList<>(Collections.singletonList(entry));
                }
                List<EntryType> below = entryChain(entry, field);
                if (below != null) {
                    below.add(0, entry);
                    return below;
                }
            }
            return null;
        }

        String where(QFilter[] filters) {
            StringBuilder sb = new StringBuilder();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(sql(f));
                    }
                }
            }
            return sb.toString();
        }

        String sql(QFilter f) {
            StringBuilder sb = new StringBuilder("(").append(f.getExpression() != null ? raw(f.getExpression()) : compare(f));
            for (Object[] n : f.getNests()) {
                sb.append(' ').append(n[0]).append(' ').append(sql((QFilter) n[1]));
            }
            return sb.append(')').toString();
        }

        private String compare(QFilter f) {
            Column c = resolve(f.getProperty());
            String cp = f.getCP().trim().toLowerCase();
            Object v = f.getValue();
            switch (cp) {
                case "in":
                case "not in":
                    List<Object> items = items(v);
                    if (items.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    StringBuilder marks = new StringBuilder();
                    for (Object item : items) {
                        marks.append(marks.length() == 0 ? "?" : ", ?");
                        params.add(Values.toSql(c.kind, item));
                    }
                    return c.expr + ("in".equals(cp) ? " IN (" : " NOT IN (") + marks + ")";
                case "is null":
                    return c.expr + " IS NULL";
                case "is not null":
                    return c.expr + " IS NOT NULL";
                case "=":
                case "!=":
                case "<>":
                    if (v == null) {
                        return c.expr + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                    }
                    params.add(Values.toSql(c.kind, v));
                    return c.expr + ("=".equals(cp) ? " = ?" : " <> ?");
                case ">":
                case ">=":
                case "<":
                case "<=":
                case "like":
                case "not like":
                    params.add(Values.toSql(c.kind, v));
                    return c.expr + " " + cp.toUpperCase() + " ?";
                default:
                    throw new IllegalArgumentException("Unknown compare " + f.getCP());
            }
        }

        private String raw(String expression) {
            StringBuilder sb = new StringBuilder();
            Matcher m = TOKEN.matcher(expression);
            while (m.find()) {
                String t = m.group();
                if ("!=".equals(t)) {
                    sb.append("<>");
                } else if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                    sb.append(WORDS.contains(t.toLowerCase()) ? t : resolve(t).expr);
                } else {
                    sb.append(t);
                }
            }
            return sb.toString();
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(resolve(words[0]).expr);
                if (words.length > 1) {
                    sb.append(' ').append(words[1]);
                }
            }
            return sb.toString();
        }
    }

    static String kindOf(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getTypeField() == null && Db.refKeyIsText((BasedataProp) p) ? "text" : "long";
        }
        switch (p.getKind()) {
            case "pk":
                return "long";
            case "pktext":
                return "text";
            default:
                return p.getKind();
        }
    }

    /** The items of a value given to "in": a collection, an array or one value. */
    public static List<Object> items(Object v) {
        List<Object> items = new ArrayList<>();
        if (v instanceof Collection) {
            items.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                items.add(Array.get(v, i));
            }
        } else if (v != null) {
            items.add(v);
        }
        return items;
    }

    // ---------------------------------------------------------------- queries

    /** Flat rows, one column per selector, read back under the selector text or its alias. */
    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy, int top) {
        Plan plan = new Plan(Meta.type(entity));
        DynamicObjectType rowType = new DynamicObjectType(entity);
        StringBuilder select = new StringBuilder();
        for (String item : selectors.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String name = words[words.length - 1];
            Column c = plan.resolve(words[0]);
            select.append(select.length() == 0 ? "SELECT " : ", ").append(c.expr);
            rowType.addProperty(new DynamicProperty(name, c.kind, null));
        }
        String where = plan.where(filters);
        String sql = select + plan.from() + where + plan.orderBy(orderBy) + (top >= 0 ? " LIMIT " + top : "");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : select(sql, plan.params)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                DynamicProperty p = rowType.getProperties().get(i);
                row.set(p.getName(), Values.fromSql(p.getKind(), values[i]));
            }
            rows.add(row);
        }
        return rows;
    }

    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        Plan plan = new Plan(Meta.type(entity));
        String where = plan.where(filters);
        String order = plan.orderBy(orderBy);
        String sql = "SELECT t0.FID" + (order.isEmpty() ? "" : ", " + order.substring(" ORDER BY ".length()).replaceAll("(?i) (asc|desc)", ""))
                + plan.from() + where + order;
        Set<Object> distinct = new java.util.LinkedHashSet<>();
        for (Object[] row : select(sql, plan.params)) {
            distinct.add(Values.fromSql("pk", row[0]));
        }
        List<Object> ids = new ArrayList<>(distinct);
        return top >= 0 && ids.size() > top ? new ArrayList<>(ids.subList(0, top)) : ids;
    }

    /** Whole objects (head, entries, sub-entries) matching the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        return loadByIds(Meta.type(entity), ids(entity, filters, null, -1));
    }

    public static DynamicObject loadRef(String entity, Object id) {
        if (entity == null || id == null || !Meta.all().containsKey(entity) || Meta.type(entity).getTable() == null) {
            return null;
        }
        List<DynamicObject> found = loadByIds(Meta.type(entity), Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    public static List<DynamicObject> loadByIds(MainEntityType type, List<?> ids) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Object, DynamicObject> byId = read(type, type.getPkColumn(), ids, null);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = byId.get(Values.fromSql(kindOf(type.getProperty("id")), id));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /** Rows of one level whose key column is in keys, with their entries, by id; parentOf gets each entry row's owner id. */
    private static Map<Object, DynamicObject> read(EntityType level, String keyColumn, Collection<?> keys, Map<DynamicObject, Object> parentOf) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Object k : keys) {
            marks.append(marks.length() == 0 ? "?" : ", ?");
            params.add(k instanceof DynamicObject ? ((DynamicObject) k).getPkValue() : k);
        }
        List<DynamicProperty> stored = new ArrayList<>();
        StringBuilder cols = new StringBuilder();
        for (DynamicProperty p : level.getProperties()) {
            if (Meta.stored(p)) {
                stored.add(p);
                cols.append(cols.length() == 0 ? "" : ", ").append(p.getColumn());
            }
        }
        boolean entry = level instanceof EntryType;
        String sql = "SELECT " + cols + (entry ? ", " + level.getParentColumn() : "") + " FROM " + level.getTable()
                + " WHERE " + keyColumn + " IN (" + marks + ")" + (entry ? " ORDER BY FSEQ" : "");
        for (Object[] values : select(sql, params)) {
            DynamicObject obj = new DynamicObject(level);
            for (int i = 0; i < stored.size(); i++) {
                obj.set(stored.get(i).getName(), Values.fromSql(stored.get(i).getKind(), values[i]));
            }
            rows.put(obj.getPkValue(), obj);
            if (entry) {
                parentOf.put(obj, Values.fromSql(level.getParent().getProperty("id").getKind(), values[stored.size()]));
            }
        }
        for (DynamicProperty p : level.getProperties()) {
            if (p instanceof EntryProp && !rows.isEmpty()) {
                EntryType sub = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                Map<DynamicObject, Object> owners = new java.util.IdentityHashMap<>();
                for (DynamicObject child : read(sub, sub.getParentColumn(), rows.keySet(), owners).values()) {
                    rows.get(owners.get(child)).getDynamicObjectCollection(p.getName()).add(child);
                }
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- writes

    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            EntityType type = (EntityType) obj.getDataEntityType();
            Object id = obj.getPkValue();
            if (id == null || (id instanceof Long && (Long) id == 0L)) {
                obj.set("id", DB.genGlobalLongId());
                id = obj.getPkValue();
            }
            boolean exists = !select("SELECT 1 FROM " + type.getTable() + " WHERE FID = ?", Collections.singletonList(id)).isEmpty();
            if (exists) {
                deleteEntries(type, Collections.singletonList(id));
                update(type, obj);
            } else {
                insert(type, obj, null);
            }
            saveEntries(type, obj);
        }
    }

    private static void saveEntries(EntityType level, DynamicObject obj) {
        for (DynamicProperty p : level.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", DB.genGlobalLongId());
                    }
                    row.set("seq", seq++);
                    insert(entry, row, obj.getPkValue());
                    saveEntries(entry, row);
                }
            }
        }
    }

    private static void insert(EntityType level, DynamicObject obj, Object parentId) {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        if (parentId != null) {
            cols.append(level.getParentColumn());
            marks.append('?');
            params.add(parentId);
        }
        Map<String, Object> values = obj.storedValues();
        for (DynamicProperty p : level.getProperties()) {
            if (Meta.stored(p)) {
                cols.append(cols.length() == 0 ? "" : ", ").append(p.getColumn());
                marks.append(marks.length() == 0 ? "?" : ", ?");
                params.add(Values.toSql(kindOf(p), values.get(p.getName())));
            }
        }
        execute("INSERT INTO " + level.getTable() + " (" + cols + ") VALUES (" + marks + ")", params);
    }

    private static void update(EntityType level, DynamicObject obj) {
        StringBuilder sets = new StringBuilder();
        List<Object> params = new ArrayList<>();
        Map<String, Object> values = obj.storedValues();
        for (DynamicProperty p : level.getProperties()) {
            if (Meta.stored(p) && !"id".equals(p.getName())) {
                sets.append(sets.length() == 0 ? "" : ", ").append(p.getColumn()).append(" = ?");
                params.add(Values.toSql(kindOf(p), values.get(p.getName())));
            }
        }
        params.add(obj.getPkValue());
        if (sets.length() > 0) {
            execute("UPDATE " + level.getTable() + " SET " + sets + " WHERE FID = ?", params);
        }
    }

    private static void deleteEntries(EntityType level, List<Object> ids) {
        for (EntryType entry : level.getEntries()) {
            List<Object> childIds = new ArrayList<>();
            if (!entry.getEntries().isEmpty()) {
                for (Object id : ids) {
                    for (Object[] row : select("SELECT " + entry.getPkColumn() + " FROM " + entry.getTable() + " WHERE "
                            + entry.getParentColumn() + " = ?", Collections.singletonList(id))) {
                        childIds.add(row[0]);
                    }
                }
                deleteEntries(entry, childIds);
            }
            for (Object id : ids) {
                execute("DELETE FROM " + entry.getTable() + " WHERE " + entry.getParentColumn() + " = ?", Collections.singletonList(id));
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = Meta.type(entity);
        List<Object> ids = ids(entity, filters, null, -1);
        deleteEntries(type, ids);
        for (Object id : ids) {
            execute("DELETE FROM " + type.getTable() + " WHERE FID = ?", Collections.singletonList(id));
        }
        return ids.size();
    }

    // ---------------------------------------------------------------- JDBC

    public static List<Object[]> select(String sql, List<Object> params) {
        return select(sql, params, new ArrayList<>());
    }

    /** The rows of a query; labels gets the column labels. */
    public static List<Object[]> select(String sql, List<Object> params, List<String> labels) {
        Connection c = Db.connection();
        try (PreparedStatement st = c.prepareStatement(sql)) {
            bind(st, params);
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                for (int i = 0; i < n; i++) {
                    labels.add(rs.getMetaData().getColumnLabel(i + 1));
                }
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int execute(String sql, List<Object> params) {
        Connection c = Db.connection();
        try (PreparedStatement st = c.prepareStatement(sql)) {
            bind(st, params);
            return st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    static void bind(PreparedStatement st, List<Object> params) throws SQLException {
        for (int i = 0; params != null && i < params.size(); i++) {
            st.setObject(i + 1, Values.toSql(null, params.get(i)));
        }
    }
}
