/*
 * Builds the DimensionValue of a bill or entry row for the scheme's dimension. For each role it
 * asks the scheme for the getter of that role's element, reads the raw value and turns it into an
 * id. Each putValue rebuilds the joined string, so the result is complete once the loop ends. The
 * context is passed through so the scheme can choose getters for the current credit operation.
 */
package kd.scmc.ccm.business.formulavalue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 取单据或分录行在信控方案维度上的维度值。基础资料取主数据id（masterid，无则取id），
 * 客户统一码取统一码的id。
 */
public class DimensionValueGetter implements ValueGetter {
    private CreditScheme scheme;
    private CreditContext context;

    public DimensionValueGetter(CreditScheme scheme, CreditContext context) {
        this.scheme = scheme;
        this.context = context;
    }

    @Override
    public Object get(DynamicObject source) {
        Dimension dimension = scheme.getDimension();
        DimensionValue dimensionValue = new DimensionValue(dimension);
        for (Role role : dimension.getRoles()) {
            Object value = scheme.getValueGetter(context, role.getElement()).get(source);
            dimensionValue.putValue(role, toRoleValue(role, value));
        }
        return dimensionValue;
    }

    /**
     * Zero ids and blank strings become null, so an unfilled role adds an empty segment to the
     * joined value; for example, roles with ids 100 and 0 give "100-".
     */
    private Object toRoleValue(Role role, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) value;
            if (!"CUSUNICODE".equals(role.getRoleType()) && data.containsProperty("masterid")
                    && data.getLong("masterid") != 0L) {
                return data.getLong("masterid");
            }
            value = data.getPkValue();
        }
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            return id == 0L ? null : (Object) id;
        }
        return StringUtils.isBlank(value) ? null : value;
    }
}
