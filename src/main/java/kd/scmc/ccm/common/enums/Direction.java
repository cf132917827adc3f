/*
 * The two directions in which a journal can move the credit balance.
 */
package kd.scmc.ccm.common.enums;

/**
 * 信用更新方向：占用（REDUCE）或释放（INCREASE）
 */
public enum Direction {
    REDUCE,
    INCREASE
}
