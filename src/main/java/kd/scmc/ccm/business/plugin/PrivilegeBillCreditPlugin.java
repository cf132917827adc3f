/*
 * Supplies the field names to select when fetching coupon bill data for credit; getRequiredFields
 * builds a new LinkedList on every call, so a caller may add or remove entries freely.
 */
package kd.scmc.ccm.business.plugin;

import java.util.LinkedList;
import java.util.List;

/**
 * 资信信息优惠券取数Plugin
 *
 */
public class PrivilegeBillCreditPlugin {

    public List<String> getRequiredFields(String entityKey){
        List<String> selectors = new LinkedList<>();
        selectors.add("qty");
        selectors.add("srcbillentryid");
        selectors.add("srcbillid");
        selectors.add("srcbillnumber");
        selectors.add("billno");
        selectors.add("dimensionvalue");
        selectors.add("srcbillentity");
        selectors.add("srcbillno");
        selectors.add("srcbillid");
        return selectors;
    }
}
