/*
 * Decides whether a row-level close, unclose, terminate or unterminate on a delivery notice or
 * sales order should trigger credit row processing, and if so hands the affected bills to the
 * credit service. needInvokeCredit checks the entity and operation against two fixed sets, then
 * checks for the switch record in ccm_devparam. updateCredit loads the bills using fields taken
 * from the bill's entity config plus extra fields supplied by the credit service, then dispatches
 * updateSupLineOp with the entry IDs. The two sets are filled once when the class loads and are
 * only read afterwards.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scmc.im.utils.QFBuilder;

/**
 * @Description 行级操作
 */
public class DemoRowOPHelper {

    private static Log log = LogFactory.getLog(DemoRowOPHelper.class);

    /**
     * Value of the key field that must exist in ccm_devparam for row-level credit handling to be
     * on.
     */
    private static final String SUPPORTED_LINE_OP = "supported_line_op";

    private static final String SM_DELIVERNOTICE = "sm_delivernotice";
    private static final String SM_SALORDER = "sm_salorder";
    private static final String BAR_ROWCLOSE = "rowclose";
    private static final String BAR_ROWUNCLOSE = "rowunclose";
    private static final String BAR_ROWTERMINATE = "rowterminate";
    private static final String BAR_ROWUNTERMINATE = "rowunterminate";


    /**
     * Fixed in the static block below; a key outside these sets never triggers credit handling.
     */
    private static Set<String> entityKeySet = new HashSet<String>();
    private static Set<String> operationKeySet = new HashSet<String>();

    static {
        entityKeySet.add(SM_DELIVERNOTICE);
        entityKeySet.add(SM_SALORDER);
        operationKeySet.add(BAR_ROWCLOSE);
        operationKeySet.add(BAR_ROWUNCLOSE);
        operationKeySet.add(BAR_ROWTERMINATE);
        operationKeySet.add(BAR_ROWUNTERMINATE);
    }

    /**
     * Any exception from the lookup is swallowed and treated as the switch being off.
     */
    public static boolean supportedLineOp() {
        try {
            return QueryServiceHelper.exists("ccm_devparam", new QFilter[]{new QFilter("key", "=", SUPPORTED_LINE_OP)});
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 判断是否需要调用额度行级操作
     */
    public static boolean needInvokeCredit(String entityKey, String operationKey) {
        // The cheap set checks run first, so the database lookup runs only for a supported entity
        // and operation pair.
        if (entityKeySet.contains(entityKey)
                && operationKeySet.contains(operationKey)
                && supportedLineOp()) {
            return true;

        }
        return false;
    }

    /**
     * Does nothing when the entity has no ccm_entityconfig record or no bill matches billIDs;
     * otherwise the set of entry IDs is copied into a list before the call.
     */
    public static void updateCredit(String entityKey, Set<Long> billIDs, Set<Long> acturalEntryIds, String credit_entry_key, String operationKey) {
        DynamicObject[] billarr = getCreditBillData(entityKey, billIDs);
        if (billarr == null || billarr.length == 0) {
            return;
        }
        // 分录ID列表
        List<Long> creditEntryLineIdList = new ArrayList<Long>(acturalEntryIds);
        // Arguments are passed by position: bills, entry IDs, the credit entry key, the operation
        // key and an empty map.
        DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService", "updateSupLineOp", new Object[]{billarr, creditEntryLineIdList, credit_entry_key, operationKey, new HashMap<>()});
    }

    /**
     * 获取额度单据数据
     */
    private static DynamicObject[] getCreditBillData(String entityKey, Set<Long> billIDs) {
        QFBuilder filterBuilder = new QFBuilder();
        // Restricts loading to the given bill IDs.
        filterBuilder.add("id", "in", billIDs);

        Set<String> selectorSet = getCreditSelectors(entityKey);
        // A null selector set means the entity has no credit config, and the caller treats null as
        // nothing to update.
        if (selectorSet == null) {
            return null;
        }

        String selectors = String.join(",", selectorSet);
        return BusinessDataServiceHelper.load(entityKey, selectors, filterBuilder.toArray());
    }

    private static Set<String> getCreditSelectors(String entityKey) {
        // The entity key is used as the primary key of the ccm_entityconfig record, read through
        // the cache.
        DynamicObject entityConfig = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        if (entityConfig == null) {
            return null;
        }
        Set<String> selectors = new HashSet<String>();
        DynamicObjectCollection selectorEntry = entityConfig.getDynamicObjectCollection("selectors");
        // Each row of the selectors entry adds its field name; duplicates collapse in the set.
        for (Iterator iterator = selectorEntry.iterator(); iterator.hasNext(); ) {
            DynamicObject selectorRow = (DynamicObject) iterator.next();
            selectors.add(selectorRow.getString("field"));
        }
        // billno is always loaded, whatever the config lists.
        selectors.add("billno");
        Set<String> custfieldSet = getSelectors(entityKey);
        // Fields from the credit service are merged in only when the result is non-null and
        // non-empty.
        if (custfieldSet != null && !custfieldSet.isEmpty()) {
            selectors.addAll(custfieldSet);
        }
        return selectors;
    }

    private static Set<String> getSelectors(String entityKey) {
        // The service result is cast unchecked to a set of strings; another type fails with
        // ClassCastException when it is used.
        return (Set<String>) DispatchServiceHelper.invokeBizService("scmc",
                "ccm", "CreditService", "getCreditEntityConfigField", new Object[]{entityKey});
    }
}
