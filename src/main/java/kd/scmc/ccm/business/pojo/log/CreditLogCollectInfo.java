/*
 * Buffers log lines in the instance held by the current CreditContext and writes them as one
 * block, headed by the entity, operation and bill numbers. Every static method finds that instance
 * through CreditContext.get(), so collecting and writing must happen while the same context is
 * current. With no context or no log info, each line is logged at once and writeCreditLog does
 * nothing.
 */
package kd.scmc.ccm.business.pojo.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 一次信控操作的日志：在当前信用上下文中收集，写出时成一条日志。
 * 上下文没有日志信息（如信用检查）时，收集的内容直接写出。
 */
public class CreditLogCollectInfo implements Serializable {
    private static final Log logger = LogFactory.getLog(CreditLogCollectInfo.class);
    private String entityKey;
    private String opKey;
    private Set<String> billNos;
    private List<String> items = new ArrayList<>();

    private CreditLogCollectInfo(String entityKey, String opKey, Set<String> billNos) {
        this.entityKey = entityKey;
        this.opKey = opKey;
        this.billNos = billNos;
    }

    public static CreditLogCollectInfo doCreate(String entityKey, String opKey, Set<String> billNos) {
        return new CreditLogCollectInfo(entityKey, opKey, billNos);
    }

    public static void collectCreditLogInfo(String message) {
        collect(message);
    }

    public static void collectCreditLogInfo(String key, Object value) {
        // For example, key "amount" with value 100 collects the line "amount:100".
        collect(key + ":" + value);
    }

    /**
     * 写出并清空已收集的日志
     */
    public static void writeCreditLog() {
        CreditLogCollectInfo info = current();
        if (info != null && !info.items.isEmpty()) {
            logger.info(info.header() + String.join(System.lineSeparator(), info.items));
            // Clearing after the write keeps the next write from repeating lines.
            info.items.clear();
        }
    }

    public static void writeExpCreditLog(String mainMsg, String fullMsg) {
        CreditLogCollectInfo info = current();
        String header = info == null ? "credit log " : info.header();
        // Unlike writeCreditLog, this logs even when nothing was collected or no context is
        // present, and then uses a generic header.
        String collected = info == null ? "" : String.join(System.lineSeparator(), info.items) + System.lineSeparator();
        logger.info(header + "exception:" + mainMsg + System.lineSeparator() + collected + fullMsg);
        if (info != null) {
            info.items.clear();
        }
    }

    private static void collect(String item) {
        CreditLogCollectInfo info = current();
        if (info == null) {
            logger.info(item);
        } else {
            info.items.add(item);
        }
    }

    private static CreditLogCollectInfo current() {
        CreditContext context = CreditContext.get();
        return context == null ? null : context.getLogInfo();
    }

    private String header() {
        return "credit log {entity:" + entityKey + ", op:" + opKey + ", billnos:" + billNos + "}" + System.lineSeparator();
    }
}
