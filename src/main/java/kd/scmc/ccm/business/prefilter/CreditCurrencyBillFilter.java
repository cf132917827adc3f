/*
 * Decides whether a bill, or one of its entry rows, passes a credit scheme's currency condition,
 * and only schemes whose quota type is amount filter by currency. The currency field may sit on
 * the header or in an entry. For an entry field the bill passes if any row passes, and for a
 * header field a row is judged by its parent bill. The two match methods call each other only in
 * the direction that cannot loop.
 */
package kd.scmc.ccm.business.prefilter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Field;

public class CreditCurrencyBillFilter implements BillFilter {

    private Field currencyField;

    private CreditScheme scheme;

    public CreditCurrencyBillFilter(CreditScheme scheme, Field currencyField) {
        this.currencyField = currencyField;
        this.scheme = scheme;
    }

    @Override
    public boolean isBillMatch(DynamicObject bill) {
        // An entry with no rows gives false here, whatever the quota type.
        if (currencyField.getEntryKey() != null) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection(currencyField.getEntryKey());
            for (DynamicObject row : entry) {
                if (isRowMatch(row)) {
                    return true;
                }
            }
            return false;
        } else {
            Object currency = bill.get(currencyField.getKey());
            return !scheme.getQuotaType().getQuotaType().equals("amount") || isCurrencyMatch(currency, scheme);
        }
    }

    @Override
    public boolean isRowMatch(DynamicObject row) {
        // 只有信用额度才需要过滤币种
        if (!scheme.getQuotaType().getQuotaType().equals("amount")) {
            return true;
        }
        if (currencyField.getEntryKey() != null) {
            Object currency = row.get(currencyField.getKey());
            return isCurrencyMatch(currency, scheme);
        }else {
            return isBillMatch((DynamicObject) row.getParent());
        }

    }

    /**
     * 判断币种字段与当前执行的币种规则是否匹配, 单一币种控制下才匹配
     */
    private boolean isCurrencyMatch(Object currency, CreditScheme scheme) {
        if (currency == null) {
            return false;
        }
        if (!(currency instanceof DynamicObject || currency instanceof Long)){
            throw new KDBizException("unsupport currency match datatype error:field="+currencyField.getKey());
        }
        // Accepts either a loaded currency object or its bare id. For example, with
        // single-currency control and scheme currency 1, a row whose currency has pk 1L matches,
        // and any other id fails.
        Object currencyPk  = currency instanceof DynamicObject ? ((DynamicObject) currency).getPkValue() : currency;
        if (scheme.isSingleCurrencyControl()) {
            return Objects.equals(currencyPk, Long.valueOf(scheme.getCurrency()));
        } else {
            return true;
        }
    }
}
