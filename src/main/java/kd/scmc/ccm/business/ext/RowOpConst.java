/*
 * Lookup keys for RowOpServiceManager: the two default keys pick the fallback services, and the
 * bill keys are compared with a bill's data entity type name.
 */
package kd.scmc.ccm.business.ext;

public class RowOpConst {

    /**
     * 默认单据行操作服务主键
     */
    public static final String ROWOP_SERVICE_MANAGER = "rowop_service_default" ;

    /**
     * 默认下游检查服务主键
     */
    public static final String DOWNNODE_SERVICE_MANAGER = "downnode_service_default" ;

    /**
     * A bill key with no service registered in RowOpServiceManager falls back to the default
     * services.
     */
    public static final String SM_SALORDER = "sm_salorder" ;
    public static final String SM_DELIVERNOTICE = "sm_delivernotice" ;
    public static final String IM_SALOUTBILL = "im_saloutbill" ;
    public static final String SM_RETURNAPPLY = "sm_returnapply" ;
    public static final String AR_FINARBILL = "ar_finarbill" ;
    public static final String AR_BUSBILL = "ar_busbill" ;
    public static final String OCBSOC_SALEORDER = "ocbsoc_saleorder" ;

}
