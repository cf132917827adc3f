/*
 * One credit operation, run through invokeMicroService and closed afterwards.
 */
package kd.scmc.ccm.business.service;

import java.util.List;
import java.util.Map;

/**
 * 信控服务（检查、占用更新）
 */
public interface ICreditService extends AutoCloseable {

    List<Map<String, Object>> invokeMicroService();
}
