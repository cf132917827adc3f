/*
 * Plain holder with string fields and no logic. Amounts are kept as text, so callers convert them,
 * for example with new BigDecimal(getBalance()). An unset field reads null, and nothing is
 * validated on set.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;

/**
 * 主档案的id、余额、释放合计与占用合计（十进制文本），随更新缓存保存
 */
public class SimpleArchiveInfo implements Serializable {
    private String id;
    private String balance;
    private String increaseSum;
    private String reduceSum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getIncreaseSum() {
        return increaseSum;
    }

    public void setIncreaseSum(String increaseSum) {
        this.increaseSum = increaseSum;
    }

    public String getReduceSum() {
        return reduceSum;
    }

    public void setReduceSum(String reduceSum) {
        this.reduceSum = reduceSum;
    }
}
