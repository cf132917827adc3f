/*
 * Keeps a per-role value map and a joined string in step. putValue rebuilds the string from the
 * map in role order, and setValue parses a string back into the map. Equality and hashing use only
 * the dimension id and the joined string, so values built either way are equal when their text
 * matches.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 维度值：各角色的取值，及按角色顺序用“-”连接的组合值（空值记为空串）。
 * 维度相同且组合值相同的两个维度值相等。
 */
public class DimensionValue implements Serializable {
    private static final String SEPARATOR = "-";
    private Dimension dimension;
    private Map<Role, Object> valueMap = new HashMap<>(4);
    /**
     * Starts empty, so a new instance equals any other of the same dimension that holds no values
     * yet.
     */
    private String value = "";

    public DimensionValue(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public String getValue() {
        return value;
    }

    /**
     * 设置组合值，并按角色顺序拆分到各角色（数字取为Long）
     */
    public void setValue(String value) {
        this.value = value == null ? "" : value;
        valueMap.clear();
        List<Role> roles = dimension.getRoles();
        // The -1 limit keeps trailing empty parts, so "100-" splits into "100" and "", and the
        // second role becomes null instead of being dropped.
        String[] parts = this.value.split(SEPARATOR, -1);
        for (int i = 0; i < roles.size() && i < parts.length; i++) {
            String part = parts[i];
            Object roleValue = part;
            if (part.isEmpty()) {
                roleValue = null;
            } else if (part.matches("-?\\d{1,18}")) {
                roleValue = Long.valueOf(part);
            }
            valueMap.put(roles.get(i), roleValue);
        }
    }

    public Object getValue(Role role) {
        return valueMap.get(role);
    }

    public void putValue(Role role, Object roleValue) {
        valueMap.put(role, roleValue);
        StringBuilder builder = new StringBuilder();
        List<Role> roles = dimension.getRoles();
        for (int i = 0; i < roles.size(); i++) {
            if (i > 0) {
                builder.append(SEPARATOR);
            }
            Object v = valueMap.get(roles.get(i));
            if (v != null) {
                builder.append(v);
            }
        }
        this.value = builder.toString();
    }

    public Map<Role, Object> getValueMap() {
        return valueMap;
    }

    private long dimensionId() {
        return dimension == null ? 0L : dimension.getId();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DimensionValue)) {
            return false;
        }
        DimensionValue other = (DimensionValue) obj;
        return dimensionId() == other.dimensionId() && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Uses the same two inputs as equals and ignores the map contents.
        return Objects.hash(dimensionId(), value);
    }

    @Override
    public String toString() {
        return value;
    }
}
