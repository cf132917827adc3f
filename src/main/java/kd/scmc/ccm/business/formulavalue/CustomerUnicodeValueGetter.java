/*
 * Resolves a customer field value to its ccm_cusunicode record and caches results by customer
 * master id for the life of the getter. A DynamicObject value gives masterid directly, while a
 * Long is treated as a bd_customer id and loaded to read its masterid.
 */
package kd.scmc.ccm.business.formulavalue;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.Field;

public class CustomerUnicodeValueGetter implements ValueGetter {
    protected Field field;
    //客户缓存
    private Map<Long,DynamicObject> customerUnicodeCache=new HashMap<>(10);
    public CustomerUnicodeValueGetter(Field field) {
        this.field=field;
    }
    @Override
    public Object get(DynamicObject source) {
        Object customer = field.getValue(source);
        Long customerId = null;
        if (customer != null) {
            if (customer instanceof DynamicObject) {
                customerId = ((DynamicObject) customer).getLong("masterid");
            } else if (customer instanceof Long) { //客户id
                customerId = (Long) customer;

                QFilter filter=new QFilter("id","=",customerId);
                DynamicObject customerF7=BusinessDataServiceHelper.loadSingle("bd_customer","id,masterid",new QFilter[]{filter});
                if(customerF7==null){
                    // An id with no bd_customer record returns null and is not cached.
                    return null;
                }
                customerId=customerF7.getLong("masterid");
            } else {
                throw new IllegalArgumentException("Unsupported field type:" + customer.getClass().getName());
            }
        }
        DynamicObject customerUnicode=customerUnicodeCache.get(customerId);
        if(customerUnicode!=null){
            return customerUnicode;
        }

        // This is reached only when the cached value is null, and containsKey tells a cached miss
        // from a key never looked up.
        if(customerUnicodeCache.containsKey(customerId)){  //只要缓存中存在过，无结果也会返回null
            return null;
        }

        // Finds the unicode record whose entry rows hold this customer master id.
        QFilter filter=new QFilter("entry.e_customer","=",customerId);
        customerUnicode=BusinessDataServiceHelper.loadSingle("ccm_cusunicode","id,masterid",new QFilter[]{filter});
        customerUnicodeCache.put(customerId,customerUnicode);

        return customerUnicode;
    }
}
