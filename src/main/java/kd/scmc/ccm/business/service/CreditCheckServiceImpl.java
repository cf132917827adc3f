/*
 * Runs credit checks for a batch of bills and returns the converted results. It first gives
 * unnumbered entry rows ids and builds a CreditContext. Then, inside a new transaction, it
 * normalizes signs on im bills and groups the bills by effective credit scheme. For each scheme it
 * builds or loads journal groups, queries and validates archives, and takes the sync update lock.
 * It then runs the quota checker and lets an extension plugin override failure message types.
 * After all schemes it appends errors for bills under recalculation; any exception rolls the
 * transaction back, and the lock is released in every case. The bills, opKey and operateEntryIds
 * come from the base class; the thread-bound CreditContext carries the strategy, balances and
 * ignored bill numbers between steps; close() must be called to release both service fields.
 */
package kd.scmc.ccm.business.service;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.CreditUpdateHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.applylock.ICreditSyncApplyService;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.ICreditArchiveService;
import kd.scmc.ccm.business.service.checkexecutor.CreditChecker;
import kd.scmc.ccm.business.service.journal.CreditJournalCreateServiceImpl;
import kd.scmc.ccm.business.service.recal.CreditReCalMutexManager;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.common.util.BillFieldUtils;
import kd.scmc.ccm.common.util.CreditContext;
import kd.sdk.scmc.ccm.extpoint.ICcmServiceCasePlugin;

/**
 * 信用校验服务
 */
public class CreditCheckServiceImpl extends AbstractCreditService {

	private static final Log logger = LogFactory.getLog(CreditCheckServiceImpl.class);

    /**
     * Field initializers run after the super constructor returns, so this reads whatever the base
     * constructor has left in bills.
     */
    private ICreditSchemeService schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(bills);
    
	/**
	 * Holds the update locks taken per scheme in invokeMicroService; releaseApplyUpdate frees them
	 * after each run, and close() closes the service and drops the reference.
	 */
	private ICreditSyncApplyService creditSyncLockService = CreditServiceFactory.doCreateCreditSyncApplyService();
	
	/**
	 * 常规校验执行
	 * @return
	 */
	@Override
	public List<Map<String, Object>> invokeMicroService() {
		logger.info("ccm--》check function start time:{}", LocalDateTime.now());
		
        // Uses the first bill's entity name as the entity key for the whole batch, so an empty
        // bills array fails here with an index exception.
        CreditContext ctx = CreditContext.create(bills[0].getDataEntityType().getName(), opKey, "CHECK", otherParams);
        
        // 分录id为空时先分配id，后续的关联逻辑需要用到id
        fillEntryIds(ctx.getEntityKey());
		// 消息的顺序由 resultList 中的位置决定
        List<CheckResult> resultList = new LinkedList<>();
		// Starts as a fixed-size view of all bills; inside the loop it is replaced by each
		// scheme's group.
		List<DynamicObject> billList = Arrays.asList(bills);
		Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
		
		// requiresNew gives the check its own transaction; markRollback in the catch block undoes
		// any writes made by the lock or archive services when something throws.
		try(TXHandle tx = TX.requiresNew())
		{
			try
			{
				List<CreditScheme> effectiveCreditSchemeList = schemeService.getEffectiveCreditSchemeList();
				
				// 提前处理im单据
				treatImBills();
				
				// When this map is null or empty, no regrouping happens and every scheme is
				// checked against the full bill list.
				Map<Long, List<DynamicObject>> billsGrpBySchemeMap = CreditUpdateHelper.getBillsGrpBySchemeMap(effectiveCreditSchemeList, billList);
				
				for(CreditScheme creditScheme : effectiveCreditSchemeList)
				{
					try
					{
						// 按照信用方案分组的单据为空则直接使用原单据
						if((billsGrpBySchemeMap != null) && !billsGrpBySchemeMap.isEmpty())
						{
							// Replaces billList and billIds with the bills matched to this scheme,
							// so the journal services below only see that subset.
							billList = billsGrpBySchemeMap.get(creditScheme.getId());
							billIds = billList.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
						}
						
						if(billList.isEmpty())
						{
							// 当前单据中匹配不到方案信息
							continue;
						}
						
						// The strategy is bound to the context for this scheme only; the finally
						// block clears it, so a continue or an exception cannot leak it into the
						// next scheme.
						ctx.initCurrentStrategy(creditScheme.getBillStrategy(ctx.getEntityKey()));
						
		                // 构建日志
		                CreditJournalCreateServiceImpl cjService = CreditJournalCreateServiceImpl.doCreate(creditScheme,ctx);
		                
		                List<JournalGroup> journalGroupList = null;

		                // Reverse operations reuse existing journals, close operations load them
		                // and build new ones, and all other operations build journals fresh from
		                // the bills.
		                if(ctx.isReverse())
		                {
		                    // 逆向操作直接读取已有的信用日志
		                    journalGroupList = cjService.loadJournals(billList,billIds,new HashSet<>(operateEntryIds));
		                }
		                else if(ctx.isCloseOp())
		                {
		                    // 关闭操作读取已有的信用日志并构建新日志
		                    journalGroupList = cjService.loadJournalsAndBuildJournals(billList,billIds,new HashSet<>(operateEntryIds));
		                }
		                else
		                {
		                	journalGroupList = cjService.buildJournals(billList);
		                }
		                
		                // No journals means this scheme has nothing to check for these bills, so
		                // the archive query and lock are skipped.
		                if(journalGroupList == null || journalGroupList.size() < 1)
		                {
		                	continue;
		                }

		                // 查询台帐并校验
		                ICreditArchiveService creditArchiveService = CreditServiceFactory.doCreateCreditArchiveService();
		                ArchiveCollection archiveMap = creditArchiveService.queryArchives(creditScheme, journalGroupList);

		                // Archive validation results are kept even when no archive is found, so
		                // messages from validateArchives still reach the caller.
		                List<CheckResult> validateResult = creditArchiveService.validateArchives(archiveMap, journalGroupList);

		                // 把台帐结果添加到最终返回结果中
		                resultList.addAll(validateResult);

		                // Without archives there is no balance to check against, so neither the
		                // lock nor the checker runs for this scheme.
		                if(archiveMap == null || archiveMap.isEmpty())
		                {
		                	// 取不到台账，就不用校验了
		                	continue;
		                }
		                // Lock results are computed before the checker runs; the lock taken here
		                // is only freed by releaseApplyUpdate in the outer finally.
		                List<CheckResult> lockCheckResultList =  creditSyncLockService.tryApplyUpdate(journalGroupList);
		                // Plugin overrides are applied only to these checker results, not to lock
		                // or archive validation results.
		                List<CheckResult> checkResultList = this.check(journalGroupList,archiveMap,creditScheme);
		                
		                // ICcmServiceCasePlugin 自定义方案提示类型（根据实际情况返回必限或预警），覆盖系统原有的处理结果
		                applyMessageTypeOverride(checkResultList, ctx.getEntityKey(), opKey);
		                
		                // Per scheme, result order is archive validation first, then lock results,
		                // then checker results; message order follows this list.
		                List<CheckResult> eachResult = Stream.of(lockCheckResultList,checkResultList).flatMap(Collection::stream).collect(Collectors.toList());
		                resultList.addAll(eachResult);
					}finally
					{
						ctx.clearCurrentStrategy();
					}
				}
				
				// billIds was narrowed to the last scheme's group inside the loop, so it is
				// rebuilt from every bill before the mutex check.
				billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
				
				// 单据正在进行信用重算或初始化时，不允许通过校验
				checkBillReCalMutex(resultList,billIds);
			}
			catch (Exception exp){
				// On any exception, the error is logged and collected as a failed result, and the
				// transaction is marked for rollback; the results gathered so far are still
				// returned.
				logger.error("信控操作：{} 于check服务中存在异常：{}",opKey,exp);

				// 收集异常情况
				collectExpLog(exp);

				// 收集错误日志
				collectCheckExpResult(resultList,exp.getMessage());
				
				tx.markRollback();
			}
			finally
			{
				// Runs on success and failure alike, so locks taken by earlier schemes are freed
				// even if a later scheme throws.
				creditSyncLockService.releaseApplyUpdate();
			}
        }
		
		logger.info("ccm--》check function end time:{},result size:{}", LocalDateTime.now(),resultList.size());

		return convertResult(resultList);
	}

	/**
	 * 单据正在进行信用重算或初始化时，不允许通过校验
	 * @param resultList
	 * 传出参数，追加错误结果
	 * @param billIds
	 */
	private void checkBillReCalMutex(List<CheckResult> resultList,Set<Long> billIds){
        // 已经失败的单据编号
        Set<String> errorNoSet = new HashSet<>(16);
        // Bill numbers that already failed are collected, so a bill under recalculation does not
        // get a second error message.
        for (CheckResult result : resultList) {
            if (result != null && !result.isSuccess()) {
                errorNoSet.add(result.getBillno());
            }
        }

        // Bills whose ids are currently held by a recalculation or initialization run.
        Set<Long> mutexBillIds = new CreditReCalMutexManager().getMutexBillIds(billIds);

        // 对互斥的单据追加错误结果
        if (!mutexBillIds.isEmpty()) {
            for (DynamicObject bill : bills) {
                if (mutexBillIds.contains(bill.getLong("id"))) {
                    String billNO = BillFieldUtils.getBillNO(bill);
                    // skip之前已经失败的单据
                    if (errorNoSet.contains(billNO)) {
                        continue;
                    }

                    String message = ResManager.loadKDString("正在进行信用重算或初始化，为保证信用更新准确，请稍后再试。",
                            "CCM-W-132437", "scmc-ccm", new Object[0]);
                    // The new result is a failure with message type "error" and carries only the
                    // bill number.
                    CheckResult result = new CheckResult(false, "error", message);
                    result.setBillno(billNO);
                    resultList.add(result);
                }
            }
        }
	}

	/**
	 * 检查方法
	 * @param journalGroups
	 * {@link List<JournalGroup>} 本次操作数据构建的信用日志分组
	 * @param archives
	 * {@link ArchiveCollection} 通过 journalGroups 查询的出来的台账集合
	 * @return
	 */
	private List<CheckResult> check(List<JournalGroup> journalGroups, ArchiveCollection archives, CreditScheme creditScheme) 
	{
		// The audit scope closes when the method returns or throws.
		try(Auditable audit = Audit.audit("ccm.check"))
		{
            // 记录忽略信控校验的单据：使用ICcmServiceCasePlugin扩展，key为"SCMC_CCM_SERVICE_BILLGRPBYSCHEME"
            recordIgnoreCheckBillNos(bills, journalGroups);
            
			// 如果用户在公式中使用计算额度，使用这个map进行保存
			Map<DimensionValue, BigDecimal> calculatedBalanceMap = new HashMap<>(archives.size());

			// Each archive's current balance is seeded under its dimension, and the map is stored
			// on the thread's CreditContext so formulas that use calculated quota can read and
			// adjust it during checking.
			for(Map.Entry<DimensionValue, CreditArchive> entry : archives.entrySet())
			{
				calculatedBalanceMap.put(entry.getKey(), entry.getValue().getBalance());
			}
			
			CreditContext.get().setCalculatedBalanceMap(calculatedBalanceMap);
			
			List<CheckResult> results = new ArrayList<>(journalGroups.size());
			
			// The checker implementation is chosen by the scheme's quota type, and one instance is
			// reused for every journal group.
			String quotaType = creditScheme.getQuotaType().getQuotaType();
	        CreditChecker creditChecker = CreditServiceFactory.doCreateCreditChecker(quotaType);
	        
			for(JournalGroup journalGroup : journalGroups)
			{
				results.addAll(creditChecker.check(journalGroup, archives));
			}
			return results;
		}
	}

	/**
	 * Lets an extension plugin change the message type of failed check results in place; on any
	 * plugin error the original types are kept.
	 */
	private void applyMessageTypeOverride(List<CheckResult> checkResultList, String entityKey, String operateKey) {
		if (checkResultList == null || checkResultList.isEmpty()) {
			return;
		}
		// 只处理校验失败的记录，构造需要传递给插件的入参
		List<Map<String, Object>> checkFailItems = new ArrayList<>(checkResultList.size());
		for (CheckResult result : checkResultList) {
			// Only failed results with a bill number are sent to the plugin, each as a map of
			// billno, schemeId and messageType.
			if (!result.isSuccess() && result.getBillno() != null) {
				Map<String, Object> item = new HashMap<>(4);
				item.put("billno", result.getBillno());
				item.put("schemeId", result.getSchemeId());
				item.put("messageType", result.getMessageType());
				checkFailItems.add(item);
			}
		}
		if (checkFailItems.isEmpty()) {
			return;
		}

		try {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			PluginProxy<ICcmServiceCasePlugin> pluginProxy = PluginProxy.create(null,
					ICcmServiceCasePlugin.class, "SCMC_CCM_SERVICE_BILLGRPBYSCHEME", null);

			// callReplace returns one list per plugin, so results from several plugins are merged
			// below.
			List<List<Map<String, Object>>> overrideResultsList = pluginProxy.callReplace
					(plugin -> plugin.customizeMessageType(checkFailItems, entityKey, operateKey));
			if (overrideResultsList == null || overrideResultsList.isEmpty()) {
				logger.info("自定义校验结果为空，按标准配置逻辑处理");
				return;
			}
			// 构建 billno+schemeId -> messageType 的覆盖映射
			Map<String, String> overrideMap = new HashMap<>();
			for (List<Map<String, Object>> overrideItems : overrideResultsList) {
				if (overrideItems == null || overrideItems.isEmpty()) {
					continue;
				}
				for (Map<String, Object> item : overrideItems) {
					Object billno = item.get("billno");
					Object schemeId = item.get("schemeId");
					Object messageType = item.get("messageType");
					if (billno == null || schemeId == null || messageType == null) {
						continue;
					}
					// The key is billno and schemeId joined by an underscore, for example SO001
					// and 7 give "SO001_7"; when plugins return the same key, the later entry
					// wins.
					overrideMap.put(billno + "_" + schemeId, messageType.toString());
				}
			}
			if (overrideMap.isEmpty()) {
				return;
			}
			// 应用覆盖结果
			for (CheckResult result : checkResultList) {
				if (result.isSuccess() || result.getBillno() == null) {
					continue;
				}
				String key = result.getBillno() + "_" + result.getSchemeId();
				String overrideType = overrideMap.get(key);
				// Only "warning" or "error" is applied; any other value returned by a plugin
				// leaves the result unchanged.
				if ("warning".equals(overrideType) || "error".equals(overrideType)) {
					result.setMessageType(overrideType);
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so a failing plugin never fails the check
			// itself.
			logger.error("ICcmServiceCasePlugin.customizeMessageType 执行异常，跳过扩展点逻辑", e);
		}
	}

	/**
	 * 记录忽略信控校验的单据
	 * @param bills
	 *            {@link DynamicObject[]} 多条本次操作的单据
	 * @param journalGroups
	 *            {@link Collection<JournalGroup>} 本次操作数据构建的信用日志分组
	 */
	private void recordIgnoreCheckBillNos(DynamicObject[] bills, Collection<JournalGroup> journalGroups) {
		CreditContext creditContext = CreditContext.get();
		
		String entityNum = creditContext.getEntityKey();
		
        // Groups the bill ids of journals that belong to other entities, such as source bills, by
        // their entity key; journals of the current entity are left out.
        Map<String, Set<Long>> srcBillIdMap = new HashMap<>(16);
        for (JournalGroup journalGroup : journalGroups) {
            List<JournalDetail> journals = journalGroup.getJournals();
            if((journals == null) || journals.isEmpty()){
                continue;
            }
            
            for (JournalDetail journal : journals) {
                String entityKey = journal.getEntityId();
                if (!StringUtils.equals(entityNum, entityKey)) {
                    // 不是自身的
                    Set<Long> billIds = srcBillIdMap.computeIfAbsent(entityKey,
                            k -> new HashSet<>(16));
                    billIds.add(journal.getBillId());
                }
            }
        }
        
		String operateKey = creditContext.getOperateKey();
        
		@SuppressWarnings({ "unchecked", "rawtypes" })
		PluginProxy<ICcmServiceCasePlugin> pluginProxy = PluginProxy.create(null,
                ICcmServiceCasePlugin.class,"SCMC_CCM_SERVICE_BILLGRPBYSCHEME",null);
		
		// The plugin receives the current entity, operation, all bills and the source-bill map,
		// and returns a set of bill numbers to exempt from checking.
		List<Set<String>> result = pluginProxy.callReplace
				(plugin -> plugin.getIgnoreCheckBillIds(entityNum, operateKey, bills , srcBillIdMap));
        
        // When several plugins answer, the set from the first is stored on the context and the
        // rest are ignored.
        if (result != null && !result.isEmpty()) {
        	// 只取第一个插件的结果
			creditContext.setIgnoreCheckBillNos(result.get(0));
        }
    }

	public CreditCheckServiceImpl(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey, String opKey,
			Map<String, Object> otherParams) {
		super(bills, operateEntryIds, operateEntryKey, opKey, otherParams);
	}

	/**
	 * Closes the scheme service and the lock service; only the lock service reference is cleared
	 * afterwards.
	 */
	@Override
	public void close() throws Exception {
		if(schemeService != null)
		{
			schemeService.close();
		}
		
		if(creditSyncLockService != null)
		{
			creditSyncLockService.close();
			creditSyncLockService=null;
		}
	}

	/**
	 * im单据单独处理用到的常量
	 */
	private static final String IM_ENTITY_PRFIX = "im_";
	/**
	 * Inventory-side field names: the charge-off flag on the bill, the inventory scheme reference,
	 * and the business direction on that scheme.
	 */
	private static final String IM_CHARGEOPERATE_FIELD = "ischargeoff";
	private static final String IM_INVSCHEMEENTITY_FIELD = "invscheme";
	private static final String IM_INVSCHEMEENTITY_BIZDIRECTION = "bizdirection";

	/**
	 * im单单独处理：按业务方向和是否冲销调整分录字段的正负
	 */
	private void treatImBills() {
		// 每个单据实体需要调整正负的字段
		Map<String, Set<String>> needInverseColumnsColumnsMap = new HashMap<>(16);

		// The name check uses contains, so "im_" anywhere in the entity name qualifies; the bill
		// must also expose both the scheme and charge-off fields.
		for(DynamicObject bill :bills) {
			if(bill.getDataEntityType().getName().contains(IM_ENTITY_PRFIX)
					&& bill.containsProperty(IM_INVSCHEMEENTITY_FIELD) && bill.containsProperty(IM_CHARGEOPERATE_FIELD)) {
				String billEntity = bill.getDataEntityType().getName();
				Boolean isChargeOff = bill.getBoolean(IM_CHARGEOPERATE_FIELD);
				DynamicObject invScheme = bill.getDynamicObject(IM_INVSCHEMEENTITY_FIELD);
				if(invScheme != null &&
						invScheme.containsProperty(IM_INVSCHEMEENTITY_BIZDIRECTION)
						&& invScheme.getString(IM_INVSCHEMEENTITY_BIZDIRECTION) != null) {
					String bizDirection = invScheme.getString(IM_INVSCHEMEENTITY_BIZDIRECTION);
					boolean isNeedInverse = false;
					// Since && binds tighter than ||, this reads as (not charge-off and direction
					// "1") or (charge-off and direction "0"); for example, a charge-off bill with
					// direction "1" keeps positive values.
					if(!isChargeOff && "1".equals(bizDirection) ||
							isChargeOff && "0".equals(bizDirection)) {
						// 非冲销且业务方向为1，或冲销且业务方向为0时取负数，否则取正数
						isNeedInverse = true;
					}

					// Column sets are cached per entity for this call, so the configuration is
					// loaded only once per entity even when many bills share it.
					Set<String> ccmEntityConfigColumns = needInverseColumnsColumnsMap.get(billEntity);


					if(ccmEntityConfigColumns == null) {
						ccmEntityConfigColumns = getEntityConfigColumns(billEntity);
						// 业务单据的相关字段要跟信控配置表中的字段取交集
						Set<String> imNeedInverseColumns = getImNeedInverseColumns(billEntity);
						// Only fields both configured for credit control and marked for inversion
						// in the inventory field settings are adjusted.
						ccmEntityConfigColumns.retainAll(imNeedInverseColumns);
						needInverseColumnsColumnsMap.put(billEntity, ccmEntityConfigColumns);
					}

					// Only rows of the "billentry" collection are adjusted.
					DynamicObjectCollection entrys =bill.getDynamicObjectCollection("billentry");
					for(DynamicObject entry: entrys) {
						for(String column : ccmEntityConfigColumns) {
							// A null amount is treated as zero and written back as zero.
							BigDecimal value = entry.getBigDecimal(column);
							if(value == null) {
								value = BigDecimal.ZERO;
							}
							if(isNeedInverse) {
								// The sign is forced rather than flipped: both 5 and -5 become -5
								// here, and both become 5 in the else branch.
								value = value.abs().negate();
							} else {
								value = value.abs();
							}
							entry.set(column, value);
						}
					}
				}
			}
		}
	}


	/**
	 * 获取业务单据在信控要素配置表中配置的字段
	 * @param entityKey
	 * 业务单据表单
	 * @return Set<String>
	 */
	private Set<String> getEntityConfigColumns(String entityKey){
		Set<String> selectors = new HashSet<>();

		// 信控要素标识
		DynamicObject entityConfig = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
		if(entityConfig == null){
			return selectors;
		}else{
			DynamicObjectCollection selectorEntry = entityConfig.getDynamicObjectCollection("selectors");
			for(DynamicObject selectorRow : selectorEntry){
				selectors.add(selectorRow.getString("field"));
			}
			// billno is always included, but after the intersection it survives only if the im
			// settings also mark it for inversion.
			selectors.add("billno");
		}

		return selectors;
	}

	/**
	 * 获取im单据中配置为需要取反的字段
	 * @param billEntity
	 * 业务单据表单
	 */
	private Set<String> getImNeedInverseColumns(String billEntity) {
		// key是field，value是entry字段key和value
		Map<String, Map<String, Object>> setting = getColumnsSetting(billEntity, "id,bill,entry.field,entry.isinverse");
		Set<String> needInverseColumnSet = new HashSet<>();
		for(Map.Entry<String, Map<String, Object>> fieldSetting : setting.entrySet()) {
			Map<String, Object> fieldProps = fieldSetting.getValue();
			// A missing or null isinverse value counts as false.
			Boolean isinverse = (Boolean)fieldProps.get("isinverse");
			if(isinverse != null && isinverse) {
				needInverseColumnSet.add(fieldSetting.getKey());
			}
		}
		return needInverseColumnSet;
	}

	/**
	 * 获取im单业务单据字段的设置
	 *
	 * @param billEntity
	 * 业务单据表单
	 * @return Map<String, Map<String, Object>> key是field，value是entry字段key和value
	 */
	private Map<String, Map<String, Object>> getColumnsSetting(String billEntity, String selectFields) {
		Map<String, Map<String, Object>> result = new HashMap<>(256);

		// Only the enabled setting for this bill entity is read.
		QFilter f = new QFilter("bill","=", billEntity);
		f = f.and("enable","=","1");
		DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("im_billfieldsetting",
				selectFields, f.toArray());
		if(setting != null) {
			// Dotted selectors name entry fields: "entry.field" yields "field" and
			// "entry.isinverse" yields "isinverse", while "id" and "bill" have no dot and are
			// skipped.
			String[] fields = selectFields.split(",");
			Set<String> entryFields = new HashSet<>();
			for(int i=0; i < fields.length; i++) {
				String field = fields[i];
				if(field.indexOf('.') > 0) {
					entryFields.add(field.substring(field.indexOf('.') + 1));
				}
			}
			DynamicObjectCollection entrys = setting.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entrys) {
				Map<String, Object> fieldProps = new HashMap<>(entryFields.size());
				String filedKey = entry.getString("field");
				for(String entryField : entryFields) {
					fieldProps.put(entryField, entry.get(entryField));
				}
				// Rows are keyed by their field value, so when two rows name the same field, the
				// later one replaces the earlier.
				result.put(filedKey, fieldProps);
			}
		}
		return result;
	}

    /**
     * 给单据中ID为空的分录行填上ID
     */
    private void fillEntryIds(String entityKey) {
        // Metadata comes from the context's entity key, which is taken from the first bill.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entityEntry : allEntities.entrySet()) {
            String entryKey = entityEntry.getKey();
            EntityType entryEntity = entityEntry.getValue();
            // Only entries directly under the main entity are handled; nested sub-entries, whose
            // parent is another entry, are not given ids.
            if ((entryEntity instanceof EntryType)
                    && (entryEntity.getParent() != null)
                    && entryEntity.getParent().equals(dataEntityType)) {
                // 循环单据给单据分录填上id
                for (DynamicObject bill : bills) {
                    // 单据不含该分录则跳过
                    boolean hasEntry = false;
                    if (bill.getDataEntityType() instanceof MainEntityType) {
                        // A bill whose type lacks this entry property is skipped, so bills of a
                        // different shape do not fail on the collection lookup.
                        hasEntry = ((MainEntityType) bill.getDataEntityType()).findProperty(entryKey) != null;
                    }
                    if (!hasEntry) {
                        continue;
                    }
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
                    for (DynamicObject entry : entries) {
                        long entryId = entry.getLong("id");
                        // An id of 0 marks a row without an id; a global id is generated so
                        // journals built later can link to the row.
                        if (entryId == 0) {
                            entry.set("id", DB.genGlobalLongId());
                        }
                    }
                }
            }
        }
    }
}
