/*
 * Wraps the quota type code. The validator compares it with "amount" and tests the "privilege"
 * prefix, so the exact text matters.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;

/**
 * 额度类型：amount、qty、days、overdueamt、privilegeamt、privilegeday
 */
public class QuotaType implements Serializable {
    private String quotaType;

    public QuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public String getQuotaType() {
        return quotaType;
    }

    @Override
    public String toString() {
        return quotaType;
    }
}
