/*
 * Fixed field names for the four role slots and their role-type slots, returned as parallel lists
 * in the same index order. The lists are fixed-size, so callers cannot add to them.
 */
package kd.scmc.ccm.common.helper;

import java.util.Arrays;
import java.util.List;

import kd.scmc.ccm.common.consts.ArchiveConst;

/**
 * 信用单据（档案、流水、余额调整单等）上的全部角色字段与角色类型字段
 */
public class BillEntityHelper {

    public static List<String> getAllRoleFields() {
        return Arrays.asList(ArchiveConst.ROLE_0, ArchiveConst.ROLE_1, ArchiveConst.ROLE_2, ArchiveConst.ROLE_3);
    }

    public static List<String> getAllRoleTypeFields() {
        return Arrays.asList("roletype0", "roletype1", "roletype2", "roletype3");
    }
}
