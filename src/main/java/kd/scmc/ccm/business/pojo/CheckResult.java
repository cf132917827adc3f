/*
 * Carries the outcome of one credit check or update: the success flag, message type and text, and
 * optionally the bill number, scheme id, direction, balance, amount and unit. The scheme
 * constructor ties the result to a scheme and takes its message type from the matching bill
 * strategy. Callers set the other fields afterwards through setters.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * 一次信用检查或更新的结果；服务结果由 fastjson 按 getter 转出
 */
public class CheckResult implements Serializable {
    private boolean success;
    private String messageType;
    private String message;
    private String billno;
    private Long schemeId;
    private String direction;
    private BigDecimal balance;
    private BigDecimal amount;
    /**
     * A primitive long, so it reads 0 when never set, while the boxed schemeId stays null.
     */
    private long unit;

    public CheckResult() {
    }

    /**
     * Used where no scheme applies, so schemeId stays null.
     */
    public CheckResult(boolean success, String messageType, String message) {
        this.success = success;
        this.messageType = messageType;
        this.message = message;
    }

    /**
     * 结果属于该信控方案，提示类型默认取该单据策略的控制方式（方案无该单据的策略时为空）
     */
    public CheckResult(CreditScheme scheme, String entityKey) {
        this.schemeId = scheme.getId();
        // The first strategy whose entity key equals the given key wins; Objects.equals also lets
        // a null key match a strategy with a null key.
        for (BillStrategy strategy : scheme.getBillStrategies()) {
            if (Objects.equals(strategy.getEntityKey(), entityKey)) {
                this.messageType = strategy.getMode();
                break;
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        // Prints only the identifying and message fields; balance, amount, direction and unit are
        // left out.
        return "{success=" + success + ", messageType='" + messageType + "', message='" + message
                + "', billno='" + billno + "', schemeId=" + schemeId + '}';
    }
}
