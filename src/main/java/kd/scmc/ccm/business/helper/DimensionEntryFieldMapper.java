/*
 * Loads a credit dimension from the ccm_dimension cache and maps its positional archive fields to
 * role data. The i-th entry row yields a role key and a roletype key; both map to that role's base
 * data id, and the role's name is kept under the role key. If the dimension is not found, all
 * lists and maps stay empty.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 信用维度的第i个角色对应档案、流水等的角色字段 role{i} 与角色类型字段 roletype{i}
 */
public class DimensionEntryFieldMapper {
    private List<String> roleFieldKeys = new ArrayList<>(4);
    private List<String> fieldTypeKeys = new ArrayList<>(4);
    private Map<String, String> baseDataKeys = new HashMap<>(8);
    private Map<String, LocaleString> roleNames = new HashMap<>(4);

    public DimensionEntryFieldMapper(Object dimensionId) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "ccm_dimension");
        if (dimension == null) {
            return;
        }
        DynamicObjectCollection entry = dimension.getDynamicObjectCollection("entry");
        // Indexing starts at zero, so three entry rows give role0 to role2 and roletype0 to
        // roletype2, assigned in entry order.
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject role = entry.get(i).getDynamicObject("role");
            String roleFieldKey = "role" + i;
            String fieldTypeKey = "roletype" + i;
            roleFieldKeys.add(roleFieldKey);
            fieldTypeKeys.add(fieldTypeKey);
            // A missing role still adds both keys, with null base data and a null name, so the
            // positions stay aligned with the entry rows.
            String baseDataKey = role == null ? null : role.getString("basedata.id");
            baseDataKeys.put(roleFieldKey, baseDataKey);
            baseDataKeys.put(fieldTypeKey, baseDataKey);
            roleNames.put(roleFieldKey, role == null ? null : role.getLocaleString("name"));
        }
    }

    public List<String> getRoleFieldKeys() {
        return roleFieldKeys;
    }

    public List<String> getFieldTypeKeys() {
        return fieldTypeKeys;
    }

    /**
     * Both lookups read the same map, so the role key and the roletype key of one entry return the
     * same base data id.
     */
    public String getBaseDataKey(String fieldTypeKey) {
        return baseDataKeys.get(fieldTypeKey);
    }

    public String getFieldBaseDataKey(String roleFieldKey) {
        return baseDataKeys.get(roleFieldKey);
    }

    public LocaleString getRoleDisplayName(String roleFieldKey) {
        return roleNames.get(roleFieldKey);
    }
}
