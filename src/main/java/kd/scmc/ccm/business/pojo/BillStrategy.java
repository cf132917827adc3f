/*
 * Holds one bill's credit strategy within a scheme: which entity and entry it reads, its field
 * configuration, direction, filter expressions and the operation lists that reduce, increase,
 * close, unclose or check credit. CreditScheme picks an instance by entity key and asks it for
 * value getters, which it builds lazily from config through a ValueGetterManager. Setters store
 * the given references as they are, and getters return the live lists, so changes a caller makes
 * to a list show up in the strategy.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.business.formulavalue.ValueGetter;
import kd.scmc.ccm.business.formulavalue.ValueGetterManager;
import kd.scmc.ccm.business.pojo.exprfilter.Expression;
import kd.scmc.ccm.common.enums.Direction;

/**
 * 单据资信策略
 *
 */
public class BillStrategy implements Serializable {
    private String entityKey;
    private String entryKey;
    /**
     * Field mapping for the entity; it is handed to ValueGetterManager when that manager is first
     * created, so it must be set before the first getValueGetter or setValueGetter call.
     */
    private EntityConfig config;
    private Direction direction;
    /**
     * The operation-code lists all start empty rather than null, with a small initial capacity;
     * the setters may replace them with any list, including null.
     */
    private List<Expression> expressions = new ArrayList<>(3);
    private List<String> reduceOps = new ArrayList<>(3);
    private List<String> increaseOps = new ArrayList<>(3);
    private List<String> closeOps = new ArrayList<>(3);
    private List<String> unCloseOps = new ArrayList<>(3);
    /**
     * Created on demand; stays null until a value getter is first requested or registered.
     */
    private ValueGetterManager valueGetterManager;
    private List<String> checkOps = new ArrayList<>(3);
    private String forwardAction;
    private String calculateDate;//计算日期
    private String calculateAmt;//计算金额
    private Expression expression;//资信查询表达式
    private String assingEntityKey;//数据实体标识
    private String mode;//逻辑模式，可修改属性
    /**
     * Filters used when credit is recalculated; both stay null unless set, and neither appears in
     * toString.
     */
    private QFilter reCalCondition;//重新计算资信条件
    private QFilter reCalCloseCondition;//重新计算关闭单据条件

    /**
     * Returns the getter the manager holds for this element; the first call on a strategy creates
     * the manager with the config present at that moment, and a later setConfig does not reach a
     * manager that already exists.
     */
    public ValueGetter getValueGetter(CreditElement element) {
        if (valueGetterManager == null) {
            valueGetterManager = new ValueGetterManager(config);
        }
        return valueGetterManager.getValueGetter(element);
    }

    /**
     * Registers a custom getter for an element, creating the manager the same way as
     * getValueGetter, so a getter registered before any lookup is still in place when lookups
     * begin.
     */
    public void setValueGetter(CreditElement element, ValueGetter valueGetter) {
        if (valueGetterManager == null) {
            valueGetterManager = new ValueGetterManager(config);
        }
        valueGetterManager.registerValueGetter(element, valueGetter);
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getAssingEntityKey() {
        return assingEntityKey;
    }

    public void setAssingEntityKey(String assingEntityKey) {
        this.assingEntityKey = assingEntityKey;
    }

    public String getCalculateDate() {
        return calculateDate;
    }

    public String getCalculateAmt() {
        return calculateAmt;
    }

    public void setCalculateAmt(String calculateAmt) {
        this.calculateAmt = calculateAmt;
    }


    public void setCalculateDate(String calculateDate) {
        this.calculateDate = calculateDate;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public EntityConfig getConfig() {
        return config;
    }

    public void setConfig(EntityConfig entitySetting) {
        this.config = entitySetting;
    }

    public List<String> getCheckOps() {
        return checkOps;
    }

    public void setCheckOps(List<String> checkOps) {
        this.checkOps = checkOps;
    }

    public String getForwardAction() {
        return forwardAction;
    }

    public void setForwardAction(String forwardAction) {
        this.forwardAction = forwardAction;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<Expression> getExpressions() {
        return expressions;
    }

    /**
     * Stores the caller's list object itself, so later edits to that list change this strategy.
     */
    public void setExpressions(List<Expression> expressions) {
        this.expressions = expressions;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setReduceOps(List<String> reduceOps) {
        this.reduceOps = reduceOps;
    }

    public List<String> getReduceOps() {
        return reduceOps;
    }

    public void setIncreaseOps(List<String> increaseOps) {
        this.increaseOps = increaseOps;
    }

    public List<String> getIncreaseOps() {
        return increaseOps;
    }

    public List<String> getCloseOps() {
        return closeOps;
    }

    public void setCloseOps(List<String> closeOps) {
        this.closeOps = closeOps;
    }

    public List<String> getUnCloseOps() {
        return unCloseOps;
    }

    public void setUnCloseOps(List<String> unCloseOps) {
        this.unCloseOps = unCloseOps;
    }

    public QFilter getReCalCondition() {
        return reCalCondition;
    }

    public void setReCalCondition(QFilter reCalCondition) {
        this.reCalCondition = reCalCondition;
    }

    public QFilter getReCalCloseCondition() {
        return reCalCloseCondition;
    }

    public void setReCalCloseCondition(QFilter reCalCloseCondition) {
        this.reCalCloseCondition = reCalCloseCondition;
    }

    /**
     * Lists most fields for logging; entryKey, the value getter manager and both recalculation
     * filters are not included.
     */
    @Override
    public String toString() {
        return "{" +
                "entityKey='" + entityKey + '\'' +
                ", config=" + config +
                ", direction=" + direction +
                ", expressions=" + expressions +
                ", reduceOps=" + reduceOps +
                ", increaseOps=" + increaseOps +
                ", closeOps=" + closeOps +
                ", uncloseOps=" + unCloseOps +
                ", checkOps=" + checkOps +
                ", forwardAction='" + forwardAction + '\'' +
                ", calculateDate='" + calculateDate + '\'' +
                ", calculateAmt='" + calculateAmt + '\'' +
                ", expression=" + expression +
                ", assingEntityKey='" + assingEntityKey + '\'' +
                ", mode='" + mode + '\'' +
                '}';
    }
}
