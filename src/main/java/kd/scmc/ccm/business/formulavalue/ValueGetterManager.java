/*
 * Resolves and caches one ValueGetter per credit element for one entity configuration. The cache
 * fills lazily on the first request, and registerValueGetter can put in or replace an entry at any
 * time.
 */
package kd.scmc.ccm.business.formulavalue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;

/**
 * 一个实体的信用要素取数器：先取注册的取数器，否则按实体配置的字段取值
 * （客户统一码角色取客户所属的统一码）；实体配置没有该要素的字段时取到null
 */
public class ValueGetterManager {
    private EntityConfig config;
    /**
     * Keyed by CreditElement, so CreditElement's equality decides whether a cached getter is
     * reused.
     */
    private Map<CreditElement, ValueGetter> valueGetters = new HashMap<>(16);

    public ValueGetterManager(EntityConfig config) {
        this.config = config;
    }

    public ValueGetter getValueGetter(CreditElement element) {
        ValueGetter valueGetter = valueGetters.get(element);
        if (valueGetter == null) {
            Field field = config == null ? null : config.getField(element);
            if (field == null || StringUtils.isBlank(field.getKey())) {
                // A missing field or blank key gives a getter that returns null for every source;
                // it is cached, so the config is not read again for that element.
                valueGetter = source -> null;
            } else if (element.getType() == CreditElement.ElementType.ROLE && "CUSUNICODE".equals(element.getNumber())) {
                valueGetter = new CustomerUnicodeValueGetter(field);
            } else {
                valueGetter = field::getValue;
            }
            // Because derived getters are cached here, a later registerValueGetter for the same
            // element replaces them.
            valueGetters.put(element, valueGetter);
        }
        return valueGetter;
    }

    public void registerValueGetter(CreditElement element, ValueGetter valueGetter) {
        valueGetters.put(element, valueGetter);
    }
}
