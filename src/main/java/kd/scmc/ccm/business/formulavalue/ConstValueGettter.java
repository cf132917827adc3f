/*
 * Returns the same BigDecimal for every source and never reads the bill; the value is whatever was
 * passed to the constructor, null included.
 */
package kd.scmc.ccm.business.formulavalue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 不论单据取固定值（未设取数公式时用）
 */
public class ConstValueGettter implements ValueGetter {
    private BigDecimal value;

    public ConstValueGettter(BigDecimal value) {
        this.value = value;
    }

    @Override
    public Object get(DynamicObject source) {
        return value;
    }
}
