/*
 * Identifies a role by its upper-cased type. equals and hashCode use only roleType, so roles that
 * differ in name, base data or control flag still count as equal, and map lookups keyed by Role
 * match on type alone.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 信用维度的角色。角色类型是角色编码的大写，与实体配置中角色字段的键一致；
 * 相同角色类型的角色相等。
 */
public class Role implements Serializable {
    private String roleType;
    private String roleName;
    private String basedataEntityKey;
    private boolean isControled;

    public Role(String roleNumber) {
        // For example, "cusunicode" becomes "CUSUNICODE", the form the value getters compare
        // against.
        this.roleType = roleNumber == null ? null : roleNumber.toUpperCase();
    }

    public String getRoleType() {
        return roleType;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getBasedataEntityKey() {
        return basedataEntityKey;
    }

    public void setBasedataEntityKey(String basedataEntityKey) {
        this.basedataEntityKey = basedataEntityKey;
    }

    public boolean getIsControled() {
        return isControled;
    }

    public void setIsControled(boolean isControled) {
        this.isControled = isControled;
    }

    public CreditElement getElement() {
        // Builds a new element on each call, so caches keyed by it rely on CreditElement's
        // equality.
        return new CreditElement(CreditElement.ElementType.ROLE, roleType);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Role && Objects.equals(roleType, ((Role) obj).roleType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(roleType);
    }

    @Override
    public String toString() {
        return roleType;
    }
}
