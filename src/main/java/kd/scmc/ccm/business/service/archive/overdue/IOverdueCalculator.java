/*
 * Computes an overdue figure per dimension value for a scheme; OverdueArchiveLoader treats values
 * missing from the returned map as zero.
 */
package kd.scmc.ccm.business.service.archive.overdue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 逾期计算器：按维度值计算逾期天数或逾期金额
 */
public interface IOverdueCalculator extends AutoCloseable {

	Map<DimensionValue, BigDecimal> calculate(CreditScheme scheme, Set<DimensionValue> dimensionValues);
}
