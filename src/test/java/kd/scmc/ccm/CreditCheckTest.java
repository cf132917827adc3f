package kd.scmc.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The credit check a bill operation asks for, on amount and quantity quotas. */
class CreditCheckTest extends CreditTestBase {

    @Test
    void orderWithinBalancePassesAndOneOverItIsRefused() {
        assertTrue(passed(check(bills("sm_salorder", 51L), "audit")));
        update(bills("sm_salorder", 51L), "audit");
        assertEquals(0, new BigDecimal("400").compareTo(balance(91L)));

        List<Map<String, Object>> refused = check(bills("sm_salorder", 52L), "audit");
        assertFalse(passed(refused));
        String message = (String) refused.get(0).get("message");
        assertTrue(message.contains("Customer amount") && message.contains("400.00") && message.contains("500.00"), message);
    }
}
