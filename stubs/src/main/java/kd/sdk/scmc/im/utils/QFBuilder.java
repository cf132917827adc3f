// Stand-in for the host platform: collects filter conditions into a filter array.
package kd.sdk.scmc.im.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public void add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
