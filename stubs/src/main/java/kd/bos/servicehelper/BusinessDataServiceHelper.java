// Stand-in for the host platform: loads whole objects (head, entries, references on demand) and makes new ones.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import stubs.Meta;
import stubs.Orm;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    /**
     * Only in this stub are selectors ignored, so every property of the matching objects is
     * loaded; the platform loads just the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return Orm.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectors, QFilter[] filters) {
        List<DynamicObject> found = Orm.load(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * This stub keeps no cache and reads the object again on each call, while the platform serves
     * it from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Orm.loadRef(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectors) {
        return Orm.loadRef(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectors, QFilter[] filters) {
        return loadSingle(entity, selectors, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byId(Orm.loadByIds(Meta.type(entity), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byId(Orm.load(entity, filters));
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** Resolves the references of the given rows (those set by id) to their objects. */
    public static void loadRefence(Object[] rows, IDataEntityType type) {
        for (Object row : rows) {
            DynamicObject obj = (DynamicObject) row;
            for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
                if (p instanceof BasedataProp) {
                    obj.get(p.getName());
                }
            }
        }
    }
}
