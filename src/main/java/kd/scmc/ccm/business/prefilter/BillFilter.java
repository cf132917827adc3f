/*
 * Contract for deciding whether a whole bill or a single entry row falls under a check.
 */
package kd.scmc.ccm.business.prefilter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 判断单据或分录行是否适用
 */
public interface BillFilter {
    boolean isBillMatch(DynamicObject bill);

    boolean isRowMatch(DynamicObject row);
}
