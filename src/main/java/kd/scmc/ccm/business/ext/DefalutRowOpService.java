/*
 * Maps each row or bill operation key to its reverse for bill types that have no service of their
 * own: rowclose and rowunclose, rowterminate and rowunterminate, bizclose and bizunclose swap with
 * each other.
 */
package kd.scmc.ccm.business.ext;

import kd.bos.exception.KDBizException;

/**
 * 单据行鼠标操作默认处理类
 */
public class DefalutRowOpService implements  RowOpService {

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
        // Any other key, null included, ends here with an error naming the entity and the
        // operation; entityKey is used only in this message.
        throw new KDBizException("entityKey:" + entityKey + ",operateKey:" + operateKey + " is not support!");
    }
}
