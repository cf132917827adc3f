/*
 * Maps credit check type numbers to record ids and quota types. A fixed in-code table turns a
 * number into an id. getCheckTypeByNumber uses that id to load the ccm_checktype record through
 * the platform cache. getQuotaType maps the same six numbers to a quota type string.
 */
package kd.scmc.ccm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 信用类别工具类
 */
public class CheckTypeUtils {

    /**
     * Filled once in the static block and only read afterwards. A number not in the table makes
     * getCheckTypeIdByNumber return null.
     */
    private static final Map<String, Long> NUMBER_ID_MAPPING = new ConcurrentHashMap<>();

    static {
        NUMBER_ID_MAPPING.put("KZFW001", 854840942480333824L);
        NUMBER_ID_MAPPING.put("KZFW002", 854843125875611648L);
        NUMBER_ID_MAPPING.put("KZFW003", 854843515283184640L);
        NUMBER_ID_MAPPING.put("KZFW006", 854845477286320128L);
        NUMBER_ID_MAPPING.put("KZFW010", 1128062478224248832L);
        NUMBER_ID_MAPPING.put("KZFW011", 1251378750633804800L);
    }

    public static Long getCheckTypeIdByNumber(String checkTypeNumber) {
        return NUMBER_ID_MAPPING.get(checkTypeNumber);
    }

    public static DynamicObject getCheckTypeByNumber(String checkTypeNumber) {
        // Looks the id up in the table first, then loads the ccm_checktype record with that id
        // through the cache helper.
        return BusinessDataServiceHelper.loadSingleFromCache(NUMBER_ID_MAPPING.get(checkTypeNumber), "ccm_checktype");
    }

    public static String getQuotaType(String checkTypeNumber) {
        // Handles the same six numbers as the id table. Any other number throws
        // IllegalArgumentException, and a null number throws NullPointerException from the switch
        // itself.
        switch (checkTypeNumber) {
            case "KZFW001":
                return "amount";
            case "KZFW002":
                return "days";
            case "KZFW003":
                return "qty";
            case "KZFW006":
                return "overdueamt";
            case "KZFW010":
                return "privilegeamt";
            case "KZFW011":
                return "privilegeday";
            default:
                throw new IllegalArgumentException("Unknow checktype:" + checkTypeNumber);
        }
    }
}
