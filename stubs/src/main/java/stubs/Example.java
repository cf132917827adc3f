// Stand-in for the host platform: the start. Does the host's part once: boots the stand-in, loads example/data.json,
// audits two sales orders the way the sales order's audit calls the credit services, then opens the credit initialisation form.
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;

/**
 * Runs sales orders 51 and 52 through the credit check. Only when every check result reports
 * success does it set status C, save, and run the credit update inside one required transaction.
 * It prints the A001 archive balance first and after each order.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        Db.reset();
        Db.loadFile("example/data.json");
        RequestContext.set(new RequestContext(1L, 100L));
        System.out.println("Archive A001 balance: " + balance());
        for (long id : new long[] {51L, 52L}) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(id, "sm_salorder");
            DynamicObject[] bills = {bill};
            System.out.println();
            System.out.println("Audit of sales order " + bill.getString("billno") + " (amount "
                    + bill.getDynamicObjectCollection("billentry").get(0).getBigDecimal("amount") + ")");
            List<Map<String, Object>> checks = CreditServiceFactory.doCreateCheckService(bills, new ArrayList<>(), "billentry", "audit",
                    new HashMap<>()).invokeMicroService();
            boolean passed = print("credit check", checks);
            // An empty check list leaves passed true, so the order is audited.
            if (passed) {
                List<Map<String, Object>> updates;
                try (TXHandle tx = TX.required()) {
                    Operations.joinTransaction();
                    bill.set("billstatus", "C");
                    SaveServiceHelper.save(bills);
                    updates = CreditServiceFactory.doCreateUpdateService(bills, new ArrayList<>(), "billentry", "audit",
                            new HashMap<>()).invokeMicroService();
                }
                print("credit update", updates);
            }
            System.out.println("  audited: " + passed + "; archive A001 balance: " + balance());
        }
        System.out.println();
        FormView form = Forms.open("ccm_credit_init");
        System.out.println("Open the credit initialisation form: " + (form.isCancelled() ? "refused" : "opened"));
        for (kd.bos.form.FormShowParameter shown : form.getShownForms()) {
            System.out.println("  " + shown.getCustomParams());
        }
    }

    private static boolean print(String what, List<Map<String, Object>> results) {
        boolean passed = true;
        System.out.println("  " + what + ": " + (results.isEmpty() ? "nothing to report" : ""));
        for (Map<String, Object> result : results) {
            passed &= Boolean.TRUE.equals(result.get("success"));
            Object message = result.get("message");
            System.out.println("    " + (Boolean.TRUE.equals(result.get("success")) ? "passed" : "failed") + (message == null ? "" : ": " + message));
        }
        return passed;
    }

    private static Object balance() {
        return QueryServiceHelper.queryOne("ccm_archive", "balance", new QFilter[] {new QFilter("billno", "=", "A001")}).get("balance");
    }
}
