/*
 * Holds one credit scheme: its dimension, quota type, currency and exchange-rate settings, org
 * scope and defaults, plus the bill strategies that say how each bill type takes part. Callers
 * resolve per-bill data through a CreditContext. getExpressions, getValueGetter and
 * getEntityConfig each find the strategy matching the context's entity key through getBillStrategy
 * and read from it. Most other members simply store and return values.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.scmc.ccm.business.formulavalue.ValueGetter;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 资信配置方案
 *
 */
public class CreditScheme implements Serializable {
    private long id;//资信方案ID
    private String number;
    private String name;
    private Dimension dimension;
    /**
     * Currency ID that quotas are converted into; it is 0 until set, as is the exchange-rate table
     * ID.
     */
    private long currency;// 默认采用的币别(货币ID)，也就是配额折算币别
    /**
     * Scale used when rounding amounts in the scheme currency; 10 unless set otherwise.
     */
    private int currencyPrecision = 10;// 资信币别的精度，用于四舍五入
    private boolean singleCurrencyControl;//是否单币别控制
    private long exchangeRateTable;// 汇率表ID
    private QuotaType quotaType;// 配额类型
    /**
     * Transient, so Java serialization skips it and a deserialized scheme holds null here until
     * setBillStrategies is called; getBillStrategy then throws NullPointerException when it
     * iterates.
     */
    private transient List<BillStrategy> billStrategies = new ArrayList<>();//资信配置方案分录数据
    private boolean globalScheme;// 是否全局资信方案
    private List<Long> orgScopes = new LinkedList<>();// 配置方案的业务单元的范围
    private String bizstate; //启用状态
    private String orgscope;//业务单元范围
    private boolean autocreatearchive; //自动创建档案
    private String checktypenumber;//资信类型
    private String validity; //资信有效期
    private BigDecimal defaultquota; //默认配额
    private BigDecimal defaultdays; //默认期限
    private Date yearbegindate; //自然年起始日

    /**
     * Scans the strategies in list order and returns the first whose entity key equals the
     * argument, with null matching a strategy whose key is null; if none match, including when the
     * list is empty, it throws IllegalArgumentException naming the key.
     */
    public BillStrategy getBillStrategy(String entityKey) {
        for (BillStrategy billSetting : this.billStrategies) {
            if (Objects.equals(billSetting.getEntityKey(), entityKey)) {
                return billSetting;
            }
        }
        throw new IllegalArgumentException("Unsupported entityKey=" + entityKey);
    }

    /**
     * Uses the context's entity key, so a bill type with no strategy raises the same exception as
     * getBillStrategy; the returned list is the strategy's own list, not a copy.
     */
    public List<Expression> getExpressions(CreditContext context) {
        return getBillStrategy(context.getEntityKey()).getExpressions();
    }

    /**
     * Resolves in two steps: the strategy by the context's entity key, then the getter for the
     * element, which may create that strategy's getter manager on first use.
     */
    public ValueGetter getValueGetter(CreditContext context, CreditElement element) {
        BillStrategy billStrategy = getBillStrategy(context.getEntityKey());
        return billStrategy.getValueGetter(element);
    }

    public long getExchangeRateTable() {
        return exchangeRateTable;
    }

    public void setExchangeRateTable(long exchangeRateTable) {
        this.exchangeRateTable = exchangeRateTable;
    }

    /**
     * Returns the field mapping of the matching strategy, or null if that strategy has no config
     * set.
     */
    public EntityConfig getEntityConfig(CreditContext context) {
        return getBillStrategy(context.getEntityKey()).getConfig();
    }

    public List<BillStrategy> getBillStrategies() {
        return billStrategies;
    }

    public void setBillStrategies(List<BillStrategy> billStrategies) {
        this.billStrategies = billStrategies;
    }

    public QuotaType getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(QuotaType quotaType) {
        this.quotaType = quotaType;
    }

    public boolean isGlobalScheme() {
        return globalScheme;
    }

    public void setGlobalScheme(boolean globalScheme) {
        this.globalScheme = globalScheme;
    }

    public List<Long> getOrgScopes() {
        return orgScopes;
    }

    public void setOrgScopes(List<Long> orgScopes) {
        this.orgScopes = orgScopes;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public int getCurrencyPrecision() {
        return currencyPrecision;
    }

    public void setCurrencyPrecision(int currencyPrecision) {
        this.currencyPrecision = currencyPrecision;
    }

    public boolean isSingleCurrencyControl() {
        return singleCurrencyControl;
    }

    public void setSingleCurrencyControl(boolean singleCurrencyControl) {
        this.singleCurrencyControl = singleCurrencyControl;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizstate() {
        return bizstate;
    }

    public void setBizstate(String bizstate) {
        this.bizstate = bizstate;
    }

    public String getOrgscope() {
        return orgscope;
    }

    public void setOrgscope(String orgscope) {
        this.orgscope = orgscope;
    }

    public void setAutocreatearchive(boolean autocreatearchive) {
        this.autocreatearchive = autocreatearchive;
    }

    public String getChecktypenumber() {
        return checktypenumber;
    }

    public void setChecktypenumber(String checktypenumber) {
        this.checktypenumber = checktypenumber;
    }

    public boolean isAutocreatearchive() {
        return autocreatearchive;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public BigDecimal getDefaultquota() {
        return defaultquota;
    }

    public void setDefaultquota(BigDecimal defaultquota) {
        this.defaultquota = defaultquota;
    }

    public BigDecimal getDefaultdays() {
        return defaultdays;
    }

    public void setDefaultdays(BigDecimal defaultdays) {
        this.defaultdays = defaultdays;
    }

    public Date getYearbegindate() {
        return yearbegindate;
    }

    public void setYearbegindate(Date yearbegindate) {
        this.yearbegindate = yearbegindate;
    }

    /**
     * Summarises identity and currency settings only; bill strategies, precision, state and the
     * default quota fields are left out.
     */
    @Override
    public String toString() {
        return "{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", dimension=" + dimension +
                ", currency=" + currency +
                ", singleCurrencyControl=" + singleCurrencyControl +
                ", exchangeRateTable=" + exchangeRateTable +
                ", quotaType=" + quotaType +
                ", globalScheme=" + globalScheme +
                ", orgScopes=" + orgScopes +
                '}';
    }
}
