// Stand-in for the host platform: entity metadata and table definitions by name or table id.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import stubs.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }

    public static TableDefine loadTableDefine(long tableId) {
        return Meta.table(tableId);
    }
}
