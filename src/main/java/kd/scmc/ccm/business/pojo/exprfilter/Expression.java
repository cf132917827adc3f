/*
 * Bundles one rule of a bill strategy: the direction the value counts in, the filter condition
 * with the BillFilter that applies it, and the formula with the ValueGetter that evaluates it.
 * Every field starts null and is set separately, so a caller that changes the condition or formula
 * must also set the matching filter or getter.
 */
package kd.scmc.ccm.business.pojo.exprfilter;

import java.io.Serializable;

import kd.scmc.ccm.business.formulavalue.ValueGetter;
import kd.scmc.ccm.business.prefilter.BillFilter;
import kd.scmc.ccm.common.enums.Direction;

/**
 * 单据策略的一条取数规则：过滤条件与过滤器、取数公式与取数器、方向
 */
public class Expression implements Serializable {
    private Direction direction;
    private CreditCondition condition;
    private BillFilter filter;
    private CreditFormula formula;
    private ValueGetter valueGetter;

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public CreditCondition getCondition() {
        return condition;
    }

    public void setCondition(CreditCondition condition) {
        this.condition = condition;
    }

    public BillFilter getFilter() {
        return filter;
    }

    public void setFilter(BillFilter filter) {
        this.filter = filter;
    }

    public CreditFormula getFormula() {
        return formula;
    }

    public void setFormula(CreditFormula formula) {
        this.formula = formula;
    }

    public ValueGetter getValueGetter() {
        return valueGetter;
    }

    public void setValueGetter(ValueGetter valueGetter) {
        this.valueGetter = valueGetter;
    }
}
