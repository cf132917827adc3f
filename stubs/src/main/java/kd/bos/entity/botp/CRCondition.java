// Stand-in for the host platform: a stored condition, JSON {"filterCondition":{"rows":[...]}}.
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition implements Serializable {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
