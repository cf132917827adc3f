/*
 * Turns stored credit entity configuration records into EntityConfig objects that tell credit
 * control which bill fields hold the organization, currency, date, base unit, base quantity, line
 * type, role values and selector conditions. readConfig looks up one entity key and serves repeat
 * requests from an instance-level map. readConfigList loads a batch and requires that every
 * requested key was found. Both paths pass each loaded record to convertDynToObj, which resolves
 * the field keys against the bill's main entity metadata.
 */
package kd.scmc.ccm.business.service.entityconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.pojo.CreditElement;
import kd.scmc.ccm.business.pojo.EntityConfig;
import kd.scmc.ccm.business.pojo.Field;

/**
 * description: 信控方案动态实体配置服务类
 */
public class CreditEntityConServiceImpl implements ICreditEntityConService {

  private static final Log logger = LogFactory.getLog(CreditEntityConServiceImpl.class);

  /**
   * 实体配置缓存
   */
  public Map<String, EntityConfig> entityConfigCache = new HashMap<>();

  @Override
  public EntityConfig readConfig(String entityKey) {

    // A cache hit returns the same EntityConfig instance handed out before, so all callers share
    // it.
    EntityConfig entityConfig = entityConfigCache.get(entityKey);
    if (entityConfig != null) {
      return entityConfig;
    }
      // 获取信用控制动态实体配置信息
    DynamicObject entityConfigObj = BusinessDataServiceHelper
        .loadSingleFromCache(entityKey, "ccm_entityconfig");

    // A missing record yields null, which is returned to the caller rather than raising an error.
    entityConfig = entityConfigObj == null ? null : convertDynToObj(entityConfigObj);

    if (entityConfig != null) {
      entityConfigCache.put(entityKey, entityConfig);
    }

    logger.info("表单：{}查询的实体配置信息如下：{}:", entityKey, entityConfig);
    return entityConfig;
  }

  @Override
  public List<EntityConfig> readConfigList(List<String> entityKeyList) {
    // This batch path does not use entityConfigCache. The result map holds only the records that
    // exist, so it can be smaller than the key list.
    Map<Object, DynamicObject> entityConfigs = BusinessDataServiceHelper
        .loadFromCache(entityKeyList.toArray(new String[0]), "ccm_entityconfig");

    List<EntityConfig> configs = new ArrayList<>(16);
    entityConfigs.values().forEach(billSetting -> {
      configs.add(convertDynToObj(billSetting));
    });

    // check all is correct
    for (String entityKey : entityKeyList) {
      boolean isMatch = false;
      for (EntityConfig config : configs) {
        if (entityKey.equals(config.getEntityKey())) {
          isMatch = true;
          break;
        }
      }
      // Any requested key without a loaded configuration aborts the whole batch. For keys A and B
      // where only A exists, the exception names B and nothing is returned.
      if (!isMatch) {
        throw new KDBizException("None credit setting was found,entityKey=" + entityKey);
      }
    }

    return configs;
  }

  /**
   * Each fixed credit element is mapped to a Field built from the key stored on the record plus
   * the bill's main entity metadata. The keys are passed through without checks here.
   */
  public EntityConfig convertDynToObj(DynamicObject billSetting) {
    String entityKey = billSetting.getString("number");
    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);

    EntityConfig config = EntityConfig.doCreate(entityKey);

    // 信控组织
    String orgKey = billSetting.getString("orgkey");
    Field orgField = createField(orgKey, dataEntityType);
    config.setField(CreditElement.ELEMENT_ORG, orgField);

    // 信控币别
    String currencyKey = billSetting.getString("currencykey");
    Field currencyField = createField(currencyKey, dataEntityType);
    config.setField(CreditElement.ELEMENT_CURRENCY, currencyField);

    // 单据日期
    String billDateKey = billSetting.getString("billdatekey");
    Field billDateField = createField(billDateKey, dataEntityType);
    config.setField(CreditElement.ELEMENT_BILLDATE, billDateField);

    // 基本单位
    String baseUnitKey = billSetting.getString("baseunitkey");
    Field baseUnitField = createField(baseUnitKey, dataEntityType);
    config.setField(CreditElement.ELEMENT_BASEUNIT, baseUnitField);

    // 基本数量
    String baseQtyKey = billSetting.getString("baseqtykey");
    Field baseQtyKeyField = createField(baseQtyKey, dataEntityType);
    config.setField(CreditElement.ELEMENT_BASEQTY, baseQtyKeyField);

    //行类型
    String lineTypeKey = billSetting.getString("linetypekey");
    Field lineTypeKeyField = createField(lineTypeKey, dataEntityType);
    config.setField(CreditElement.ELEMENT_LINETYPE, lineTypeKeyField);

    // 信控角色
    DynamicObjectCollection dimensionEntry = billSetting.getDynamicObjectCollection("dimensions");

    if (!dimensionEntry.isEmpty()) {
      for (DynamicObject dimSettingRow : dimensionEntry) {
        DynamicObject role = dimSettingRow.getDynamicObject("role");
        // Dimension rows without a role are skipped and contribute no field.
        if (role == null) {
          continue;
        }
        String roleKey = dimSettingRow.getString("rolekey");
        Field roleField = createField(roleKey, dataEntityType);

        // The role's number is upper-cased to form the element name, so role numbers that differ
        // only in case give the same element.
        CreditElement element = new CreditElement(CreditElement.ElementType.ROLE,
            role.getString("number").toUpperCase());
        config.setField(element, roleField);
      }
    }

    // 业务字段条件
    DynamicObjectCollection selectorsEntry = billSetting.getDynamicObjectCollection("selectors");
    if (selectorsEntry.isEmpty()) {
      // An empty entry gives an empty set rather than null.
      config.setSelectors(Collections.EMPTY_SET);
    } else {
      // Duplicate field keys collapse into one set member.
      Set<String> selectors = selectorsEntry.stream().map(row -> row.getString("field"))
          .collect(Collectors.toSet());
      config.setSelectors(selectors);
    }

    return config;
  }

  private Field createField(String key, MainEntityType dataEntityType) {
    return new Field(key, dataEntityType);
  }

}
