/*
 * Gives the reverse of a row operation on sales orders: row close, row terminate and business
 * close each swap with their un-operation. Its public constants are also imported by
 * RowOpServiceManager, which uses ENTITY_NAME, the two status field names, their B values and
 * BAR_BIZUNCLOSE when deciding which rows to keep for sales orders, delivery notices and return
 * applications. Changing any of these values therefore changes that logic for all three bill
 * types, not only for sales orders.
 */
package kd.scmc.ccm.business.ext;

import kd.bos.exception.KDBizException;

/**
 * 销售订单行鼠标操作
 */
public class SalesOrderRowOpServiceImpl implements RowOpService{

    public static final String    ENTITY_NAME        = "billentry";

    public static final String    ROWCLOSESTATUS     = "rowclosestatus";

    public static final String    ROWCLOSESTATUS_A   = "A";

    /**
     * B marks a closed row; RowOpServiceManager drops such rows when a whole bill is unclosed.
     */
    public static final String    ROWCLOSESTATUS_B   = "B";

    public static final String    ROWTERMINATESTATUS = "rowterminatestatus";

    public static final String    ROWTERMINATESTATUS_A = "A";

    /**
     * B marks a terminated row; only the sales order branch of RowOpServiceManager checks it.
     */
    public static final String    ROWTERMINATESTATUS_B = "B";

    public static final String    BAR_BIZCLOSE       = "bizclose";
    public static final String    BAR_BIZUNCLOSE     = "bizunclose";
    public static final String    BAR_ROWCLOSE       = "rowclose";
    public static final String    BAR_ROWUNCLOSE     = "rowunclose";
    public static final String    BAR_ROWTERMINATE   = "rowterminate";
    public static final String    BAR_ROWUNTERMINATE = "rowunterminate";


    @Override
    public String getRowOpReverseOp(String entityKey, String operateKey) {
        if (BAR_ROWCLOSE.equals(operateKey)) {
            return BAR_ROWUNCLOSE;
        }
        if (BAR_ROWTERMINATE.equals(operateKey)) {
            return BAR_ROWUNTERMINATE;
        }
        if (BAR_ROWUNCLOSE.equals(operateKey)) {
            return BAR_ROWCLOSE;
        }
        if (BAR_ROWUNTERMINATE.equals(operateKey)) {
            return BAR_ROWTERMINATE;
        }
        if (BAR_BIZCLOSE.equals(operateKey)) {
            return BAR_BIZUNCLOSE;
        }
        if (BAR_BIZUNCLOSE.equals(operateKey)) {
            return BAR_BIZCLOSE;
        }
        // An unknown or null key fails here with the entity and operation named in the message.
        throw new KDBizException("entityKey:" + entityKey + ",operateKey:" + operateKey + " is not support!");
    }
}
