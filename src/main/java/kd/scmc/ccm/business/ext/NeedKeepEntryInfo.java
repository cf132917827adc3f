/*
 * Holds the result of RowOpServiceManager.getNeedKeepLinesIds: the entry collection key and the
 * ids of the rows in it that are kept.
 */
package kd.scmc.ccm.business.ext;

import java.io.Serializable;
import java.util.Set;

/**
 * 记录需要保留单据体行信息
 */
public class NeedKeepEntryInfo  implements Serializable {

    private String entryKey ;

    /**
     * Ids gathered from every bill passed in, in one set and not grouped per bill.
     */
    private Set<Long> entryIds;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public Set<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<Long> entryIds) {
        this.entryIds = entryIds;
    }
}
