package kd.scmc.ccm.business.ext;

import java.util.Map;
import java.util.Set;

/**
 * 下游节点检查
 */
public interface DownNodeService {

    /**
     * 是否存在未审核下游单据
     */
    boolean existUnAuditDownBill(String entityKey, Set<Long> billIds, String entryKey, Set<Long> entryIds, Map<String, Object> dataMap);

}
