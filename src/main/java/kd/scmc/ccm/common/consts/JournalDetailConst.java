/*
 * Entity name and field keys of the credit journal detail record, which ties a scheme, dimension
 * value and check type to the bill and entry behind an amount change. The constants are plain
 * strings. ReCalJournalDetailConst extends this class so the recalculation journal reuses the same
 * field keys.
 */
package kd.scmc.ccm.common.consts;

public class JournalDetailConst {
    public static final String CCM_JOURNALDETAIL = "ccm_journaldetail";

    public static final String SCHEME = "scheme";
    public static final String ORG = "org";
    public static final String DIMENSION = "dimension";
    public static final String DIMENSIONVALUE = "dimensionvalue";
    public static final String CHECKTYPE = "checktype";
    public static final String DIRECTION = "direction";
    public static final String ACTION = "action";
    public static final String BILLOP = "billop";
    public static final String QUOTATYPE = "quotatype";
    public static final String ORIGINALUNIT = "originalunit";
    /**
     * The original unit and amount keys sit beside conversionrate, unit and amount, so one row can
     * hold the bill's own figure and the converted one; no conversion happens here.
     */
    public static final String ORIGINALAMOUNT = "originalamount";
    public static final String CONVERSIONRATE = "conversionrate";
    public static final String UNIT = "unit";
    public static final String AMOUNT = "amount";
    public static final String ENTITYID = "entityid";
    public static final String BILLNO = "billno";
    public static final String BILLID = "billid";
    public static final String ENTRYKEY = "entrykey";
    public static final String ENTRYID = "entryid";
    /**
     * The create* keys repeat the entity, bill number, bill id, entry key and entry id fields as a
     * second set of bill references on the same row.
     */
    public static final String CREATEENTITYKEY = "createentitykey";
    public static final String CREATEBILLNO = "createbillno";
    public static final String CREATEBILLID = "createbillid";
    public static final String CREATEENTRYKEY = "createentrykey";
    public static final String CREATEENTRYID = "createentryid";
    public static final String BASEQTY = "baseqty";
    public static final String RELEASEBASEQTY = "releasebaseqty";
    public static final String JOURNALTYPE = "journaltype";
    public static final String SRCJOURNALID = "srcjournalid";
    public static final String ARCHIVEID = "archiveid";
    public static final String CREATETIME = "createtime";
    public static final String CREATOR = "creator";
    /**
     * These two are action values, not field keys. ACTION_UPDATE has the same text as
     * CreditContext.ACTION_UPDATE.
     */
    public static final String ACTION_UPDATE = "UPDATE";
    public static final String ACTION_CLOSE = "CLOSE";
    public static final String BILLDATE = "billdate";
    public static final String BASEUNIT = "baseunit";
}
