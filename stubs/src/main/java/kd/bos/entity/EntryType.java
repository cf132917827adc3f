// Stand-in for the host platform: an entry (rows below a bill head or below another entry).
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
