// Stand-in for the host platform: which entity (and entry) a table id belongs to.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final long tableId;
    private final String entityNumber;
    private final String entryKey;

    public TableDefine(long tableId, String entityNumber, String entryKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entryKey = entryKey;
    }

    public long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** Null for the bill head's table. */
    public String getEntryKey() {
        return entryKey;
    }
}
