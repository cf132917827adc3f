// Stand-in for the host platform: the in-memory H2 database, one connection per thread, tables made from the metadata.
package stubs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps one named in-memory H2 database that stays alive after its connections close, so every
 * thread and connection sees the same tables. current lazily gives each thread an auto-commit
 * connection at the bottom of its stack. pushNew stacks another connection for a new transaction
 * and pop closes it. afterTransaction either runs work at once at depth 0 or queues it on the top
 * Tx. boot builds the tables once through a double-checked volatile flag.
 */
public final class Db {
    private static final String URL = "jdbc:h2:mem:ccm;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=20000";
    private static volatile boolean ready;
    /** The thread's connections: the bottom one in auto-commit, one more for each requiresNew transaction. */
    private static final ThreadLocal<Deque<Tx>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private Db() {
    }

    /** One open transaction (or the auto-commit connection) of a thread. */
    public static final class Tx {
        public final Connection connection;
        public int depth;
        public boolean rollback;
        public final java.util.List<Runnable> after = new java.util.ArrayList<>();
        public final java.util.List<Runnable> afterRollback = new java.util.ArrayList<>();

        Tx(Connection connection) {
            this.connection = connection;
        }
    }

    public static Connection connection() {
        return current().connection;
    }

    public static Tx current() {
        boot();
        Deque<Tx> stack = STACK.get();
        if (stack.isEmpty()) {
            stack.push(new Tx(open()));
        }
        return stack.peek();
    }

    /** Runs work now, or when the thread's open transaction commits if it has one (work handed to other threads). */
    public static void afterTransaction(Runnable work) {
        Tx tx = current();
        if (tx.depth == 0) {
            work.run();
        } else {
            tx.after.add(work);
        }
    }

    /** Runs work if the thread's open transaction rolls back. */
    public static void afterRollback(Runnable work) {
        Tx tx = current();
        if (tx.depth > 0) {
            tx.afterRollback.add(work);
        }
    }

    public static Tx pushNew() {
        current();
        Tx tx = new Tx(open());
        STACK.get().push(tx);
        return tx;
    }

    public static void pop(Tx tx) {
        STACK.get().remove(tx);
        try {
            tx.connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection open() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the tables and loads the preset data once per process. */
    public static void boot() {
        if (ready) {
            return;
        }
        synchronized (Db.class) {
            if (ready) {
                return;
            }
            try (Connection c = open(); Statement st = c.createStatement()) {
                for (MainEntityType type : Meta.all().values()) {
                    if (type.getTable() != null) {
                        create(st, type);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            ready = true;
        }
        // This runs outside the lock and after ready is set, so the saves it makes can call back
        // into boot without building the tables again. Only the thread that created the tables
        // reaches this line.
        loadPresets();
    }

    /** Empties every table and loads the preset data again (tests start from here). */
    public static void reset() {
        boot();
        try (Connection c = open(); Statement st = c.createStatement()) {
            st.execute("SET REFERENTIAL_INTEGRITY FALSE");
            for (MainEntityType type : Meta.all().values()) {
                for (EntityType level : type.getAllEntities().values()) {
                    if (level.getTable() != null) {
                        st.execute("TRUNCATE TABLE " + level.getTable());
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        loadPresets();
    }

    private static void create(Statement st, EntityType level) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(level.getTable()).append(" (");
        boolean first = true;
        if (level instanceof EntryType) {
            sql.append(level.getParentColumn()).append(' ').append(sqlType(level.getParent().getProperty("id")));
            first = false;
        }
        for (DynamicProperty p : level.getProperties()) {
            if (!Meta.stored(p)) {
                continue;
            }
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(p.getColumn()).append(' ').append(sqlType(p)).append("text".equals(p.getKind()) ? " DEFAULT ''" : "");
            if ("id".equals(p.getName())) {
                sql.append(" PRIMARY KEY");
            }
        }
        st.execute(sql.append(')').toString());
        JSONArray fields = level instanceof MainEntityType ? ((MainEntityType) level).getSource().getJSONArray("fields") : null;
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (fields.getJSONObject(i).getBooleanValue("unique")) {
                DynamicProperty p = level.getProperty(fields.getJSONObject(i).getString("name"));
                st.execute("CREATE UNIQUE INDEX IF NOT EXISTS UX_" + level.getTable() + "_" + p.getColumn() + " ON " + level.getTable() + "(" + p.getColumn() + ")");
            }
        }
        for (EntryType entry : level.getEntries()) {
            create(st, entry);
        }
    }

    static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case "decimal":
                return "DECIMAL(30,10)";
            case "int":
                return "INT";
            case "long":
            case "pk":
                return "BIGINT";
            case "pktext":
                return "VARCHAR";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            case "ref":
                return refKeyIsText((BasedataProp) p) ? "VARCHAR" : "BIGINT";
            default:
                return "VARCHAR";
        }
    }

    static boolean refKeyIsText(BasedataProp p) {
        String target = p.getBaseEntityId();
        return target != null && Meta.all().containsKey(target) && "pktext".equals(Meta.type(target).getProperty("id").getKind());
    }

    /** Rows of data/*.json (preset data shipped with the module) and the entity list. */
    private static void loadPresets() {
        for (String name : Meta.names()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(Meta.ENTITY_OBJECT);
            row.set("id", name);
            row.set("number", name);
            row.set("name", Meta.type(name).getSource().getString("caption"));
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        for (Map.Entry<String, String> file : Meta.resources("data").entrySet()) {
            String entity = file.getKey().replace(".json", "");
            load(entity, JSON.parseArray(file.getValue()));
        }
    }

    /** Loads a data set file of the classpath: a JSON object of entity names, each with its rows. */
    public static void loadFile(String resource) {
        try (java.io.InputStream in = Db.class.getClassLoader().getResourceAsStream(resource)) {
            JSONObject data = JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> e : data.entrySet()) {
                load(e.getKey(), (JSONArray) e.getValue());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves rows given as JSON objects keyed by field name (entries as arrays of such objects). */
    public static void load(String entity, JSONArray rows) {
        DynamicObject[] objs = new DynamicObject[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            objs[i] = BusinessDataServiceHelper.newDynamicObject(entity);
            fill(objs[i], rows.getJSONObject(i));
        }
        SaveServiceHelper.save(objs);
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> v : values.entrySet()) {
            if (v.getValue() instanceof JSONArray) {
                JSONArray rows = (JSONArray) v.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    fill(obj.getDynamicObjectCollection(v.getKey()).addNew(), rows.getJSONObject(i));
                }
            } else {
                obj.set(v.getKey(), v.getValue());
            }
        }
    }
}
