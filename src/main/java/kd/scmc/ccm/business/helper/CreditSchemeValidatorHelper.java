/*
 * Validates credit schemes before they are used and throws KDBizException on the first problem
 * found. The role count is checked first for every scheme. Schemes whose quota type starts with
 * "privilege" then skip the per-bill checks. Every other scheme must have a role field registered
 * in each bill strategy's entity config for every role, and "amount" schemes also need a currency
 * field with a non-blank key.
 */
package kd.scmc.ccm.business.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.Role;

/**
 * 检查信控方案能否用于取数：维度有1至4个角色；按规则取数的单据（特批单以外）
 * 在单据注册中为每个角色配了取值字段，金额类方案还配了币别字段。
 */
public class CreditSchemeValidatorHelper {
    private static final int MAX_ROLES = 4;

    public static void validate(List<CreditScheme> schemes) {
        for (CreditScheme scheme : schemes) {
            List<Role> roles = scheme.getDimension().getRoles();
            if (roles.isEmpty() || roles.size() > MAX_ROLES) {
                throw new KDBizException(String.format(ResManager.loadKDString("信控方案“%1$s”的信用维度须有1至%2$s个角色。",
                        "CreditSchemeValidatorHelper_0", "scmc-ccm"), scheme.getName(), MAX_ROLES));
            }
            // The quota type string must be non-null here, since startsWith is called on it
            // directly.
            String quotaType = scheme.getQuotaType().getQuotaType();
            if (quotaType.startsWith("privilege")) {
                continue;
            }
            for (BillStrategy strategy : scheme.getBillStrategies()) {
                EntityConfig config = strategy.getConfig();
                for (Role role : roles) {
                    // Roles are looked up by role type, which is the upper-cased role number, so
                    // the role keys in the entity config must use that form.
                    if (config.getRoleField(role.getRoleType()) == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("信控方案“%1$s”的单据“%2$s”没有注册角色“%3$s”的取值字段。",
                                "CreditSchemeValidatorHelper_1", "scmc-ccm"), scheme.getName(), strategy.getEntityKey(), role.getRoleName()));
                    }
                }
                Field currencyField = config.getCurrencyField();
                // Only the amount type needs a currency. A field object whose key is blank counts
                // the same as a missing field.
                if ("amount".equals(quotaType) && (currencyField == null || StringUtils.isBlank(currencyField.getKey()))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("信控方案“%1$s”的单据“%2$s”没有注册币别字段。",
                            "CreditSchemeValidatorHelper_2", "scmc-ccm"), scheme.getName(), strategy.getEntityKey()));
                }
            }
        }
    }
}
