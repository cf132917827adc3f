/*
 * Fallback downstream check for source bills with no registered service; it ignores every argument
 * and always answers false.
 */
package kd.scmc.ccm.business.ext;

import java.util.Map;
import java.util.Set;

/**
 * 默认下游检查
 */
public class DefaultDownNodeService implements DownNodeService {
    @Override
    public boolean existUnAuditDownBill(String srcEntityKey, Set<Long> billIds, String entryKey, Set<Long> entryIds, Map<String, Object> otherParams) {
        return false;
    }
}
