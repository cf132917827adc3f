/*
 * Gives a readable reference for a bill, preferring its bill number and falling back to its id.
 */
package kd.scmc.ccm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 单据字段工具类
 */
public class BillFieldUtils {
    public static final String BILL_NO = "billno";
    public static final String BILL_ID = "id";

    public static String getBillNO(DynamicObject bill) {
        // A bill with no billno property, or with an empty one, returns its id as a string
        // instead.
        if (bill.containsProperty(BILL_NO) && !ObjectUtils.isEmpty(bill.getString(BILL_NO))) {
            return bill.getString(BILL_NO);
        } else {
            return bill.getString(BILL_ID);
        }
    }
}
