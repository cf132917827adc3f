/*
 * Carries the state of one credit-control operation through a thread. That state covers the entity
 * and operation keys, the credit action, extra parameters, log info, bill numbers to skip in
 * checks, and balances already computed per dimension value. create builds a context and binds it
 * to the calling thread, and get returns it later on that thread. initCurrentStrategy reads a bill
 * strategy to decide whether the operation is a close or open, whether it runs in reverse, and
 * which operations undo it. clearCurrentStrategy resets those three values before another strategy
 * is applied.
 */
package kd.scmc.ccm.common.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.ccm.business.ext.RowOpServiceManager;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.common.enums.Direction;

/**
 * @description: 信用上下文
 */
public class CreditContext implements Serializable, AutoCloseable {
  /** 当前的信用控制上下文 */
  private static ThreadLocal<CreditContext> CURRENT_TXT = new ThreadLocal<>();

  // action定义
  /** 信用检查 */
  public static final String ACTION_CHECK = "CHECK";
  /** 信用更新 */
  public static final String ACTION_UPDATE = "UPDATE";
  /** 期初数据 */
  public static final String ACTION_INIT = "INIT";
  /** 信用重算 */
  public static final String ACTION_RECAL = "RECAL";
  /** 信用查询 */
  public static final String ACTION_QUERYBALANCE = "QUERYBALANCE";

  /** 实体名称 */
  private String entityKey;
  /** 其他参数 */
  private Map<String, Object> otherParams;
  /** 操作 */
  private String operateKey;
  /** 信用处理动作 */
  private String creditAction;
  /** 日志信息 */
  private CreditLogCollectInfo logInfo;
  /** 是否关闭/打开单据操作 */
  private Boolean isCloseOp = Boolean.FALSE;
  /** 当前单据操作对应的信用处理逆向的单据操作(根据信用策略计算) */
  private Set<String> strategyReverseOps = new HashSet<>(16);
  /** 当前单据的操作是否需要进行反向更新(信用策略配置的冲减等单据操作,需要做反向处理) */
  private Boolean isReverse = Boolean.FALSE;
  /**
   * Keys for row close and row unclose operations; the close key is private to this class.
   */
  private static final String BAR_ROWCLOSE = "rowclose";
  public static final String BAR_ROWUNCLOSE = "rowunclose";

  /** 跳过检查的单据，只在当前操作中使用 */
  private Set<String> ignoreCheckBillNos = new HashSet<>(16);
  /** 计算过的维度信用余额 */
  private Map<DimensionValue, BigDecimal> calculatedBalanceMap = new HashMap<>(16);

  /**
   * Set by the last initCurrentStrategy call. It is FALSE after construction and after
   * clearCurrentStrategy.
   */
  public Boolean isReverse() {
    return isReverse;
  }

  public Boolean isCloseOp() {
    return isCloseOp;
  }

  /**
   * Reads operateKey and entityKey from the constructor. It adds to strategyReverseOps without
   * clearing it first, so call clearCurrentStrategy between strategies or the reverse ops of both
   * will pile up.
   */
  public void initCurrentStrategy(BillStrategy billStrategy) {
    List<String> closeOps = billStrategy.getCloseOps();
    List<String> unCloseOps = billStrategy.getUnCloseOps();
    List<String> reduceOps = billStrategy.getReduceOps();
    List<String> increaseOps = billStrategy.getIncreaseOps();
    Direction direction = billStrategy.getDirection();

    // 是否自动关闭/打开导致的操作，按关闭操作处理
    boolean isAutoClose = otherParams != null && otherParams.get("isAutoClose") != null && (Boolean) otherParams.get("isAutoClose");
    // An automatic close counts only when otherParams maps isAutoClose to TRUE; a null map, a
    // missing key or FALSE falls through to the list checks, and a non-Boolean value throws
    // ClassCastException on the cast. An operation listed as close or unclose also takes this
    // branch.
    if (isAutoClose || closeOps.contains(operateKey) || unCloseOps.contains(operateKey)) {
      // 按关闭/打开操作处理
      isCloseOp = Boolean.TRUE;
      // 取行操作对应的逆向操作
      String rowOpReverseOp = RowOpServiceManager.getRowOpReverseOp(entityKey, operateKey);
      // Only the row operation's single reverse op is added here. After this, isReverse is true
      // only for a listed unclose op, so an auto close or a listed close stays forward.
      strategyReverseOps.add(rowOpReverseOp);
      // 打开操作需要反向处理
      isReverse = unCloseOps.contains(operateKey);
    } else {
      // 确定操作类型，判断是否是反向操作
      isReverse = isReverseOp(operateKey, direction, increaseOps, reduceOps);
      // Example with direction REDUCE, increaseOps [x] and reduceOps [y]. Operation y gives
      // isReverse false and reverse ops [x]. Operation x gives isReverse true and reverse ops [y].
      if (reduceOps.contains(operateKey)) {
        // 冲减操作的逆向操作是增加操作
        strategyReverseOps.addAll(increaseOps);
      } else {
        // 其他操作的逆向操作是冲减操作
        strategyReverseOps.addAll(reduceOps);
      }
    }
  }

  /**
   * For a REDUCE strategy, an increase op runs against the direction. For any other direction, a
   * reduce op does.
   */
  private boolean isReverseOp(String op, Direction direction, List<String> increaseOps, List<String> reduceOps){
    if(direction == Direction.REDUCE) {
      return increaseOps.contains(op);
    }
    return reduceOps.contains(op);
  }

  /**
   * The reverse-op set is cleared in place, so a set handed in through setStrategyReverseOps is
   * emptied as well.
   */
  public void clearCurrentStrategy() {
    strategyReverseOps.clear();
    isReverse = Boolean.FALSE;
    isCloseOp = Boolean.FALSE;
  }

  /**
   * Stores the given set by reference, so later initCurrentStrategy calls add into the caller's
   * set.
   */
  public void setStrategyReverseOps(Set<String> strategyReverseOps) {
    this.strategyReverseOps = strategyReverseOps;
  }

  public Set<String> getStrategyReverseOps() {
    return this.strategyReverseOps;
  }

  /**
   * Does not bind to the thread; use create for that, or pass the instance to set.
   */
  public CreditContext(
      String entityKey,
      String operateKey,
      String creditAction,
      Map<String, Object> otherParams) {
    this.entityKey = entityKey;
    this.operateKey = operateKey;
    this.creditAction = creditAction;
    this.otherParams = otherParams;
  }

  /**
   * Replaces any context the calling thread already had bound. Nothing in this class removes the
   * binding.
   */
  public static CreditContext create(
      String entityKey,
      String operateKey,
      String creditAction,
      Map<String, Object> otherParams) {
    CreditContext txt = new CreditContext(entityKey, operateKey, creditAction, otherParams);
    CreditContext.set(txt);
    return txt;
  }

  /**
   * Returns null on a thread where neither create nor set has run.
   */
  public static CreditContext get() {
    return CURRENT_TXT.get();
  }

  public static void set(CreditContext txt) {
    CURRENT_TXT.set(txt);
  }

  public String getEntityKey() {
    return entityKey;
  }

  public String getOperateKey() {
    return operateKey;
  }

  public String getCreditAction() {
    return creditAction;
  }

  public CreditLogCollectInfo getLogInfo() {
    return logInfo;
  }

  public void setLogInfo(CreditLogCollectInfo logInfo) {
    this.logInfo = logInfo;
  }

  @Override
  public String toString() {
    return "CreditContext{"
        + "entityKey='"
        + entityKey
        + '\''
        + ", operateKey='"
        + operateKey
        + '\''
        + ", creditAction='"
        + creditAction
        + '\''
        + '}';
  }

  @Override
  public void close() throws Exception {}

  public Map<String, Object> getOtherParams() {
    return otherParams;
  }

  /**
   * Returns the live set, so callers add bill numbers to skip straight into this context.
   */
  public Set<String> getIgnoreCheckBillNos() {
    return ignoreCheckBillNos;
  }

  public void setIgnoreCheckBillNos(Set<String> ignoreCheckBillNos) {
    this.ignoreCheckBillNos = ignoreCheckBillNos;
  }

  /**
   * Returns the live map. Lookups rely on DimensionValue's equals and hashCode.
   */
  public Map<DimensionValue, BigDecimal> getCalculatedBalanceMap() {
    return calculatedBalanceMap;
  }

  public void setCalculatedBalanceMap(
      Map<DimensionValue, BigDecimal> calculatedBalanceMap) {
    this.calculatedBalanceMap = calculatedBalanceMap;
  }
}
