/*
 * Maps credit elements to the entity fields that hold their values for one bill entity. setField
 * records every mapping in a general element-keyed map and also fills a dedicated slot for each
 * known type, so callers can use getField(element) or the typed getters such as getOrgField. Role
 * fields are also kept by role number for getRoleField.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 实体字段配置的POJO
 *
 */
public class EntityConfig implements Serializable {
    private String entityKey;// 单据/实体标识
    private Field orgField;// 业务组织
    private Field currencyField;// 结算币别
    private Field billDateField;// 单据日期
    private Field baseUnitField;//基本单位
    private Field baseQtyField;//基本数量
    private Field lineTypeField;//行类型
    /**
     * Role number to field, filled only by ROLE elements in setField.
     */
    private Map<String, Field> creditRolesKeyMap = new HashMap<>();
    private Map<CreditElement, Field> elementFieldRelation = new HashMap<>();
    private String pluginType;
    private String pluginName;//插件名称
    /**
     * Field paths to select when loading the bill; starts empty and is replaced wholesale by
     * setSelectors.
     */
    private Set<String> selectors = new HashSet<>();

    public Field getRoleField(String roleType) {
        return creditRolesKeyMap.get(roleType);
    }

    public Map<String, Field> getCreditRolesKeyMap() {
        return creditRolesKeyMap;
    }

    public String getPluginType() {
        return pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Field getOrgField() {
        return orgField;
    }

    public Field getCurrencyField() {
        return currencyField;
    }

    public Field getBillDateField() {
        return billDateField;
    }

    public Field getBaseUnitField() {
        return baseUnitField;
    }

    public Field getBaseQtyField() {
        return baseQtyField;
    }

    public Field getLineTypeField() {
        return lineTypeField;
    }

    public Set<String> getSelectors() {
        return selectors;
    }

    public void setSelectors(Set<String> selectors) {
        this.selectors = selectors;
    }

    /**
     * A later call for an equal element overwrites the earlier field in both maps. For a ROLE
     * element with number R, getRoleField(R) and getField return the same field; a QUOTATYPE
     * element lands only in the general map because the switch has no case for it.
     */
    public void setField(CreditElement element, Field field) {
        this.elementFieldRelation.put(element, field);
        switch (element.getType()) {
            case ROLE: {
                this.creditRolesKeyMap.put(element.getNumber(), field);
                break;
            }
            case ORG: {
                this.orgField = field;
                break;
            }
            case CURRENCY: {
                this.currencyField = field;
                break;
            }
            case BILLDATE: {
                this.billDateField = field;
                break;
            }
            case BASEUNIT:{
                this.baseUnitField = field;
                break;
            }
            case BASEQTY:{
                this.baseQtyField = field;
                break;
            }
            case LINETYPE:{
                this.lineTypeField = field;
                break;
            }
            default:
                break;
        }
    }

    /**
     * The lookup relies on CreditElement equality, so a new element with the same type and number
     * finds the field; unmapped elements give null.
     */
    public Field getField(CreditElement element) {
        return this.elementFieldRelation.get(element);
    }

    /**
     * Creates an empty config with only the entity key set; fields are added afterwards through
     * setField.
     */
    public static EntityConfig doCreate(String entityKey) {
        EntityConfig entityConfig = new EntityConfig();
        entityConfig.setEntityKey(entityKey);
        return entityConfig;
    }
}
