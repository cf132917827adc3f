/*
 * Wraps a CRCondition for an entity and lazily derives one Field per filter row from the entity's
 * metadata. The field list is built on the first getFields call and reused afterwards, so rows and
 * fields stay index-aligned only while the condition is unchanged.
 */
package kd.scmc.ccm.business.pojo.exprfilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.pojo.Field;

/**
 * 单据策略的过滤条件（可为空：不过滤）
 */
public class CreditCondition implements Serializable {
    private String entityKey;
    private CRCondition condition;
    private List<Field> fields;

    public CreditCondition(String entityKey, CRCondition condition) {
        this.entityKey = entityKey;
        this.condition = condition;
    }

    public CRCondition getCondition() {
        return condition;
    }

    /**
     * 条件行，无条件时为空列表
     */
    public List<FilterCondition.FilterRow> getRows() {
        if (condition == null || condition.getFilterCondition() == null) {
            // Returns an empty list rather than null, so callers can test isEmpty without a null
            // check.
            return new ArrayList<>(0);
        }
        return condition.getFilterCondition().getRows();
    }

    /**
     * 条件引用的字段，与条件行一一对应
     */
    public List<Field> getFields() {
        if (fields == null) {
            List<FilterCondition.FilterRow> rows = getRows();
            List<Field> rowFields = new ArrayList<>(rows.size());
            // Metadata is loaded only when there are rows, so an empty condition needs no entity
            // lookup.
            if (!rows.isEmpty()) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
                for (FilterCondition.FilterRow row : rows) {
                    rowFields.add(new Field(row.getField(), entityType));
                }
            }
            fields = rowFields;
        }
        return fields;
    }
}
