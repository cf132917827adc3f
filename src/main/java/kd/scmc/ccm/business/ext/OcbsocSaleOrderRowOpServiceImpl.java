/*
 * Reverses operations on the ocbsoc sales order, whose rows use entryclose and entryunclose;
 * bizclose pairs with bizunclose.
 */
package kd.scmc.ccm.business.ext;

import kd.bos.exception.KDBizException;

/**
 * 销售订单行鼠标操作
 */
public class OcbsocSaleOrderRowOpServiceImpl implements RowOpService{
    public static final String    BIZCLOSE       = "bizclose";
    public static final String    BIZUNCLOSE     = "bizunclose";
    public static final String    ENTRYCLOSE    = "entryclose";
    public static final String    ENTRYUNCLOSE = "entryunclose";

    @Override
    public String getRowOpReverseOp(String entityKey, String operateKey) {
        if (BIZCLOSE.equals(operateKey)) {
            return BIZUNCLOSE;
        }
        if (BIZUNCLOSE.equals(operateKey)) {
            return BIZCLOSE;
        }
        if (ENTRYCLOSE.equals(operateKey)) {
            return ENTRYUNCLOSE;
        }
        if (ENTRYUNCLOSE.equals(operateKey)) {
            return ENTRYCLOSE;
        }
        // rowclose, rowterminate and their reverses are not mapped here, so they fail like any
        // unknown key.
        throw new KDBizException("entityKey:" + entityKey + ",operateKey:" + operateKey + " is not support!");
    }
}
