// Stand-in for the host platform: application parameters, kept as bos_param rows (app, view type, org, key, JSON value).
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** The parameter's value as its JSON text reads (10000 gives an Integer), or null when not set. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        QFilter filter = new QFilter("app", "=", param.getAppId())
                .and("viewtype", "=", param.getViewType())
                .and("org", "=", param.getOrgId() == null ? 0L : param.getOrgId())
                .and("key", "=", key);
        DynamicObject row = QueryServiceHelper.queryOne("bos_param", "value", filter.toArray());
        return row == null ? null : JSON.parse(row.getString("value"));
    }
}
