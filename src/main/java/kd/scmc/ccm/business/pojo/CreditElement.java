/*
 * Identifies one credit element by its type plus a number, and serves as a map key in EntityConfig
 * and in the value getter lookup. Equality and hashing both use the type and number, so two
 * separately built instances with the same pair find the same map entry.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 资信要素
 *
 */
public class CreditElement implements Serializable {

    /**
     * Shared constants for the element types that need no number; in EntityConfig.setField only
     * ROLE elements use the number, as the role key.
     */
    public static final CreditElement ELEMENT_ORG = new CreditElement(ElementType.ORG,"");
    public static final CreditElement ELEMENT_CURRENCY = new CreditElement(ElementType.CURRENCY,"");
    public static final CreditElement ELEMENT_BILLDATE = new CreditElement(ElementType.BILLDATE,"");
    public static final CreditElement ELEMENT_BASEUNIT = new CreditElement(ElementType.BASEUNIT,"");
    public static final CreditElement ELEMENT_BASEQTY = new CreditElement(ElementType.BASEQTY,"");
    public static final CreditElement ELEMENT_LINETYPE = new CreditElement(ElementType.LINETYPE,"");

    public enum ElementType {
        ROLE,// 角色
        QUOTATYPE,// 额度类型
        ORG,// 业务组织
        CURRENCY,// 所对应的币别
        BILLDATE,// 单据日期
        BASEUNIT,//基本单位
        BASEQTY,//基本数量
        LINETYPE,//行类型
    }

    private ElementType type;
    private String number;

    public CreditElement(){}

    public CreditElement(ElementType type, String number) {
        this.type = type;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ElementType getType() {
        return type;
    }

    public void setType(ElementType type) {
        this.type = type;
    }

    /**
     * Matches on the identical enum type and equal numbers, where two null numbers count as equal;
     * anything that is not a CreditElement is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof CreditElement) {
            CreditElement element = (CreditElement) obj;
            return this.type == element.type && Objects.equals(this.number, element.number);
        }
        return false;
    }

    /**
     * Combines type and number with the usual 31 multiplier, treating null as 0, so equal elements
     * always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((number == null) ? 0 : number.hashCode());
        return result;
    }
}
