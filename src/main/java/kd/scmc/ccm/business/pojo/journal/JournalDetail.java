/*
 * Holds one credit journal line (amounts in the original and converted units, base quantities, the
 * bill and creating-bill references, the dimension value and the scheme) and turns it into a
 * ccm_journaldetail DynamicObject. Callers fill it through the setters, may take a shallow copy()
 * per variant, and then call toDynamicObject, which needs dimensionValue and scheme to be set. The
 * DynamicObject built is cached in the instance and reused, so each later call rewrites the same
 * object. Trace id and creator are taken from the current request and user at call time, not from
 * this object's fields.
 */
package kd.scmc.ccm.business.pojo.journal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;

public class JournalDetail implements Cloneable, Serializable {

    private Long checkType;

    private String quotaType;

    private Long originalunit;

    private BigDecimal originalamount;

    private BigDecimal conversionrate;

    private Long unit;

    private BigDecimal amount;
    /**
     * Defaults to 10 when not set; neither toDynamicObject nor toString reads it, so it only
     * travels with the object and its copies.
     */
    private int originalUnitPrecision = 10;

    /**
     * Also defaults to 10 and, like originalUnitPrecision, is not written to the DynamicObject.
     */
    private int unitPrecision = 10;

    private Long baseunit;

    private BigDecimal baseqty;

    private BigDecimal releasebaseqty;

    private Long archiveId;

    private Long org;

    private String createEntityKey;

    private String createBillNo;

    private Long createBillId;
    private String createEntryKey;

    private Long createEntryId;

    private String entityId;

    private String billNO;

    private Long billId;

    private String entryKey;

    private Long entryId;

    private Date billDate;

    private Date createTime;

    /**
     * toDynamicObject and toString ignore this field and use UserServiceHelper.getCurrentUserId()
     * instead, so the stored creator is always the user who is current at conversion time.
     */
    private Long creator;

    /**
     * Ignored on conversion in the same way: the written traceid comes from RequestContext.get()
     * at call time.
     */
    private String traceId;

    private String journalType;

    private Long srcJournalId;

    private Long journalId;

    private String action;

    private String billOp;

    private String direction;
    /**
     * Cache for the DynamicObject built by toDynamicObject; it is transient, so a deserialized
     * instance starts without it and builds a fresh one on first use.
     */
    private transient DynamicObject journaldetail;

    /**
     * Supplies the dimension id, its ordered roles and the role-to-value map that toDynamicObject
     * spreads over the role fields; it is serialized, unlike scheme.
     */
    private DimensionValue dimensionValue;

    /**
     * Transient, so it is null after deserialization and must be set again before toDynamicObject,
     * which calls scheme.getId().
     */
    private transient CreditScheme scheme;


    public Long getCheckType() {
        return checkType;
    }

    public void setCheckType(Long checkType) {
        this.checkType = checkType;
    }

    public String getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public Long getOriginalunit() {
        return originalunit;
    }

    public void setOriginalunit(Long originalunit) {
        this.originalunit = originalunit;
    }

    public BigDecimal getOriginalamount() {
        return originalamount;
    }

    public void setOriginalamount(BigDecimal originalamount) {
        this.originalamount = originalamount;
    }

    public BigDecimal getConversionrate() {
        return conversionrate;
    }

    public void setConversionrate(BigDecimal conversionrate) {
        this.conversionrate = conversionrate;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getBaseunit() {
        return baseunit;
    }

    public void setBaseunit(Long baseunit) {
        this.baseunit = baseunit;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
    }

    public BigDecimal getReleasebaseqty() {
        return releasebaseqty;
    }

    public void setReleasebaseqty(BigDecimal releasebaseqty) {
        this.releasebaseqty = releasebaseqty;
    }

    public Long getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(Long archiveId) {
        this.archiveId = archiveId;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getCreateEntityKey() {
        return createEntityKey;
    }

    public void setCreateEntityKey(String createEntityKey) {
        this.createEntityKey = createEntityKey;
    }

    public String getCreateBillNo() {
        return createBillNo;
    }

    public void setCreateBillNo(String createBillNo) {
        this.createBillNo = createBillNo;
    }

    public Long getCreateBillId() {
        return createBillId;
    }

    public void setCreateBillId(Long createBillId) {
        this.createBillId = createBillId;
    }

    public String getCreateEntryKey() {
        return createEntryKey;
    }

    public void setCreateEntryKey(String createEntryKey) {
        this.createEntryKey = createEntryKey;
    }

    public Long getCreateEntryId() {
        return createEntryId;
    }

    public void setCreateEntryId(Long createEntryId) {
        this.createEntryId = createEntryId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    public Long getSrcJournalId() {
        return srcJournalId;
    }

    public void setSrcJournalId(Long srcJournalId) {
        this.srcJournalId = srcJournalId;
    }

    public Long getJournalId() {
        return journalId;
    }

    public void setJournalId(Long journalId) {
        this.journalId = journalId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getBillOp() {
        return billOp;
    }

    public void setBillOp(String billOp) {
        this.billOp = billOp;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getOriginalUnitPrecision() {
        return originalUnitPrecision;
    }

    public void setOriginalUnitPrecision(int originalUnitPrecision) {
        this.originalUnitPrecision = originalUnitPrecision;
    }

    public int getUnitPrecision() {
        return unitPrecision;
    }

    public void setUnitPrecision(int unitPrecision) {
        this.unitPrecision = unitPrecision;
    }

    /**
     * Object.clone gives a shallow copy: dimensionValue, scheme, the BigDecimal and Date
     * references and the cached journaldetail are shared with the source. A copy taken after
     * toDynamicObject has run therefore fills the same DynamicObject, and whichever object
     * converts last decides its values. The checked CloneNotSupportedException is rethrown
     * unchecked so callers need no try block.
     */
    public JournalDetail copy(){
        JournalDetail clone;
        try {
            clone = (JournalDetail) this.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        return clone;
    }

    public DimensionValue getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(DimensionValue dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public CreditScheme getScheme() {
        return scheme;
    }

    public void setScheme(CreditScheme scheme) {
        this.scheme = scheme;
    }

    /**
     * Fills the cached DynamicObject in three steps: role fields from the dimension, then the
     * fixed scalar fields, then the trace id and creator from the current context. It returns the
     * same instance on every call.
     */
    public DynamicObject toDynamicObject(){
        // Created only once per instance; later calls overwrite every field set below on that same
        // object rather than making a new record.
        if(journaldetail == null){
            journaldetail = BusinessDataServiceHelper.newDynamicObject("ccm_journaldetail");
        }
        // Throws NullPointerException if dimensionValue or its dimension is unset.
        long dimensionId = dimensionValue.getDimension().getId();
        // The mapper is built from the dimension id and gives two parallel key lists; both must
        // hold at least as many entries as the dimension has roles, or get(i) throws
        // IndexOutOfBoundsException.
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimensionId);
        List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
        List<String> fieldKeys = mapper.getRoleFieldKeys();
        List<Role> roles = dimensionValue.getDimension().getRoles();
        Map<Role, Object> valueMap = dimensionValue.getValueMap();
        // Position i links the i-th role to the i-th type key and the i-th role field. For two
        // roles, the fieldTypeKeys(0) and fieldTypeKeys(1) fields receive their base-data keys,
        // and the fieldKeys(0) and fieldKeys(1) fields receive valueMap values for roles(0) and
        // roles(1). A role missing from the map writes null.
        for(int i=0;i<roles.size();i++){
            journaldetail.set(fieldTypeKeys.get(i),mapper.getBaseDataKey(fieldTypeKeys.get(i)));
            journaldetail.set(fieldKeys.get(i),valueMap.get(roles.get(i)));
        }


        // Only the scheme id is stored; a null scheme fails here after the role fields are already
        // written.
        journaldetail.set("scheme", scheme.getId());
        journaldetail.set("org", org);
        journaldetail.set("dimension", dimensionId);
        journaldetail.set("dimensionvalue", dimensionValue.getValue());
        journaldetail.set("journaltype", journalType);
        journaldetail.set("billdate", billDate);
        journaldetail.set("billid", billId);
        journaldetail.set("billno", billNO);
        journaldetail.set("billop", billOp);
        journaldetail.set("createtime", createTime);
        journaldetail.set("entityid", entityId);
        journaldetail.set("entryid", entryId);
        journaldetail.set("entrykey", entryKey);
        journaldetail.set("createbillid", createBillId);
        journaldetail.set("createbillno", createBillNo);
        journaldetail.set("createentryid", createEntryId);
        journaldetail.set("createentrykey", createEntryKey);
        journaldetail.set("createentitykey", createEntityKey);
        journaldetail.set("archiveid", archiveId);
        journaldetail.set("originalunit", originalunit);
        journaldetail.set("originalamount", originalamount);
        journaldetail.set("conversionrate", conversionrate);
        journaldetail.set("unit", unit);
        journaldetail.set("amount", amount);
        journaldetail.set("baseunit", baseunit);
        journaldetail.set("baseqty", baseqty);
        journaldetail.set("releasebaseqty", releasebaseqty);
        journaldetail.set("quotatype", quotaType);
        journaldetail.set("checktype", checkType);
        journaldetail.set("direction", direction);
        journaldetail.set("srcjournalid", srcJournalId);
        // Taken from the request thread at conversion time, so the same detail converted in
        // another request gets that request's trace id.
        journaldetail.set("traceid", RequestContext.get().getTraceId());
        journaldetail.set("action", action);
        journaldetail.set("creator", UserServiceHelper.getCurrentUserId());
        return journaldetail;
    }

    /**
     * Labels follow the DynamicObject field names, but only archiveId has "=" and there are no
     * separators between pairs. archiveId is printed twice. traceid and creator are read from the
     * current context exactly as in toDynamicObject, so printing needs an active RequestContext.
     */
    @Override
    public String toString() {
        return "{" +
                "archiveId=" + this.archiveId+
                "journaltype"+   this.journalType+
                "billdate"+     this.billDate+
                "billid"+     this.billId+
                "billno"+     this.billNO+
                "billop"+     this.billOp+
                "createtime"+     this.createTime+
                "entityid"+     this.entityId+
                "entryid"+     this.entryId+
                "entrykey"+     this.entryKey+
                "createbillid"+     this.createBillId+
                "createbillno"+     this.createBillNo+
                "createentryid"+     this.createEntryId+
                "createentrykey"+     this.createEntryKey+
                "createentitykey"+     this.createEntityKey+
                "archiveid"+     this.archiveId+
                "originalunit"+     this.originalunit+
                "originalamount"+     this.originalamount+
                "conversionrate"+     this.conversionrate+

                    "unit"+     this.unit+
                "amount"+     this.amount+
                "baseunit"+     this.baseunit+
                "baseqty"+     this.baseqty+
                "releasebaseqty"+     this.releasebaseqty+
                "quotatype"+     this.quotaType+
                "checktype"+     this.checkType+
                "direction"+     this.direction+
                "srcjournalid"+     this.srcJournalId+
                "traceid"+      RequestContext.get().getTraceId()+
                "action"+     this.action+
                "creator"+      UserServiceHelper.getCurrentUserId()+
                '}';
    }
}
