/*
 * Pairs a dimension value with the archive id found for it. The id is a primitive long, so it
 * reads 0 until setArchiveid is called.
 */
package kd.scmc.ccm.business.pojo.snapshot;

import java.io.Serializable;

import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 单据涉及的一个信用维度值的档案快照
 */
public class CreditSnapshotsInfo implements Serializable {
    private DimensionValue dimensionvalue;
    private long archiveid;

    public CreditSnapshotsInfo(DimensionValue dimensionvalue) {
        this.dimensionvalue = dimensionvalue;
    }

    public DimensionValue getDimensionvalue() {
        return dimensionvalue;
    }

    public long getArchiveid() {
        return archiveid;
    }

    public void setArchiveid(long archiveid) {
        this.archiveid = archiveid;
    }
}
