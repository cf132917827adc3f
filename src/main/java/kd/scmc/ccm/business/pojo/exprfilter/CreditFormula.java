/*
 * Parses an arithmetic expression with one shared JEXL engine and lists the fields the expression
 * references. The script and fields are transient and built lazily, so after deserialization they
 * are rebuilt from the expression on first use. getFields relies on getScript for the variable
 * list.
 */
package kd.scmc.ccm.business.pojo.exprfilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.pojo.Field;

/**
 * 单据策略的取数公式：以字段标识（可带引用属性，如 material.price）写的算术表达式
 */
public class CreditFormula implements Serializable {
    /**
     * strict(false) makes JEXL tolerate undefined or null variables instead of throwing,
     * silent(false) raises other evaluation errors as exceptions, and the cache keeps up to 256
     * parsed scripts shared by all formulas.
     */
    private static final JexlEngine ENGINE = new JexlBuilder().strict(false).silent(false).cache(256).create();
    private String entityKey;
    private String expression;
    private transient JexlScript script;
    private transient List<Field> fields;

    public CreditFormula(String entityKey, String expression) {
        this.entityKey = entityKey;
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * 解析后的公式，无公式时为null
     */
    public JexlScript getScript() {
        if (script == null && StringUtils.isNotBlank(expression)) {
            script = ENGINE.createScript(expression);
        }
        return script;
    }

    /**
     * 公式引用的字段
     */
    public List<Field> getFields() {
        if (fields == null) {
            List<Field> refFields = new ArrayList<>();
            JexlScript parsed = getScript();
            if (parsed != null) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
                for (List<String> variable : parsed.getVariables()) {
                    // Each variable arrives as its path segments, so a dotted reference comes in
                    // as separate parts and is joined back with dots.
                    refFields.add(new Field(String.join(".", variable), entityType));
                }
            }
            fields = refFields;
        }
        return fields;
    }
}
