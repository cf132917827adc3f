/*
 * Runs a credit-quota check for one journal group against the credit archives of its dimensions
 * and returns the results. check reads the scheme's quota type and dispatches: "amount" goes to
 * checkAmountType, "privilegeamt" and "qty" go to checkQuotaType, and any other type gets a single
 * success result without touching archives. Both checkers walk the group's journals in order, take
 * a base balance from the shared CreditContext's calculated-balance map when it holds the
 * dimension (else from the archive), and change archive balances as they go. The build*FailResult
 * helpers turn a failure into a localized message, rounding figures to currency or unit precision.
 */
package kd.scmc.ccm.business.service.checkexecutor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 信用额度检查器
 */
public class QuotaCreditChecker implements CreditChecker {

    private final static Log logger = LogFactory.getLog(QuotaCreditChecker.class);
    /**
     * Ends the begin-of-check log line so the next log record starts on a new line.
     */
    private final static String lineSeparator = System.lineSeparator();

    /**
     * Entry point: loads the scheme currency once and hands it to whichever checker the quota type
     * selects. isReverse is read here but only the amount path uses it.
     */
    @Override
    public List<CheckResult> check(final JournalGroup journalGroup, final ArchiveCollection archives) {
        final List<CheckResult> resultList = new ArrayList<>();
        final CreditScheme scheme = journalGroup.getScheme();
        final String quotaType = scheme.getQuotaType().getQuotaType();
        final String entityKey = journalGroup.getMainEntityKey();
        final long currencyId = scheme.getCurrency();
        // May be null if the currency cannot be loaded; the fail-message builders then fall back
        // to 10 decimals and an empty sign.
        final DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency",
            "id,amtprecision,sign");

        final CreditContext creditContext = CreditContext.get();
        final boolean isReverse = creditContext.isReverse();

        final StringBuilder logStrBuilder = new StringBuilder("quotacredit check begin:");
        logStrBuilder.append(LocalDateTime.now()).append(",isreverse:").append(isReverse).append(lineSeparator);
        logger.info(logStrBuilder.toString());

        // 根据额度类型选择不同的校验方式
        if ("amount".equals(quotaType)) {
            // 金额类：支持同时处理占用和返还，按维度分组校验
            return checkAmountType(journalGroup, archives, scheme, currency, isReverse);
        } else if ("privilegeamt".equals(quotaType) || "qty".equals(quotaType)) {
            // 数量类和优惠金额类：逐笔校验
            return Collections.singletonList(this.checkQuotaType(journalGroup, archives, scheme, currency));
        }

        // Reached for any quota type other than the three handled above: the group passes
        // unchecked and no archive balance is changed.
        final CheckResult result = new CheckResult(scheme, entityKey);
        result.setSuccess(true);
        result.setBillno(journalGroup.getBillNo());
        resultList.add(result);
        return resultList;
    }

    /**
     * 金额类校验：支持占用和返还同时处理，按维度分组校验。
     * <p>
     * 逐笔计算各分录处理后的余额（优先使用上下文中计算后的余额，并加上单据对应的优惠金额），
     * 同时更新档案余额和计算缓存。新余额为负且小于处理前余额的维度记为失败（忽略校验的单据除外）。
     * 存在失败维度时，按维度汇总占用和返还金额，生成失败结果；否则返回一个成功结果。
     *
     * @param journalGroup   当前批次单据生成的流水组
     * @param archives       当前维度组合的信用档案集合
     * @param scheme         当前所属的信控方案
     * @param currency       币种（精度与符号）
     * @param isReverse      是否为反向操作
     * @return               校验结果列表
     */
    private List<CheckResult> checkAmountType(final JournalGroup journalGroup, final ArchiveCollection archives,
        final CreditScheme scheme, final DynamicObject currency, final boolean isReverse) {
        final List<CheckResult> resultList = new ArrayList<>();

        final CreditContext creditContext = CreditContext.get();
        final Set<String> ignoreCheckBillNos = creditContext.getIgnoreCheckBillNos();

        // Bill id to total stored privilege amount for that bill; it is added to the base balance
        // of each journal of that bill, not carried between journals.
        final Map<Long, BigDecimal> privilegeAmtMap = this.calPrivilegeAmt(journalGroup);

        // May be null. When present, entries that already exist for a dimension are updated in
        // place below, so later groups checked in the same context see the new value; missing
        // dimensions are never inserted here.
        final Map<DimensionValue, BigDecimal> calculatedBalanceMap = creditContext.getCalculatedBalanceMap();
        // 记录校验失败的维度用于后续重新遍历
        final Set<DimensionValue> failedDimensionValues = new HashSet<>();
        // 记录各个维度的初始信控余额，用于生成错误提示
        final Map<DimensionValue, BigDecimal> originalBalanceMap = new HashMap<>();

        // 第一步：逐笔计算余额并判断是否失败
        for (final JournalDetail journalDetail : journalGroup.getJournals()) {

            // Journals whose dimension has no archive are neither checked nor counted into any
            // balance.
            final CreditArchive archive = archives.get(journalDetail.getDimensionValue());
            if (archive == null) {
                continue;
            }

            // 获取基准余额：优先使用计算后的余额（内存中的中间变量）
            BigDecimal balance =
                (calculatedBalanceMap != null && calculatedBalanceMap.containsKey(journalDetail.getDimensionValue()))
                    ? calculatedBalanceMap.get(journalDetail.getDimensionValue()) : archive.getBalance();

            // 添加优惠金额
            final BigDecimal privilegeAmt = privilegeAmtMap.get(journalDetail.getBillId());
            if (privilegeAmt != null) {
                balance = balance.add(privilegeAmt).setScale(scheme.getCurrencyPrecision(), RoundingMode.HALF_UP);
            }

            // 确保每个维度的原始余额只被记录一次
            final DimensionValue currentDimValue = journalDetail.getDimensionValue();
            // Keeps only the first base balance seen for each dimension (privilege amount
            // included), so the failure message shows the balance before this batch rather than a
            // mid-batch value.
            if (!originalBalanceMap.containsKey(currentDimValue)) {
                originalBalanceMap.put(currentDimValue, balance);
            }

            final BigDecimal journalAmount = journalDetail.getAmount();
            final String direction = journalDetail.getDirection();
            // Reduce means a normal REDUCE or a reversed INCREASE; every other case, including an
            // unknown or null direction, adds the amount back. Example: reversing an INCREASE of
            // 40 on a balance of 100 gives 60.
            final boolean isReduce = (!isReverse && "REDUCE".equals(direction)) ||
                (isReverse && "INCREASE".equals(direction));

            BigDecimal newBalance;
            if (isReduce) {
                // 正常流程：REDUCE扣减，反向流程：INCREASE扣减
            	newBalance = balance.subtract(journalAmount);
            } else {
                // 正常流程：INCREASE加回，反向流程：REDUCE加回
            	newBalance = balance.add(journalAmount);
            }
            // 按币种精度取整
            newBalance = newBalance.setScale(scheme.getCurrencyPrecision(), RoundingMode.HALF_UP);
            final boolean ignoreCheckBill = ignoreCheckBillNos != null
            		&& ignoreCheckBillNos.contains(journalDetail.getBillNO());
            // 新余额为负且小于处理前余额时校验失败
            final boolean isFailed = !ignoreCheckBill && newBalance.compareTo(BigDecimal.ZERO) < 0
                    && newBalance.compareTo(balance) < 0;
            
            // 更新档案余额
            if (isReduce) {
                // The archive is adjusted even when this journal failed, and the loop never stops
                // early, so every journal with an archive is applied.
                archive.reduceBalance(journalAmount);
            } else {
                archive.increaseBalance(journalAmount);
            }
            // 更新内存中的计算缓存
            if (calculatedBalanceMap != null) {
                // The cached value is moved by the journal amount only; the privilege amount added
                // to the local balance above is not written back.
                final BigDecimal currentCalculatedBalance = calculatedBalanceMap.get(currentDimValue);
                if (currentCalculatedBalance != null) {
                    if (isReduce) {
                        calculatedBalanceMap.put(currentDimValue, currentCalculatedBalance.subtract(journalAmount)
                            .setScale(scheme.getCurrencyPrecision(), RoundingMode.HALF_UP));
                    } else {
                        calculatedBalanceMap.put(currentDimValue,
                            currentCalculatedBalance.add(journalAmount).setScale(scheme.getCurrencyPrecision(), RoundingMode.HALF_UP));
                    }
                }
            }
            // A dimension stays failed once any of its journals fails, even if later journals of
            // the same dimension bring the balance back up.
            if (isFailed) {
                failedDimensionValues.add(currentDimValue);
            }
        }
        // 1. 存在校验失败的维度时，按维度生成失败结果
        if (!failedDimensionValues.isEmpty()) {

            // 2. 创建名称缓存
            final Map<String, String> roleNameCache = new HashMap<>();
            // One failure result per failed dimension; the set is a HashSet, so the order of the
            // results is not fixed.
            for (final DimensionValue failedDimValue : failedDimensionValues) {

                BigDecimal totalReduce = BigDecimal.ZERO;
                BigDecimal totalIncrease = BigDecimal.ZERO;
                // roleNameCache is shared across failed dimensions, so a base-data name repeated
                // between them is loaded only once.
                final String archiveName = this.getArchiveName(failedDimValue, roleNameCache);

                // 聚合每个失败维度所有的分录数据
                for (final JournalDetail journalDetail : journalGroup.getJournals()) {
                	// Sums every journal of the failed dimension, including those before the
                	// failing one and those of ignored bills, using the same reduce rule as the
                	// first pass.
                	if(failedDimValue.equals(journalDetail.getDimensionValue())) {
                		final String direction = journalDetail.getDirection();
                		final boolean isReduce = (!isReverse && "REDUCE".equals(direction)) ||
                                (isReverse && "INCREASE".equals(direction));
                		if(isReduce){
                			totalReduce = totalReduce.add(journalDetail.getAmount());
                		}else{
                			totalIncrease = totalIncrease.add(journalDetail.getAmount());
                		}
                	}
                }

                // 3. 创建结果
                final CheckResult dimResult = new CheckResult(scheme, journalGroup.getMainEntityKey());
                dimResult.setBillno(journalGroup.getBillNo());

                // 4. 取当前失败维度在本批次处理前的余额
                final BigDecimal originalBalance = originalBalanceMap.getOrDefault(failedDimValue, BigDecimal.ZERO);

                this.buildAmountCheckFailResult(dimResult, scheme, archiveName, originalBalance, totalReduce,
                    totalIncrease, currency);

                resultList.add(dimResult);
            }
            return resultList;
        }

        // 第二步：所有维度校验通过
        final CheckResult result = new CheckResult(scheme, journalGroup.getMainEntityKey());
        result.setSuccess(true);
        result.setBillno(journalGroup.getBillNo());
        resultList.add(result);
        return resultList;
    }


    /**
     * 控制类型的操作。 逐笔来检查和修改档案余额。
     */
    private CheckResult checkQuotaType(final JournalGroup journalGroup, final ArchiveCollection archives,
        final CreditScheme scheme, final DynamicObject currency) {

        // One result covers the whole group; it starts as success and the first failing journal
        // flips it and ends the loop.
        final CheckResult result = new CheckResult(scheme, journalGroup.getMainEntityKey());
        result.setSuccess(true);
        result.setBillno(journalGroup.getBillNo());
        final String quotaType = scheme.getQuotaType().getQuotaType();

        final CreditContext creditContext = CreditContext.get();
        
        final Map<DimensionValue, BigDecimal> calculatedBalanceMap = creditContext.getCalculatedBalanceMap();
        
        
        for (final JournalDetail journalDetail : journalGroup.getJournals()) {

                final CreditArchive archive = archives.get(journalDetail.getDimensionValue());
                if (archive == null) {
                    continue;
                }

                final String direction = journalDetail.getDirection();
                // Overwritten on each journal, so the result carries the direction of the last
                // journal processed, which is the failing one if there was a failure.
                result.setDirection(direction);
             // 获取基准余额
                BigDecimal balance = (calculatedBalanceMap != null && !"qty".equals(quotaType) && calculatedBalanceMap.containsKey(journalDetail.getDimensionValue())) 
                    ? calculatedBalanceMap.get(journalDetail.getDimensionValue()) : archive.getBalance();
               
                // 占用为正数，返还为负数
                final BigDecimal journalAmount =
                        "REDUCE".equals(direction) ? journalDetail.getAmount() : journalDetail.getAmount().negate();
                // 更新内存中的计算缓存
                if (calculatedBalanceMap != null && "privilegeamt".equals(quotaType)) {
                    // Only privilegeamt writes the cache, and it inserts the dimension if absent;
                    // the write happens before the check, so a failing journal's amount is still
                    // recorded here. qty never reads or writes the cache.
                    calculatedBalanceMap.put(journalDetail.getDimensionValue(), 
                        balance.subtract(journalAmount).setScale(scheme.getCurrencyPrecision(), RoundingMode.HALF_UP));
                }
                // 扣减金额超过余额时校验失败
                if (journalAmount.compareTo(balance) > 0) {
                    result.setSuccess(false);
                    final String directionMessage = this.getDirectionStr("REDUCE".equals(direction));
                    // 控制优惠金额
                    if("privilegeamt".equals(quotaType)) {
                        this.buildPrivilegeAmtCheckFailResult(scheme, currency, result,
                                journalDetail, balance,
                                journalAmount, directionMessage);
                    }
                    // 控制数量
                    if("qty".equals(quotaType)) {
                        this.buildQtyCheckFailResult(result, journalDetail, archive, directionMessage,scheme.getName());
                    }
                    // Stops at the first failure; the failing journal's archive is left unchanged,
                    // but changes made by earlier journals remain.
                    break;
                }


            // The archive moves by the unsigned amount; a direction other than REDUCE or INCREASE
            // leaves it unchanged.
            if ("REDUCE".equals(direction)) {
                // 占用信控额度，扣减档案余额
                archive.reduceBalance(journalDetail.getAmount());
            }
            if ("INCREASE".equals(direction)) {
                // 释放信控额度，增加档案余额
                archive.increaseBalance(journalDetail.getAmount());
            }
        }
        return result;

    }

    /**
     * 构建出错结果
     */
    private void buildPrivilegeAmtCheckFailResult(final CreditScheme scheme, final DynamicObject currency,
        final CheckResult result, final JournalDetail journal,
        final BigDecimal balance, final BigDecimal journalAmount, final String directionMessage) {
        final String schemeName = scheme.getName();
        final long currencyId = scheme.getCurrency();
        // 获取币种精度和符号
        final int precision = currency != null ? currency.getInt("amtprecision") : 10;
        final String sign = currency != null ? currency.getString("sign") : "";
        final BigDecimal displayQuota = balance.setScale(precision, RoundingMode.HALF_UP);
        final BigDecimal displayAmount = journal.getAmount().setScale(precision, RoundingMode.HALF_UP);
        // Amount still to be collected, e.g. reduce 50 against a balance of 30 gives 20; it is
        // positive here because this method is only called when the amount exceeds the balance.
        final BigDecimal receivableAmt = journalAmount.subtract(balance).setScale(precision, RoundingMode.HALF_UP);

        // 构建错误信息
        final String message = String.format(ResManager.loadKDString(
            "单据在信控方案“%1$s”中对应的信用额度不足，可用额度为%2$s%3$s，本次%4$s额度为%5$s%6$s，需回款额度为%7$s%8$s。",
            "QuotaCreditChecker_0", "scmc-ccm-business", new Object[0]), schemeName, sign,
            displayQuota,
            directionMessage, sign, displayAmount, sign, receivableAmt);

        // The stored balance and amount are unrounded; only the message text uses the rounded
        // values.
        result.setBalance(balance);
        result.setAmount(journal.getAmount());
        result.setUnit(currencyId);
        result.setMessage(message);
    }

    /**
     * 构建数量不足的错误信息
     *
     * @param schemeName       方案名称
     */
    private void buildQtyCheckFailResult(final CheckResult result, final JournalDetail journal,
        final CreditArchive archive,
        final String directionMessage, final String schemeName) {

        // Quantity is shown in the archive's measure unit, whose precision drives the rounding
        // below.
        final long unit = archive.getUnit();
        final DynamicObject measureUnit = BusinessDataServiceHelper.loadSingleFromCache(unit, "bd_measureunits");
        int unitprecision = 10;
        if (measureUnit != null) {
            unitprecision = measureUnit.getInt("precision");
        }
        // Shows the archive's balance. If the unit cannot be loaded, 10 decimals are used.
        final BigDecimal displayQuota =
                archive.getBalance().setScale(unitprecision, RoundingMode.HALF_UP);
        final BigDecimal displayAmount =
                journal.getAmount().setScale(unitprecision, RoundingMode.HALF_UP);
        final String message = String.format(
                ResManager.loadKDString("单据在信控方案“%1$s”中对应的信用数量不足，可用数量为%2$s，本次%3$s数量为%4$s。",
                                "QuotaCreditChecker_1", "scmc-ccm-business", new Object[0]),
                schemeName, displayQuota, directionMessage, displayAmount);

        // The archive balance here already includes earlier journals of this group but not the
        // failing one.
        result.setBalance(archive.getBalance());
        result.setAmount(journal.getAmount());
        result.setUnit(unit);
        result.setMessage(message);
    }

    /**
     * Returns the localized label for an occupying action when true and for a returning action
     * otherwise.
     */
    private String getDirectionStr(final boolean isReduce) {

        return isReduce
            ? ResManager.loadKDString("占用", "QuotaCreditChecker_2", "scmc-ccm-business", new Object[0])
            : ResManager.loadKDString("返还", "QuotaCreditChecker_3", "scmc-ccm-business", new Object[0]);
    }

    /**
     * 从维度值中提取各角色对应的基础数据名称，并用连字符'-'拼接。
     * <p>
     * 跳过值为空或未关联基础数据实体的角色；名称优先从缓存获取，未命中时从基础数据读取，
     * 读取不到或出错时使用角色值本身。维度或角色为空时返回空字符串。
     *
     * @param dimensionValue 维度值
     * @param roleNameCache  名称缓存，键为实体标识+ID
     * @return 拼接后的名称
     */
    private String getArchiveName(final DimensionValue dimensionValue, final Map<String, String> roleNameCache) {
        final List<String> roleNames = new ArrayList<>();
        // dimensionValue is dereferenced directly, so it must not be null; roles without a
        // base-data entity key are skipped, so they add nothing to the name.
        final kd.scmc.ccm.business.pojo.Dimension dimension = dimensionValue.getDimension();
        if (dimension != null && dimension.getRoles() != null) {
            for (final kd.scmc.ccm.business.pojo.Role role : dimension.getRoles()) {
                final Object roleValue = dimensionValue.getValue(role);
                if (roleValue == null) {
                    continue;
                }
                
                final String bdEntityKey = role.getBasedataEntityKey();
                if (bdEntityKey != null && !bdEntityKey.isEmpty()) {
                    try {
                        // A value that is not a number throws here, and the catch below then uses
                        // the raw value as the name.
                        final long roleId = Long.parseLong(String.valueOf(roleValue));
                        // 使用实体名称+ID作为缓存键
                        final String cacheKey = bdEntityKey + ":" + roleId;                        
                        // 先从缓存获取
                        String roleName = roleNameCache.get(cacheKey);                        
                        // 缓存未命中才调用 API
                        if (roleName == null) {
                            final DynamicObject bdObj = BusinessDataServiceHelper.loadSingleFromCache(
                                    roleId, bdEntityKey, "name");
                            if (bdObj != null && bdObj.getString("name") != null) {
                                roleName = bdObj.getString("name");
                            } else {
                                roleName = roleValue.toString(); // 找不到则降级使用ID                                
                            }
                            // The fallback id is cached too, so a record that cannot be found is
                            // not reloaded for later dimensions.
                            roleNameCache.put(cacheKey, roleName); // 存入缓存
                        }
                        roleNames.add(roleName);
                    } catch (final Exception e) {
                        logger.warn("Failed to load role name for entityKey=" + bdEntityKey + ", value=" + roleValue, e);
                        roleNames.add(roleValue.toString());
                    }
                }
            }
        }
        // Joins names in role order, e.g. two roles give "Name1-Name2"; returns an empty string
        // when no role contributed.
        return String.join("-", roleNames);
    }

    /**
     * 构建金额校验失败的错误信息（按维度）。
     *
     * @param scheme               信控方案
     * @param archiveName          档案名称
     * @param balance              当前可用额度
     * @param totalReduceAmount    占用总额
     * @param totalIncreaseAmount  返还总额
     * @param currency             币种
     */
    private void buildAmountCheckFailResult(final CheckResult result, final CreditScheme scheme, final String archiveName,
        final BigDecimal balance, final BigDecimal totalReduceAmount,
        final BigDecimal totalIncreaseAmount, final DynamicObject currency) {

        // Always marks the result as failed; it is only called for failed dimensions.
        result.setSuccess(false);
        final String schemeName = scheme.getName();
        final long currencyId = scheme.getCurrency();
        final int precision = currency != null ? currency.getInt("amtprecision") : 10;
        final String sign = currency != null ? currency.getString("sign") : "";

        // balance is the dimension's first base balance in the batch, privilege amount included.
        final BigDecimal displayQuota = balance.setScale(precision, RoundingMode.HALF_UP);

        // 计算净额
        final BigDecimal netAmount = totalReduceAmount.subtract(totalIncreaseAmount);
        // Net is occupied minus returned. Example: reduce 180, return 30 gives 150.
        final BigDecimal displayAmount = netAmount.setScale(precision, RoundingMode.HALF_UP);

        // Absolute gap between net amount and balance. Example: balance 100, net 150 gives 50; a
        // net of 80 against 100 would give 20.
        final BigDecimal receivableAmt = netAmount.subtract(balance).abs().setScale(precision, RoundingMode.HALF_UP);

        // 方向描述
        final String directionMessage = this.getDirectionStr(netAmount.compareTo(BigDecimal.ZERO) > 0);

        // The arguments are passed to loadKDString as an array here, unlike the String.format call
        // used by the other two builders.
        final String message = ResManager.loadKDString(
            "信用对象{0}，在信控方案{1}中对应的信用额度不足，可用额度为{2}{3}，本次{4}额度为{5}{6}，需回款额度为{7}{8}。",
            "QuotaCreditChecker_4", "scmc-ccm-business",
            new Object[] {archiveName, schemeName, sign, displayQuota, directionMessage,
                sign, displayAmount, sign, receivableAmt});

        result.setBalance(balance);
        // The result carries the net amount rather than a single journal amount, and the pre-batch
        // balance.
        result.setAmount(netAmount);
        result.setUnit(currencyId);
        result.setMessage(message);
    }

    /**
     * 计算优惠金额
     */
    private Map<Long, BigDecimal> calPrivilegeAmt(final JournalGroup journalGroup) {
        // Sums, per bill id, the amounts of stored journal detail rows of quota type privilegeamt
        // for the group's bills.
        final Map<Long, BigDecimal> privilegeAmtMap = new HashMap<>(16);
        // 取出所有来源单据id
        final Set<Long> billIdSet =
            journalGroup.getJournals().stream().map(JournalDetail::getBillId).collect(Collectors.toSet());
        final Set<String> entityKeySet =
            journalGroup.getJournals().stream().map(JournalDetail::getEntityId).collect(Collectors.toSet());
        final String entityKeyProperty = "ccm_journaldetail";
        final String selectProperty = "billid,amount";
        // The bill id and entity id filters are applied independently, so a row matches when its
        // bill id is in the set and its entity id is in the set, even if that pairing does not
        // occur in the group.
        final QFilter billIdFilter = new QFilter("billid", "in", billIdSet);
        final QFilter entityKeyFilter = new QFilter("entityid", "in", entityKeySet);
        final QFilter quotaTypeFilter = new QFilter("quotatype", "=", "privilegeamt");
        // 控制的优惠金额
        final DynamicObjectCollection privilegeJournalInfo =
            QueryServiceHelper.query(entityKeyProperty, selectProperty, new QFilter[] {billIdFilter, entityKeyFilter, quotaTypeFilter});
        for (final DynamicObject privilegeJournal : privilegeJournalInfo) {
            final long billId = privilegeJournal.getLong("billid");
            BigDecimal amount = privilegeJournal.getBigDecimal("amount");
            final BigDecimal amountSum = privilegeAmtMap.get(billId);
            // Several rows for the same bill are added together, e.g. 5 and 7 give 12.
            if(amountSum != null) {
                amount = amountSum.add(amount);
            }
            privilegeAmtMap.put(billId,amount);
        }
        return privilegeAmtMap;
    }

}
