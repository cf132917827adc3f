/*
 * Base for scheme services; it stores the operated bills array for subclasses to read.
 */
package kd.scmc.ccm.business.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信控方案服务基类，持有当前操作的单据（可为空）
 */
public abstract class AbstractCreditSchemeService implements ICreditSchemeService {
    protected DynamicObject[] bills;

    public AbstractCreditSchemeService(DynamicObject[] bills) {
        this.bills = bills;
    }
}
