/*
 * Routes row-operation questions to a service for each bill type and works out which entry rows
 * survive a whole-bill business unclose. Two static maps, filled once when the class loads, tie
 * bill entity keys to a reverse-operation service and to a downstream check; keys not in a map use
 * the default entry. For a reverse operation, a customer plugin gets the first answer, and the map
 * is consulted only if the plugin gives nothing. The row-keeping logic reads the status field
 * names and values from SalesOrderRowOpServiceImpl for all three bill types it handles.
 */
package kd.scmc.ccm.business.ext;

import static kd.scmc.ccm.business.ext.SalesOrderRowOpServiceImpl.BAR_BIZUNCLOSE;
import static kd.scmc.ccm.business.ext.SalesOrderRowOpServiceImpl.ENTITY_NAME;
import static kd.scmc.ccm.business.ext.SalesOrderRowOpServiceImpl.ROWCLOSESTATUS;
import static kd.scmc.ccm.business.ext.SalesOrderRowOpServiceImpl.ROWCLOSESTATUS_B;
import static kd.scmc.ccm.business.ext.SalesOrderRowOpServiceImpl.ROWTERMINATESTATUS;
import static kd.scmc.ccm.business.ext.SalesOrderRowOpServiceImpl.ROWTERMINATESTATUS_B;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.scmc.ccm.extpoint.ICcmServiceCasePlugin;

/**
 * 行操作管理类
 */
public class RowOpServiceManager {

    private static Log logger = LogFactory.getLog(RowOpServiceManager.class);

    /**
     * Entity key to reverse-operation service; the ROWOP_SERVICE_MANAGER entry is the fallback,
     * and the shown methods only read it after loading.
     */
    private static Map<String, RowOpService> rowOpServiceMap = new HashMap<>();

    /**
     * Entity key to downstream check; the DOWNNODE_SERVICE_MANAGER entry is the fallback, used for
     * any other key.
     */
    private static Map<String, DownNodeService> downNodeServiceMap = new HashMap<>();

    static {
        rowOpServiceMap.put(RowOpConst.SM_SALORDER, new SalesOrderRowOpServiceImpl());
        rowOpServiceMap.put(RowOpConst.SM_DELIVERNOTICE, new DeliverNoticeRowOpServiceImpl());
        rowOpServiceMap.put(RowOpConst.SM_RETURNAPPLY, new ReturnApplyRowOpServiceImpl());
        rowOpServiceMap.put(RowOpConst.OCBSOC_SALEORDER, new OcbsocSaleOrderRowOpServiceImpl());
        rowOpServiceMap.put(RowOpConst.ROWOP_SERVICE_MANAGER, new DefalutRowOpService());

        downNodeServiceMap.put(RowOpConst.SM_SALORDER, new StandardBillDownNodeService());
        downNodeServiceMap.put(RowOpConst.SM_DELIVERNOTICE, new StandardBillDownNodeService());
        downNodeServiceMap.put(RowOpConst.SM_RETURNAPPLY, new StandardBillDownNodeService());
        downNodeServiceMap.put(RowOpConst.DOWNNODE_SERVICE_MANAGER, new DefaultDownNodeService());
    }


    /**
     * 根据整单业务关闭，业务反关闭算出单据需要保留的行ID
     * @param bills  DynamicObject[]  待处理数据包
     * @param operateKey bizclose  bizunclose
     */
    public static NeedKeepEntryInfo getNeedKeepLinesIds(DynamicObject[] bills, String operateKey) {
        // Audit scope closed by try-with-resources on every exit, including the early null
        // returns.
        try(Auditable audit = Audit.audit("ccm.getNeedKeepLinesIds")) {
            Set<Long> result = new HashSet<>();
            Set<Long> removed = new HashSet<>();
            // No bills means no kept rows, reported as null rather than an empty info.
            if(bills == null || bills.length==0) {
                return null;
            }

            // The first bill's type decides the branch for the whole array, so every bill is read
            // as that type.
            String entityKey = bills[0].getDataEntityType().getName();

            // Only bizunclose on the three listed bill types collects rows; any other type or
            // operation, bizclose included, leaves result empty and the method returns null.
            if (RowOpConst.SM_SALORDER.equals(entityKey) && BAR_BIZUNCLOSE.equals(operateKey)) {

                for (DynamicObject bill : bills) {

                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection(ENTITY_NAME);
                    for (DynamicObject entry : entrys) {

                        // A sales order row is dropped when it is row-closed or row-terminated
                        // (status B). For example rows 1 (A,A), 2 (B,A) and 3 (A,B) give kept {1}
                        // and removed {2,3}.
                        boolean closed = ROWCLOSESTATUS_B.equals(entry.getString(ROWCLOSESTATUS));
                        boolean terminate = ROWTERMINATESTATUS_B.equals(entry.getString(ROWTERMINATESTATUS));

                        if(closed || terminate){
                            removed.add(entry.getLong("id"));
                        }else{
                            result.add(entry.getLong("id"));
                        }
                    }
                }

            }else if(RowOpConst.SM_DELIVERNOTICE.equals(entityKey) && BAR_BIZUNCLOSE.equals(operateKey)) {

                // Delivery notices check only the close status; terminate status is not read here.
                for (DynamicObject bill : bills) {

                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection(ENTITY_NAME);
                    for (DynamicObject entry : entrys) {

                        boolean closed = ROWCLOSESTATUS_B.equals(entry.getString(ROWCLOSESTATUS));
                        if (closed) {
                            removed.add(entry.getLong("id"));
                        } else {
                            result.add(entry.getLong("id"));

                        }
                    }
                }
            }else if(RowOpConst.SM_RETURNAPPLY.equals(entityKey) && BAR_BIZUNCLOSE.equals(operateKey)) {

                // Return applications, like delivery notices, drop only rows whose close status is
                // B.
                for (DynamicObject bill : bills) {

                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection(ENTITY_NAME);
                    for (DynamicObject entry : entrys) {

                        boolean closed = ROWCLOSESTATUS_B.equals(entry.getString(ROWCLOSESTATUS));
                        if (closed) {
                            removed.add(entry.getLong("id"));

                        } else {
                            result.add(entry.getLong("id"));

                        }
                    }
                }
            }

            // Null also when every row was dropped, so callers cannot tell that case from an
            // unsupported type or operation.
            if(result.size()==0) {
                return null;
            }

            // Dropped ids are only logged, not returned.
            if(removed.size()>0) {
                logger.info("getNeedKeepLinesIds:removed:" + JSONObject.toJSONString(removed));
            }

            NeedKeepEntryInfo info = new NeedKeepEntryInfo();
            info.setEntryIds(result);
            // Always billentry, the entry key shared by the three supported bill types.
            info.setEntryKey(ENTITY_NAME);

            return info;
        }
    }


    /**
     * 单据上鼠标事件
     * @return  相反操作编码
     */
    public static String getRowOpReverseOp(String entityKey, String operateKey) {
        // Audit scope wraps both the plugin call and the map lookup.
        try(Auditable audit = Audit.audit("ccm.getRowOpReverseOp")) {
            // Both keys must be non-blank; otherwise the else branch throws before any plugin or
            // service runs.
            if (!StringUtils.isBlank(entityKey) && !StringUtils.isBlank(operateKey)) {

                // 客户化场景插件执行结果优先
                try {
                    // The plugin scenario is looked up by name, with no entity or filter
                    // arguments.
                    PluginProxy<ICcmServiceCasePlugin> pluginProxy = PluginProxy.create(null, ICcmServiceCasePlugin.class, "SCMC_CCM_SERVICE_BILLGRPBYSCHEME", null);
                    List<String> results = pluginProxy.callReplace(
                            plugin -> plugin.getRowOpReverseOp(entityKey, operateKey)
                    );
                    // The first plugin result wins when it is non-blank; a null, empty or blank
                    // result falls through to the registered services.
                    if (!(results == null || results.isEmpty() || StringUtils.isBlank(results.get(0)))) {
                        return results.get(0);
                    }
                } catch (Exception e) {
                    // Any plugin failure becomes a business error: a localized message with the
                    // scenario name filled into the placeholder, followed by the cause's message,
                    // logged at info level and thrown.
                    String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查客户化插件。",
                            "RowOpServiceManager_0",
                            "scmc-ccm",
                            new Object[0]);
                    msg = String.format(msg, "SCMC_CCM_SERVICE_BILLGRPBYSCHEME");
                    String msgTotal = new StringBuilder(msg).append(e.getMessage()).toString();
                    logger.info(msgTotal);
                    throw new KDBizException(msgTotal);
                }

                // A registered bill type uses its own mapping, e.g. ocbsoc_saleorder with
                // entryclose gives entryunclose.
                if (rowOpServiceMap.containsKey(entityKey)) {
                    return rowOpServiceMap.get(entityKey).getRowOpReverseOp(entityKey, operateKey);
                }
                // Other entity keys use the default mapping, which throws for keys outside its six
                // operations.
                return rowOpServiceMap.get(RowOpConst.ROWOP_SERVICE_MANAGER).getRowOpReverseOp(entityKey, operateKey);
            } else {
                throw new KDBizException("entityKey:" + entityKey + ",operateKey:" + operateKey + " cannot empty!");
            }
        }
    }

    /**
     * 是否存在未审核下游单据
     */
    public static boolean existUnAuditDownBill(String srcEntityKey, Set<Long> billIds, String entryKey, Set<Long> entryIds, final Map<String, Object> otherParams) {

        try(Auditable audit = Audit.audit("ccm.existUnAuditDownBill")) {
            // Blank source key, or missing or empty bill or entry id sets, are rejected; entryKey
            // and otherParams are passed on unchecked.
            if (StringUtils.isBlank(srcEntityKey) || billIds == null || billIds.size() == 0 || entryIds==null || entryIds.size()==0) {
                throw new KDBizException("srcEntityKey:" + srcEntityKey + ";param illegal!");
            }

            // Sales orders, delivery notices and return applications use the standard downstream
            // check.
            if (downNodeServiceMap.containsKey(srcEntityKey)) {
                return downNodeServiceMap.get(srcEntityKey).existUnAuditDownBill(srcEntityKey, billIds, entryKey, entryIds, otherParams);
            }
            // Any other source type gets the default check, which always returns false.
            return downNodeServiceMap.get(RowOpConst.DOWNNODE_SERVICE_MANAGER).existUnAuditDownBill(srcEntityKey, billIds, entryKey, entryIds, otherParams);
        }
    }
}
