// Stand-in for the host platform: entity metadata and table definitions by name or table id.
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.botp.runtime.TableDefine;
import stubs.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }

    /** The operation of an entity by key (its key, name, type and plug-ins), or null. */
    public static Map<String, Object> getDataEntityOperate(String entity, String opKey) {
        JSONArray ops = Meta.type(entity).getSource().getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (opKey != null && opKey.equals(ops.getJSONObject(i).getString("key"))) {
                return ops.getJSONObject(i);
            }
        }
        return null;
    }

    public static TableDefine loadTableDefine(long tableId) {
        return Meta.table(tableId);
    }
}
