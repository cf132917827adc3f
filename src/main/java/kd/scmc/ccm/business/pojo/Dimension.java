/*
 * Holds a dimension id and its ordered role list. The list is returned directly, so callers add
 * roles through getRoles, and each role's position there is its position in a DimensionValue.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 信用维度：角色按维度分录顺序排列，对应档案与流水的 role0..role3
 */
public class Dimension implements Serializable {
    private long id;
    private List<Role> roles = new ArrayList<>(4);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<Role> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        return "{id=" + id + ", roles=" + roles + '}';
    }
}
