/*
 * Filters a list of dimension values down to those whose every role value is under credit control.
 * A first pass collects the IDs of role values whose role is not itself marked controlled,
 * skipping CUSUNICODE roles. One query reads the ccm_controlstatus rows with status "1" for those
 * IDs and groups them by the role's basedata key. A second pass keeps a dimension value only if no
 * role value is blank and each one is either on a controlled role or found in the group for its
 * role's basedata key.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;

public class DimensionValueControlledHelper {

    /**
     * Returns a new list in input order; an empty input gives an empty list.
     */
    public static List<DimensionValue> getControlledDimensionValues(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        List<Role> roles = scheme.getDimension().getRoles();
        // 收集需要查询管控状态的角色值ID
        List<Long> roleValueIdList = new LinkedList<>();
        for (DimensionValue dimensionValue : dimensionValues) {
            for (Role role : roles) {
                String roleType = role.getRoleType();

                // CUSUNICODE values are never looked up in the control status table; the second
                // pass only checks that they are not blank.
                if ("CUSUNICODE".equals(roleType)) {
                    continue;
                }
                Object roleValue = dimensionValue.getValue(role);
                if (StringUtils.isNotBlank(roleValue) && !role.getIsControled()) {
                    // Role values must be numeric when written as strings; anything else throws
                    // NumberFormatException.
                    roleValueIdList.add(Long.valueOf(String.valueOf(roleValue)));
                }
            }
        }
        // Only rows with control status "1" count as controlled; any ID not returned is treated as
        // uncontrolled.
        DynamicObjectCollection controledStatusList = QueryServiceHelper.query("ccm_controlstatus",
                "role.basedata,rolevalueid",
                new QFilter[]{new QFilter("rolevalueid", "in", roleValueIdList),
                              new QFilter("controlstatus", "=", "1") });
        // 以role.basedata为key，存放受管控的角色值ID
        Map<String,Set<Long>> controlRoleIdMap = new HashMap<>(16);
        // Groups controlled IDs by basedata key; rows with a blank role.basedata are dropped.
        for (DynamicObject cs : controledStatusList) {
            if (cs != null) {
                String roleBaseType = cs.getString("role.basedata");
                Long roleValueID = cs.getLong("rolevalueid");
                if (StringUtils.isNotBlank(roleBaseType) && controlRoleIdMap.get(roleBaseType) != null) {
                    controlRoleIdMap.get(roleBaseType).add(roleValueID);
                } else if (StringUtils.isNotBlank(roleBaseType) && controlRoleIdMap.get(roleBaseType) == null) {
                    Set<Long> controledRoleIds = new HashSet<>(16);
                    controledRoleIds.add(roleValueID);
                    controlRoleIdMap.put(roleBaseType, controledRoleIds);
                }
            }
        }
        List<DimensionValue> controlledDimensionValues = new ArrayList<>(dimensionValues.size());
        for (DimensionValue dimensionValue : dimensionValues) {
            // Starts true, so with no roles at all every dimension value is kept.
            boolean isControled = true;
            for (Role role : roles) {
                String roleType = role.getRoleType();
                String bdKey = role.getBasedataEntityKey();
                Object roleValue = dimensionValue.getValue(role);

                // A blank value on any role, CUSUNICODE or not, excludes the whole dimension
                // value.
                if ("CUSUNICODE".equals(roleType)) {
                    if (StringUtils.isBlank(roleValue)) {
                        isControled = false;
                        break;
                    }
                    continue;
                } else if (StringUtils.isBlank(roleValue)) {
                    isControled = false;
                    break;
                }

                // 角色本身设置为受控时，无需查询管控状态
                if (role.getIsControled()) {
                    isControled = true;
                    continue;
                }
                // The map is keyed by basedata entity key, so roles sharing one basedata share one
                // set. For example, if bd_customer maps to {1001}, a value of 1001 passes this
                // role and 1002 fails.
                if (controlRoleIdMap.get(bdKey) != null) {
                    Set<Long> roleControledRoleIds = controlRoleIdMap.get(bdKey);
                    // Values may come as Long or as another type, such as a string, so both forms
                    // are turned into a Long before the lookup.
                    if (roleValue instanceof Long) {
                        isControled = roleControledRoleIds.contains((Long) roleValue);
                    } else {
                        isControled = roleControledRoleIds.contains(Long.valueOf(roleValue.toString()));
                    }
                } else {
                    isControled = false;
                }
                // The first uncontrolled role ends the check for this dimension value.
                if (!isControled) {
                    break;
                }
            }
            if (isControled) {
                controlledDimensionValues.add(dimensionValue);
            }
        }
        return controlledDimensionValues;
    }
}
