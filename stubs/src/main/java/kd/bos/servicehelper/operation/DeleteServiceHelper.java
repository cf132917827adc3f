// Stand-in for the host platform: deletes the rows of an entity that match the filters.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import stubs.Orm;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, filters);
    }
}
