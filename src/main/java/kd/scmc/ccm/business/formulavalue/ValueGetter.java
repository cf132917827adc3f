/*
 * Has one method, so getters can be written as lambdas or method references.
 */
package kd.scmc.ccm.business.formulavalue;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 从单据或分录行取一个值（字段值、金额、维度值等）
 */
public interface ValueGetter {
    Object get(DynamicObject source);
}
