// Stand-in for the host platform: the credit-control extension point a customer plug-in implements.
package kd.sdk.scmc.ccm.extpoint;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICcmServiceCasePlugin {

    /** The reverse operation of a row operation of a bill, or null/blank for the standard one. */
    String getRowOpReverseOp(String entityKey, String operateKey);

    /** The bills grouped by the credit scheme that controls them. */
    Map<Long, List<DynamicObject>> getBillsGrpBySchemeIdsMap(List<Long> schemeIds, List<DynamicObject> bills);

    /** The failed check items with the message type each should show. */
    List<Map<String, Object>> customizeMessageType(List<Map<String, Object>> checkFailItems, String entityKey, String operateKey);

    /** Bill numbers whose credit check is skipped. */
    Set<String> getIgnoreCheckBillIds(String entityKey, String operateKey, DynamicObject[] bills, Map<String, Set<Long>> srcBillIdMap);
}
