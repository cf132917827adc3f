/*
 * Groups the per-dimension snapshots of one bill under its number and main entity key. The list
 * starts empty and is returned directly, so callers add CreditSnapshotsInfo entries to it.
 */
package kd.scmc.ccm.business.pojo.snapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一张单据的档案快照
 */
public class CreditSnapshotsGroupInfo implements Serializable {
    private String billNo;
    private String mainEntityKey;
    private List<CreditSnapshotsInfo> creditSnapshotsInfoList = new ArrayList<>();

    public CreditSnapshotsGroupInfo(String billNo, String mainEntityKey) {
        this.billNo = billNo;
        this.mainEntityKey = mainEntityKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public List<CreditSnapshotsInfo> getCreditSnapshotsInfoList() {
        return creditSnapshotsInfoList;
    }
}
