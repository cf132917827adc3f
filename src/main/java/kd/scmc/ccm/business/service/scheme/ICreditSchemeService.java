/*
 * Contract for loading effective credit schemes for the current operation, or one scheme by id.
 */
package kd.scmc.ccm.business.service.scheme;

import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;

public interface ICreditSchemeService extends AutoCloseable {
    List<CreditScheme> getEffectiveCreditSchemeList();

    CreditScheme getCreditSchemeById(Long schemeId);
}
