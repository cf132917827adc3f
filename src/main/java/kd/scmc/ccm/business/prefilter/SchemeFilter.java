/*
 * Decides whether a bill or entry row falls within a credit scheme by combining an organisation
 * check with a currency check that only amount schemes get, delegated to CreditCurrencyBillFilter.
 * Both checks read their fields through the scheme's entity config and value getters for the given
 * context, so one filter instance serves one scheme and one bill type.
 */
package kd.scmc.ccm.business.prefilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 信控方案对单据或分录行的适用范围：信控组织在方案的组织范围内（全局方案不限），
 * 金额类方案再按币别过滤
 */
public class SchemeFilter implements BillFilter {
    private CreditScheme scheme;
    private CreditContext context;
    /**
     * Null unless the scheme's quota type is "amount"; a null filter lets every currency pass.
     */
    private BillFilter currencyFilter;

    public SchemeFilter(CreditScheme scheme, CreditContext context) {
        this.scheme = scheme;
        this.context = context;
        if ("amount".equals(scheme.getQuotaType().getQuotaType())) {
            this.currencyFilter = new CreditCurrencyBillFilter(scheme, scheme.getEntityConfig(context).getCurrencyField());
        }
    }

    @Override
    public boolean isBillMatch(DynamicObject bill) {
        Field orgField = scheme.getEntityConfig(context).getOrgField();
        boolean orgMatch;
        // When the org field sits on an entry, the bill matches if any one row's org is in scope,
        // so a bill with no such rows fails.
        if (orgField.getEntryKey() != null) {
            orgMatch = false;
            for (DynamicObject row : bill.getDynamicObjectCollection(orgField.getEntryKey())) {
                if (isOrgMatch(row)) {
                    orgMatch = true;
                    break;
                }
            }
        } else {
            orgMatch = isOrgMatch(bill);
        }
        return orgMatch && (currencyFilter == null || currencyFilter.isBillMatch(bill));
    }

    @Override
    public boolean isRowMatch(DynamicObject row) {
        return isOrgMatch(row) && (currencyFilter == null || currencyFilter.isRowMatch(row));
    }

    private boolean isOrgMatch(DynamicObject source) {
        // Global schemes and schemes with no org scopes accept every source without reading its
        // org.
        if (scheme.isGlobalScheme() || scheme.getOrgScopes().isEmpty()) {
            return true;
        }
        Object org = scheme.getValueGetter(context, CreditElement.ELEMENT_ORG).get(source);
        // The getter may return the org object or its id; both are reduced to a number, and
        // anything else, null included, fails the check.
        if (org instanceof DynamicObject) {
            org = ((DynamicObject) org).getPkValue();
        }
        return org instanceof Number && scheme.getOrgScopes().contains(((Number) org).longValue());
    }
}
