// Stand-in for the host platform: which entity a table id belongs to.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
