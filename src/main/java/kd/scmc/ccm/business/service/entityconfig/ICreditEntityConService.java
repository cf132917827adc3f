/*
 * Reads the credit entity config registered for one bill type, or for several at once.
 */
package kd.scmc.ccm.business.service.entityconfig;

import java.util.List;

import kd.scmc.ccm.business.pojo.EntityConfig;

/**
 * 信控单据实体配置服务
 */
public interface ICreditEntityConService {

  EntityConfig readConfig(String entityKey);

  List<EntityConfig> readConfigList(List<String> entityKeyList);
}
