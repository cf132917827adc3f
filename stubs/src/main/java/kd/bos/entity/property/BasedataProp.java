// Stand-in for the host platform: a reference to a base data or bill row, kept as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;
    private String typeField;
    private DynamicObjectType complexType;

    public BasedataProp(String name, String column, String baseEntityId, String typeField) {
        super(name, "ref", column);
        this.baseEntityId = baseEntityId;
        this.typeField = typeField;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        this.complexType = null;
    }

    /** For a multi-type reference: the field of the same row that names the referenced entity. */
    public String getTypeField() {
        return typeField;
    }

    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public void setComplexType(Object complexType) {
        this.complexType = (DynamicObjectType) complexType;
    }
}
