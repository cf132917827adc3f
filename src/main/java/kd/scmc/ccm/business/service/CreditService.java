/*
 * Exposes two entry points that other apps call by name. One builds an update service through
 * CreditServiceFactory, runs it and always closes it. The other reads a bill type's credit entity
 * config and turns its configured fields into load paths.
 */
package kd.scmc.ccm.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;

/**
 * 信控微服务（scmc/ccm/CreditService），供其他应用按名称调用
 */
public class CreditService {

    /**
     * 行级操作（行关闭、行终止及其反操作）的信用占用更新
     */
    public List<Map<String, Object>> updateSupLineOp(DynamicObject[] bills, List<Long> operateEntryIds,
            String operateEntryKey, String opKey, Map<String, Object> otherParams) {
        ICreditService updateService = CreditServiceFactory.doCreateUpdateService(bills, operateEntryIds,
                operateEntryKey, opKey, otherParams);
        // Close runs even when the call throws; a failure while closing is rethrown as
        // KDBizException carrying only the message, and that replaces any exception from the call
        // itself.
        try {
            return updateService.invokeMicroService();
        } finally {
            try {
                updateService.close();
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 单据加载信控数据所需的字段（信控单据注册中配置的字段，分录字段带分录标识）
     */
    public Set<String> getCreditEntityConfigField(String entityKey) {
        EntityConfig config = CreditServiceFactory.doCreateCreditEntityConService().readConfig(entityKey);
        Set<String> fields = new LinkedHashSet<>();
        // The six fixed fields come first and the role fields after them, so the LinkedHashSet
        // keeps that order and drops duplicate paths.
        List<Field> configFields = new ArrayList<>(Arrays.asList(config.getOrgField(),
                config.getCurrencyField(), config.getBillDateField(), config.getBaseUnitField(),
                config.getBaseQtyField(), config.getLineTypeField()));
        configFields.addAll(config.getCreditRolesKeyMap().values());
        for (Field field : configFields) {
            // Fields that are not configured (null or blank key) are skipped; e.g. key "org" on
            // entry "billentry" gives "billentry.org", and a bill-level field gives just its key.
            if (field == null || StringUtils.isBlank(field.getKey())) {
                continue;
            }
            fields.add(field.getEntryKey() == null ? field.getKey() : field.getEntryKey() + "." + field.getKey());
        }
        return fields;
    }
}
