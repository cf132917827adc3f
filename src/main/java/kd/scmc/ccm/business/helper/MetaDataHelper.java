/*
 * Metadata lookups for credit fields: finding which entry of an entity holds a field, and
 * delegating property lookup to MetadataUtils.
 */
package kd.scmc.ccm.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.scmc.ccm.common.util.MetadataUtils;

public class MetaDataHelper {

    /**
     * 字段所在分录的标识；表头字段或没有该字段时为null
     */
    public static String getEntryKey(MainEntityType entityType, String fieldKey) {
        // Header properties are checked first, so a key found on both the header and an entry
        // resolves to the header; otherwise the first matching entry in getAllEntities order wins.
        if (entityType.getProperty(fieldKey) != null) {
            return null;
        }
        for (EntityType entity : entityType.getAllEntities().values()) {
            if (entity instanceof EntryType && entity.getProperty(fieldKey) != null) {
                return entity.getName();
            }
        }
        return null;
    }

    public static DynamicProperty getProperty(String entityKey, String fieldKey) {
        return MetadataUtils.getProperty(entityKey, fieldKey);
    }
}
