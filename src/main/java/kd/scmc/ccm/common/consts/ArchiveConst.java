/*
 * String keys for the credit archive entity: its entity name and the field names used to read and
 * write its scheme, roles, quota, dates, running sums, balance and dimension values.
 */
package kd.scmc.ccm.common.consts;

public class ArchiveConst {

    public static final String SCHEME = "scheme";
    /**
     * Four role keys, numbered zero to three, name parallel role fields on the archive.
     */
    public static final String ROLE_0 = "role0";
    public static final String ROLE_1 = "role1";
    public static final String ROLE_2 = "role2";
    public static final String ROLE_3 = "role3";

    public static final String QUOTA = "quota";
    public static final String INITDATE = "initdate";
    public static final String RECALDATE = "recaldate";
    public static final String REDUCESUM = "reducesum";
    public static final String INCREASESUM = "increasesum";
    public static final String BALANCE = "balance";
    public static final String BEGINDATE = "begindate";
    public static final String ENDDATE = "enddate";
    public static final String DIMENSION = "dimension";
    public static final String ARCHIVETYPE = "archivetype";
    public static final String NORMAL = "normal";
    public static final String QUOTATYPE = "quotatype";
    public static final String EFFECTSTATE = "effectstate";
    public static final String AMOUNT = "amount";
    public static final String ISEFFECT = "ISEFFECT";
    /**
     * Entity name of the archive form itself, unlike the field keys above it.
     */
    public static final String CCM_ARCHIVE = "ccm_archive";

    public static final String DIMENSIONVALUE = "dimensionvalue";
}
