/*
 * Evaluates a credit formula against a bill or entry row. Each field the formula references is
 * read from the source and bound by its full name into a JEXL context, and then the parsed script
 * runs. Numbers are turned into BigDecimal on the way in and on the way out, so the caller always
 * gets a BigDecimal. A formula with no script, or a null result, yields zero.
 */
package kd.scmc.ccm.business.formulavalue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.exprfilter.CreditFormula;

/**
 * 按取数公式，用单据或分录行的字段值算出金额；数值字段按BigDecimal参与运算，空值按零
 */
public class AmountFormulaValueGetter implements ValueGetter {
    private CreditFormula formula;

    public AmountFormulaValueGetter(CreditFormula formula) {
        this.formula = formula;
    }

    @Override
    public Object get(DynamicObject source) {
        JexlScript script = formula.getScript();
        if (script == null) {
            return BigDecimal.ZERO;
        }
        Map<String, Object> values = new HashMap<>(8);
        for (Field field : formula.getFields()) {
            Object value = field.getValue(source);
            // Converting through toString keeps the decimal text, so a Double 0.1 becomes
            // BigDecimal 0.1 rather than its binary expansion, and every numeric operand reaches
            // the script as a BigDecimal.
            if (value instanceof Number && !(value instanceof BigDecimal)) {
                value = new BigDecimal(value.toString());
            }
            values.put(field.getFullName(), value);
        }
        Object result = script.execute(new MapContext(values));
        if (result == null) {
            return BigDecimal.ZERO;
        }
        // A non-numeric result, such as text from a string field, stops the check, and the message
        // names the formula expression.
        if (!(result instanceof Number)) {
            throw new KDBizException(String.format(ResManager.loadKDString("信用取数公式“%s”的结果不是数值。",
                    "AmountFormulaValueGetter_0", "scmc-ccm"), formula.getExpression()));
        }
        return result instanceof BigDecimal ? result : new BigDecimal(result.toString());
    }
}
