// Stand-in for the host platform: entity metadata by name.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import stubs.Meta;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
