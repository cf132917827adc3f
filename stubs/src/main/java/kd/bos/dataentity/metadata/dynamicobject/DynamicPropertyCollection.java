// Stand-in for the host platform: the ordered properties of an entity type, found by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

public class DynamicPropertyCollection extends ArrayList<DynamicProperty> {
    public DynamicProperty get(String name) {
        for (DynamicProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
