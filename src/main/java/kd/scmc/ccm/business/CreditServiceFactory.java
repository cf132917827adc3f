package kd.scmc.ccm.business;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.service.CreditCheckServiceImpl;
import kd.scmc.ccm.business.service.CreditUpdateServiceImpl;
import kd.scmc.ccm.business.service.ICreditService;
import kd.scmc.ccm.business.service.applylock.CreditSyncApplyService;
import kd.scmc.ccm.business.service.applylock.ICreditSyncApplyService;
import kd.scmc.ccm.business.service.archive.CreditArchiveServiceImpl;
import kd.scmc.ccm.business.service.archive.ICreditArchiveService;
import kd.scmc.ccm.business.service.archive.loader.DefaultArchiveLoader;
import kd.scmc.ccm.business.service.archive.loader.IArchiveLoader;
import kd.scmc.ccm.business.service.archive.loader.OverdueArchiveLoader;
import kd.scmc.ccm.business.service.checkexecutor.CreditChecker;
import kd.scmc.ccm.business.service.checkexecutor.CreditCheckerDecorator;
import kd.scmc.ccm.business.service.checkexecutor.OverdueAmountChecker;
import kd.scmc.ccm.business.service.checkexecutor.OverdueChecker;
import kd.scmc.ccm.business.service.checkexecutor.QuotaCreditChecker;
import kd.scmc.ccm.business.service.entityconfig.CreditEntityConServiceImpl;
import kd.scmc.ccm.business.service.entityconfig.ICreditEntityConService;
import kd.scmc.ccm.business.service.scheme.CreditSchemeServiceImpl;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.business.service.snapshot.CreditSnapshotCreateServiceImpl;
import kd.scmc.ccm.business.service.snapshot.ICreditSnapshotCreateService;

/**
 * <p>
 * Service Factory
 * <p>
 * 服务工厂
 */
public abstract class CreditServiceFactory {

    /**
     * 创建授信检查服务
     * <p>create credit check service</p>
     *
     * @param bills entity object
     * @param operateEntryIds operate entry id
     * @param operateEntryKey oprate entry key
     * @param businessOptKey business operation key
     * @param otherParams other parameters
     */
    public static ICreditService doCreateCheckService(final DynamicObject[] bills, final List<Long> //
            operateEntryIds, final String operateEntryKey, final String businessOptKey, final Map<String, Object> otherParams) {
        // Each call builds a new check service over the given bills and entry IDs, so every
        // operation gets its own instance.
        return new CreditCheckServiceImpl(bills, operateEntryIds, operateEntryKey, businessOptKey, otherParams);
    }

    /**
     * 创建占用计算服务
     * <p>create credit update service</p>
     *
     * @param bills entity object
     * @param operateEntryIds operate entry id
     * @param operateEntryKey operate entry key
     * @param businessOptKey business operation key
     * @param otherParams other parameters
     */
    public static ICreditService doCreateUpdateService(final DynamicObject[] bills, final List<Long> operateEntryIds, //
            final String operateEntryKey, final String businessOptKey, final Map<String, Object> otherParams) {
        // Takes the same arguments as the check service but builds the update service instead.
        return new CreditUpdateServiceImpl(bills, operateEntryIds, operateEntryKey, businessOptKey, otherParams);
    }

    /**
     * 创建有效授信方案计算服务
     * <p>create credit scheme service</p>
     *
     * @param bills entity object
     */
    public static ICreditSchemeService doCreateEffectiveCreditScheme(final DynamicObject[] bills) {
        return new CreditSchemeServiceImpl(bills);
    }

    /**
     * 创建授信实体配置服务
     * <p>create credit entity config service</p>
     */
    public static ICreditEntityConService doCreateCreditEntityConService() {
        return new CreditEntityConServiceImpl();
    }

    /**
     * 获取具体检查类（使用简单工厂）
     * <p>get credit checker</p>
     */
    public static CreditChecker doCreateCreditChecker(final String qutoatype) {
        // Returns null when the quota type is not recognised, including null, so callers must
        // check the result before use.
        return CreditCheckerFactory.getCreditChecker(qutoatype);
    }

    /**
     * 授信快照处理服务
     * <p>create credit snapshot service</p>
     *
     * @param cs credit scheme object
     * @param isReverse reverse flag
     */
    public static ICreditSnapshotCreateService doCreateCreditSnapshotCreateService(final CreditScheme cs, final boolean isReverse) {
        return new CreditSnapshotCreateServiceImpl(cs, isReverse);
    }

    /**
     * 授信申请单锁
     * <p>create credit sync apply service</p>
     *
     */
    public static ICreditSyncApplyService doCreateCreditSyncApplyService() {
        // Delegates to the service's own doCreate, which decides whether the instance is new or
        // shared.
        return CreditSyncApplyService.doCreate();
    }

    /**
     * 创建授信档案服务
     * <p>create credit archive service</p>
     */
    public static ICreditArchiveService doCreateCreditArchiveService() {
        // Delegates to the service's own doCreate, which decides whether the instance is new or
        // shared.
        return CreditArchiveServiceImpl.doCreate();
    }

    /**
     * Maps a quota type code to its checker. Matching is exact and case-sensitive. The literal
     * sits on the left of equals, so a null type falls through to null instead of throwing.
     */
    static class CreditCheckerFactory {
        /**
         * 根据额度类型，获取授信检查类
         * <p>get credit checker</p>
         *
         * @param quotaType quota type
         */
        public static CreditChecker getCreditChecker(final String quotaType) {

            // 额度检查
            if ("amount".equals(quotaType) || "qty".equals(quotaType) || "privilegeamt".equals(quotaType)) {
                // The quota types "amount", "qty" and "privilegeamt" share one checker kind: a new
                // QuotaCreditChecker wrapped in the decorator on each call.
                return new CreditCheckerDecorator(new QuotaCreditChecker());
            }
            // 账期检查
            else if ("days".equals(quotaType) || "privilegeday".equals(quotaType)) {
                // "days" and "privilegeday" both use OverdueChecker. The archive loader factory
                // below groups these two differently.
                return new OverdueChecker();
            }
            // 逾期金额检查
            else if ("overdueamt".equals(quotaType)) {
                return new OverdueAmountChecker();
            } else {
                // Unknown quota type: returns null and does not throw.
                return null;
            }
        }
    }

    /**
     * 创建档案加载类
     * @param qutoatype 授信额度类型
     */
    public static IArchiveLoader doCreateArchiveLoader(final String qutoatype) {
        return ArchiveLoaderFactory.getArchiveLoader(qutoatype);
    }

    /**
     * These groups differ from the checker factory. "privilegeday" loads through
     * DefaultArchiveLoader, while "days" and "overdueamt" load through OverdueArchiveLoader.
     * Editing one factory's groups does not change the other.
     */
    static class ArchiveLoaderFactory {
        public static IArchiveLoader getArchiveLoader(final String quotaType) {

            // 默认档案加载
            if ("amount".equals(quotaType)
                    || "qty".equals(quotaType)
                    || "privilegeamt".equals(quotaType)
                    || "privilegeday".equals(quotaType)) {
                return new DefaultArchiveLoader();
            }
            // 逾期档案加载
            else if ("days".equals(quotaType)
                    || "overdueamt".equals(quotaType)) {
                return new OverdueArchiveLoader();
            } else {
                // Unknown or null quota type gives null.
                return null;
            }
        }
    }
}
