// Stand-in for the host platform: a stored formula, JSON {"expression":"qty * price"} over field keys.
package kd.bos.entity.botp;

import java.io.Serializable;

public class CRFormula implements Serializable {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
