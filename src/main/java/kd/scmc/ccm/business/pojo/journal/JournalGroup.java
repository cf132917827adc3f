/*
 * Groups the journal details produced for one bill, keyed by bill number, main bill id and main
 * entity key, together with their credit scheme. The scheme is transient and is lost on
 * serialization, while the details are serialized.
 */
package kd.scmc.ccm.business.pojo.journal;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;

public class JournalGroup implements Serializable {

    private transient CreditScheme scheme;

    private String billNo;

    private long mainBillId;

    private String mainEntityKey;

    /**
     * Starts empty, never null unless set so. The getter returns this live list, so callers add
     * details to it directly, and setJournals replaces it without copying.
     */
    private List<JournalDetail> journals = new LinkedList<>();

    public CreditScheme getScheme() {
        return scheme;
    }

    public void setScheme(CreditScheme scheme) {
        this.scheme = scheme;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<JournalDetail> getJournals() {
        return journals;
    }

    public void setJournals(List<JournalDetail> journals) {
        this.journals = journals;
    }

    public long getMainBillId() {
        return mainBillId;
    }

    public void setMainBillId(long mainBillId) {
        this.mainBillId = mainBillId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public void setMainEntityKey(String mainEntityKey) {
        this.mainEntityKey = mainEntityKey;
    }

    /**
     * Embeds each detail's toString, which reads RequestContext, so this also needs an active
     * request.
     */
    @Override
    public String toString() {
        return "{" +
                "billNo='" + billNo + '\'' +
                ", mainBillId=" + mainBillId +
                ", mainEntityKey='" + mainEntityKey + '\'' +
                ", journals=" + journals +
                '}';
    }
}
