/*
 * Reads entity metadata through the platform's metadata services: an operation's display name and
 * a field's dynamic property, each with a fallback when missing.
 */
package kd.scmc.ccm.common.util;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MetadataUtils {

    /**
     * 实体操作的名称；实体没有该操作或操作无名称时为操作标识
     */
    public static String getOpDisplayName(String entityKey, String opKey) {
        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityKey, opKey);
        Object name = operate == null ? null : operate.get("name");
        // A missing operation, a null name or a blank name all yield opKey, so an unnamed "audit"
        // gives "audit".
        return name == null || StringUtils.isBlank(name.toString()) ? opKey : name.toString();
    }

    /**
     * 实体表头或分录上的字段；没有时为null
     */
    public static DynamicProperty getProperty(String entityKey, String fieldKey) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        IDataEntityProperty property = entityType == null ? null : entityType.findProperty(fieldKey);
        // A found property that is not a DynamicProperty also gives null, as a missing entity or
        // field does.
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }
}
