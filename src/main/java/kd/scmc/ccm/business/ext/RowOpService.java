package kd.scmc.ccm.business.ext;

/**
 * 单据行操作类
 * 行关闭
 * 行终止
 * 业务关闭
 */
public interface RowOpService {

    /**
     *获取行相反操作
     * @param entityKey  实体
     * @param operateKey 操作编码
     */
    public String getRowOpReverseOp(String entityKey, String operateKey);

}
