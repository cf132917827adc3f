// Stand-in for the host platform: a BOTP link entry below a bill entry (source table, bill and row).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }

    public IDataEntityProperty getSTableIdProp() {
        return getProperty(name + "_stableid");
    }

    public IDataEntityProperty getSBillIdProp() {
        return getProperty(name + "_sbillid");
    }

    public IDataEntityProperty getSIdProp() {
        return getProperty(name + "_sid");
    }
}
