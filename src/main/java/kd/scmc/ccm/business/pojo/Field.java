/*
 * Describes one field of a bill as up to three dot-separated parts: an optional entry name, the
 * field key and an optional referenced property. The constructor splits a configured path using
 * the entity metadata, getValue reads that field from a bill or entry row, and getReferenceKey
 * rebuilds the dotted path from the parts.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.helper.MetaDataHelper;

/**
 * 实体字段的POJO
 *
 */
public class Field implements Serializable {
    private String key;// 字段标识
    /**
     * Property read through the field's reference; null when the path has no such part.
     */
    private String refProp;// 引用属性标识
    private String entryKey;
    /**
     * The path exactly as configured, kept unchanged even though its parts are split into the
     * fields above.
     */
    private String fullName;// 原始字段全名，各部分使用点（.）连接

    public Field() {
    }

    /**
     * A null fieldKey fails at the split. A key with more than three dot-separated parts is
     * rejected. For "customer.number" the result is key "customer" and refProp "number"; for
     * "billentry.material.number", entryKey "billentry", key "material" and refProp "number".
     */
    public Field(String fieldKey, MainEntityType dataEntityType) {
        this.fullName = fieldKey;
        String[] split = fieldKey.split("[.]");
        if (split.length > 3) {
            throw new KDBizException("Field setting error:field=" + fieldKey);
        }

        for (int i = 0; i < split.length; i++) {
            if (i == 0) {
                // First part: the helper may already supply an entry key; when the part itself
                // names an entry of the entity it becomes entryKey, otherwise it becomes the field
                // key.
                String entryKey = MetaDataHelper.getEntryKey(dataEntityType, split[i]);
                if (entryKey != null) {
                    this.entryKey = entryKey;
                }
                if (dataEntityType.getAllEntities().get(split[i]) instanceof EntryType) {
                    this.entryKey = split[i];
                } else {
                    this.key = split[i];
                }
            } else if (i == 1) {
                // The second part is the field key when the first was an entry, as in
                // billentry.qty, and otherwise the referenced property.
                if (this.key == null) {
                    this.key = split[i];
                } else {
                    this.refProp = split[i];
                }
            } else {
                this.refProp = split[i];
            }
        }
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getRefProp() {
        return refProp;
    }

    public void setRefProp(String refProp) {
        this.refProp = refProp;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * When no entry is recorded but the source is an entry row, the field lives on the header, so
     * the value is read from the row's parent; otherwise it is read from the source itself,
     * joining key and refProp as key.refProp when refProp is set.
     */
    public Object getValue(DynamicObject source) {
        if (this.entryKey == null && source.getDataEntityType() instanceof EntryType) {
            DynamicObject parent = (DynamicObject) source.getParent();
            if (this.refProp == null) {
                return parent.get(this.key);
            }
            return parent.get(this.key + "." + this.refProp);
        }
        if (this.refProp == null) {
            return source.get(this.key);
        }
        return source.get(this.key + "." + this.refProp);
    }

    /**
     * Joins the non-blank parts with dots; for example, entryKey billentry, key material and a
     * blank refProp give billentry.material.
     */
    public String getReferenceKey() {
        StringBuilder referenceKey = new StringBuilder();
        if (!StringUtils.isBlank(this.entryKey)) {
            referenceKey.append(this.entryKey).append(".");
        }
        referenceKey.append(this.key);
        if (!StringUtils.isBlank(this.refProp)) {
            referenceKey.append(".").append(this.refProp);
        }
        return referenceKey.toString();
    }

    @Override
    public String toString() {
        return "{" +
                "key='" + key + '\'' +
                ", refProp='" + refProp + '\'' +
                ", entryKey='" + entryKey + '\'' +
                ", fullName='" + fullName + '\'' +
                '}';
    }
}
