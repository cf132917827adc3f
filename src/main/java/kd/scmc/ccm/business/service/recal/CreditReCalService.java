/*
 * Recalculates credit archives by first staging journals and then swapping them in.
 * createReCalJournalDetails loads the bills that match a task filter and builds journal groups:
 * through the adjustment builder for balance adjustments, and through the scheme's journal service
 * for other bills. It saves each journal as a staged detail tagged with the task, subtask and
 * archive. createReCalLog snapshots the archives' current totals into a log with one entry per
 * archive, and updateReCalLog folds grouped journal amounts into those entries: history before the
 * begin date plus the staged details. confirmArchiveAndJournal writes the log totals onto the
 * archives, replaces the affected live journals with the staged rows and deletes the staging rows,
 * so the log and the staged details must exist before it runs.
 */
package kd.scmc.ccm.business.service.recal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.Role;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.recal.ReCalTaskParam;
import kd.scmc.ccm.business.service.journal.CreditJournalCreateServiceImpl;
import kd.scmc.ccm.business.service.journal.builder.AdjustBillJournalBuilder;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.common.enums.Direction;
import kd.scmc.ccm.common.util.CreditContext;
import kd.scmc.ccm.common.util.DateUtil;
import kd.scmc.ccm.common.util.DbUtil;

public class CreditReCalService {

	/**
	 * Bills are loaded in id sets of at most this size; for example, 12000 ids become batches of
	 * 5000, 5000 and 2000.
	 */
	public static final int BATCH_SIZE = 5000;

	/**
	 * Written as billop on every staged detail: RECALOP for a recalculation task, INITOP for an
	 * initialisation task (see convertToReCalDetail).
	 */
	public static final String RECALOP = "creditrecal";
	public static final String INITOP = "creditinit";

	private static final Log logger = LogFactory.getLog(CreditReCalService.class);
	
	/**
	 * Copies every staged row of one task into the live journal table column for column, FID
	 * included, so live rows keep the staged ids; the task and subtask columns are not copied, and
	 * the only parameter is the task id.
	 */
	public static final String INSERT_JOURNAL_SQL = "INSERT INTO T_CCM_JOURNALDETAIL (FID, FSCHEMEID, FORGID, FDIMENSIONID, FDIMENSIONVALUE, FCHECKTYPEID, FDIRECTION, "
			+ "FBILLOP, FQUOTATYPE, FORIGINALUNITID, FORIGINALAMOUNT, FCONVERSIONRATE, FACTION, FUNITID, FAMOUNT, FENTITYID, FBILLNO, FENTRYKEY, FCREATEENTRYKEY, "
			+ "FBILLID, FCREATEENTRYID,FARCHIVEID, FCREATETIME, FROLEID0, FROLEID1, FROLEID2, FROLEID3, FROLETYPE0, FROLETYPE1, FROLETYPE2, FROLETYPE3, FCREATORID, "
			+ "FCREATEENTITYKEY, FCREATEBILLNO, FENTRYID, FCREATEBILLID, FBILLDATE, FBASEQTY, FRELEASEBASEQTY, FSRCJOURNALID, FBASEUNITID, FJOURNALTYPE, FTRACEID) "
			+ "SELECT FID, FSCHEMEID, FORGID, FDIMENSIONID, FDIMENSIONVALUE, FCHECKTYPEID, FDIRECTION, "
			+ "FBILLOP, FQUOTATYPE, FORIGINALUNITID, FORIGINALAMOUNT, FCONVERSIONRATE, FACTION, FUNITID, FAMOUNT, FENTITYID, FBILLNO, FENTRYKEY, FCREATEENTRYKEY, "
			+ "FBILLID, FCREATEENTRYID,FARCHIVEID, FCREATETIME, FROLEID0, FROLEID1, FROLEID2, FROLEID3, FROLETYPE0, FROLETYPE1, FROLETYPE2, FROLETYPE3, FCREATORID, "
			+ "FCREATEENTITYKEY, FCREATEBILLNO, FENTRYID, FCREATEBILLID, FBILLDATE, FBASEQTY, FRELEASEBASEQTY, FSRCJOURNALID, FBASEUNITID, FJOURNALTYPE, FTRACEID "
			+ "FROM T_CCM_RECALJOURNALDETAIL WHERE FTASKID = ? ";
	
	/**
	 * Entity number that sends createReCalJournalDetails down the adjustment-bill path instead of
	 * the scheme strategy path.
	 */
	public static final String CCM_BALANCEADJUSTMENT = "ccm_balanceadjustment";
	
	/**
	 * Marks the task's log as failed ('C') and stores the message, but only on rows not already
	 * 'C', so a second failure does not overwrite the first message; parameters are the message,
	 * then the task id.
	 */
	public static final String UPDATE_LOG_FAIL =  "UPDATE T_CCM_RECALLOG SET FRECSTATUS = 'C', FERRORMSG = ? WHERE FTASKID = ? AND FRECSTATUS <> 'C';";

	/**
	 * Upper bound, in characters, for the message stored by updateReCalLogFail.
	 */
	public static final int MSG_LENGTH = 250;

	/**
	 * 生成重算台账明细
	 */
	public void createReCalJournalDetails(ReCalTaskParam reCalTaskParam) {
		String entityNum = reCalTaskParam.getEntityNum();
		QFilter reCalFilter = reCalTaskParam.getReCalFilter();
		// 取数
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityNum, reCalFilter.toArray(), "", -1);
		// No matching bill means nothing is staged and no save is attempted.
		if (ids.size() == 0){
			return;
		}
		// Duplicate ids are dropped so each bill is loaded and journaled once, even if the
		// primary-key query returns an id more than once.
		ids = ids.stream().distinct().collect(Collectors.toList());
		List<JournalGroup> journalGroups;
		// Balance adjustments are filtered by archive per entry and need no credit scheme lookup;
		// every other entity goes through the scheme's bill strategy.
		if(CCM_BALANCEADJUSTMENT.equals(entityNum)) {
			journalGroups = getAdjustReCalJournalGroups(reCalTaskParam, ids);
		}else {
			journalGroups = getBillReCalJournalGroups(reCalTaskParam, ids);
		}
		if (journalGroups == null || journalGroups.isEmpty()){
			return;
		}
		
		// Each journal of each group becomes one staged detail; groups with a null or empty
		// journal list contribute nothing.
		List<DynamicObject> reCalDetails = new ArrayList<>(16);
		for (JournalGroup journalGroup : journalGroups) {
			List<JournalDetail> journals = journalGroup.getJournals();
			if (journals == null || journals.isEmpty()) {
				continue;
			}
			for (JournalDetail journal : journals) {
				DynamicObject reCalDetailObj = convertToReCalDetail(journal, reCalTaskParam);
				reCalDetails.add(reCalDetailObj);
			}
		}
		// 保存重算台账明细
		if(!reCalDetails.isEmpty()) {
			// All staged details from this call are saved in one call, and only when at least one
			// was built.
			SaveServiceHelper.save(reCalDetails.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Loads all matched adjustment bills in one call, without batching, using the builder's own
	 * selectors.
	 */
	private List<JournalGroup> getAdjustReCalJournalGroups(ReCalTaskParam reCalTaskParam, List<Object> ids) { 
		List<JournalGroup> journalGroups = new ArrayList<>();
		QFilter qFilter = new QFilter("id", "in", ids);
		
		AdjustBillJournalBuilder journalBuilder =  new AdjustBillJournalBuilder();
		Set<String> selectors = journalBuilder.getAdjustBillSelectors();
		long archiveId = reCalTaskParam.getArchiveId();
		DynamicObject[] bills = BusinessDataServiceHelper.load(CCM_BALANCEADJUSTMENT, String.join(",", selectors), qFilter.toArray());
		if(bills != null && bills.length > 0) {
			//删除不属于该账户档案的调整项
			for(DynamicObject bill : bills) {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
				// Keeps only entries whose archiveid equals the task's archive, so journals are
				// built solely for this archive's adjustments; a bill left with no entries is
				// still passed to the builder.
				entries.removeIf(entry -> entry.getLong("archiveid") != archiveId);
			}
			
			List<JournalGroup> adjustJournalGroups = journalBuilder.buildJournals(Arrays.asList(bills));
			journalGroups.addAll(adjustJournalGroups);
		}
		
		return journalGroups;
	}

	private List<JournalGroup> getBillReCalJournalGroups(ReCalTaskParam reCalTaskParam, List<Object> ids) {
		String entityNum = reCalTaskParam.getEntityNum();
		QFilter reCalFilter = reCalTaskParam.getReCalFilter();
		CreditScheme scheme = getCreditScheme(reCalTaskParam.getSchemeId());
		boolean closeReCal = reCalTaskParam.isCloseReCal();
		// 获取单据部分行, id -> 分录id
		Map<Long, Set<Long>> id2EntryIdMap = new HashMap<>(16);
		// A blank entry key means the strategy works on whole bills, so no row-level filtering is
		// done.
		String entryKey = scheme.getBillStrategy(entityNum).getEntryKey();
		if(StringUtils.isNotBlank(entryKey)) {
			// Collects, per bill id, the entry ids that satisfy the recalculation filter;
			// filterBillEntries later uses this map to drop the other rows of each loaded bill.
			DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityNum, entryKey + ".id,id",
					reCalFilter.toArray(), "id");
			try {
				for (Row row : dataSet) {
					id2EntryIdMap.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(16))
								.add(row.getLong(entryKey + ".id"));
				}
			}finally {
				if(dataSet != null) {
					dataSet.close();
				}
			}
		}
		
		List<Set<Object>> idBatches = splitIntoBatches(ids, BATCH_SIZE);
		
		// The strategy's selectors are copied into a new set, so adding link selectors leaves the
		// strategy's own set unchanged.
		Set<String> selectors = new HashSet<>(scheme.getBillStrategy(entityNum).getConfig().getSelectors());
		if(StringUtils.isNotBlank(entryKey)) {
			// The link fields let the journals be traced to their source rows.
			selectors.addAll(getLinkSelectors(entityNum, entryKey));
		}
		List<JournalGroup> journalGroups = new ArrayList<>();
		for (Set<Object> idSet : idBatches) {
			if (idSet == null || idSet.isEmpty()) {
				continue;
			}
			// 加载数据
			QFilter qFilter = new QFilter("id", "in", idSet);
			DynamicObject [] bills = BusinessDataServiceHelper.load(
					entityNum,
					String.join(",", selectors),
					qFilter.toArray());
			if(bills.length == 0) {
				continue;
			}
			// 构建台账日志
			CreditContext context = CreditContext.create(reCalTaskParam.getEntityNum(), "", "UPDATE", null);
			List<DynamicObject> billList = Arrays.stream(bills).collect(Collectors.toList());
			CreditJournalCreateServiceImpl journalCreateService = CreditJournalCreateServiceImpl.doCreate(scheme, context);
			Set<Long> entryIds = new HashSet<>(16);
			// entryIds stays empty unless some rows were collected, and filterBillEntries also
			// returns empty when it removed nothing; either way no row restriction is passed on.
			if(!id2EntryIdMap.isEmpty() && StringUtils.isNotBlank(entryKey)) {
				entryIds = filterBillEntries(bills, entryKey, id2EntryIdMap);
			}

			// Close recalculation also receives the batch's bill ids and the kept entry ids; its
			// groups are added and the normal build for that batch is skipped.
			if (closeReCal) {
				Set<Long> billIds = idSet.stream().map(p -> (Long)p).collect(Collectors.toSet());
				List<JournalGroup> reCalJournals = journalCreateService.buildReCalCloseJournals(
						reCalTaskParam, billList, billIds, entryIds);
				journalGroups.addAll(reCalJournals);
				continue;
			}
			// The bills passed here already had their non-matching entry rows removed in place by
			// filterBillEntries.
			List<JournalGroup> reCalJournals = journalCreateService.buildReCalJournals(
					reCalTaskParam, billList);
			journalGroups.addAll(reCalJournals);
		}
		
		return journalGroups;
	}

	/**
	 * Finds the first link entry whose parent entity is named entryKey. It returns the key of that
	 * link entry and the names of its source-id, source-bill-id and source-table-id properties.
	 * The set is empty when no such link entry exists.
	 */
	private Set<String> getLinkSelectors(String entityNum, String entryKey) {
		Set<String> result = new HashSet<>(16);
		MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(entityNum);
		for (Map.Entry<String, EntityType> entityEntry : billEntity.getAllEntities().entrySet()) {
			String key = entityEntry.getKey();
			EntityType entryEntity = entityEntry.getValue();
			if (!(entryEntity instanceof LinkEntryType) || entryEntity.getParent() == null
					|| !entryEntity.getParent().getName().equals(entryKey)) {
				continue;
			}
			String entrySid = ((LinkEntryType) entryEntity).getSIdProp().getName();
			String entrySbillid = ((LinkEntryType) entryEntity).getSBillIdProp().getName();
			String entryStableid = ((LinkEntryType) entryEntity).getSTableIdProp().getName();
			result.add(key);
			result.add(entrySid);
			result.add(entrySbillid);
			result.add(entryStableid);
			break;
		}
		return result;
	}

	/**
	 * 获取信用方案对象
	 * @param schemeId schemeId
	 * @return CreditScheme
	 */
	private CreditScheme getCreditScheme(long schemeId) {
		ICreditSchemeService schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(null);
		return schemeService.getCreditSchemeById(schemeId);
	}

	/**
	 * 获取需要重算的行
	 * @param bills bills
	 * @param entryKey entryKey
	 * @param id2EntryIdMap id2EntryIdMap
	 * @return Set of Long
	 */
	private Set<Long> filterBillEntries(DynamicObject[] bills, String entryKey, Map<Long, Set<Long>> id2EntryIdMap) {
		// Removes, in place, every entry of each bill whose id is not among the collected ids. The
		// set accumulates across bills, so each check is against the union gathered so far. For
		// example, a bill with entries {10, 11} and map {bill: {10}} loses entry 11 and the method
		// returns {10}. With map {bill: {10, 11}} nothing is removed, and the cleared empty set
		// tells the caller that no row restriction applies.
		boolean filterEntry = false;
		Set<Long> entryIdCollectSet = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			Set<Long> entryIds = id2EntryIdMap.get(bill.getLong("id"));
			entryIdCollectSet.addAll(entryIds);
			DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
			Iterator<DynamicObject> iterator = entries.iterator();
			while(iterator.hasNext()){
				DynamicObject entry = iterator.next();
				if(!entryIdCollectSet.contains(entry.getLong("id"))){
					iterator.remove();
					filterEntry = true;
				}
			}
		}
		if(!filterEntry) {
			entryIdCollectSet.clear();
		}
		return entryIdCollectSet;
	}

	/**
	 * 确认账户档案&台账
	 * @param taskId taskId
	 * @param isInit isInit
	 */
	public void confirmArchiveAndJournal(long taskId, boolean isInit){
		   // The task's begin date bounds which live journals are replaced when this is a
		   // recalculation rather than an initialisation.
		   QFilter taskFilter = new QFilter("id", "=", taskId);
		   DynamicObject reCalTask = QueryServiceHelper.queryOne("ccm_recaltask",
				   "begindate",taskFilter.toArray());
		   Date beginDate = reCalTask.getDate("begindate");

		   // 更新账户档案
		   QFilter reCalArchiveFilter = new QFilter("taskid", "=", taskId);
		   DynamicObjectCollection reCalArchives = QueryServiceHelper.query("ccm_recallog",
					"billentry.archiveid,billentry.newreducesum,billentry.newincreasesum," +
							"billentry.newbalance,billentry.initdate,billentry.recaldate",
				   reCalArchiveFilter.toArray());
		   // Expects each archive id to appear once in the log entries; Collectors.toMap throws
		   // IllegalStateException on a duplicate key.
		   Map<Long, DynamicObject> reCalArchiveMap = reCalArchives.stream()
		   		.collect(Collectors.toMap(reCalArchive -> reCalArchive.getLong("billentry.archiveid"), reCalArchive -> reCalArchive));
		   QFilter idFilter = new QFilter("id", "in", reCalArchiveMap.keySet());
		   DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive",
				   "reducesum,increasesum,initdate,recaldate,balance",
		       		idFilter.toArray());
		   // Overwrites each archive's totals and dates with the values updateReCalLog computed
		   // into the log entries.
		   for(DynamicObject archive : archives){
		   		DynamicObject reCalArchive = reCalArchiveMap.get(archive.getLong("id"));
				archive.set("reducesum", reCalArchive.getBigDecimal("billentry.newreducesum"));
		   		archive.set("increasesum", reCalArchive.getBigDecimal("billentry.newincreasesum"));
		   		archive.set("balance", reCalArchive.getBigDecimal("billentry.newbalance"));
		   		archive.set("initdate", reCalArchive.getDate("billentry.initdate"));
		   		archive.set("recaldate", reCalArchive.getDate("billentry.recaldate"));
		   }
		   SaveServiceHelper.update(archives);

		   // 更新台账
		   Map<Long,Long> relatedArchiveMap = getRelatedArchiveIds(reCalArchiveMap.keySet());
		   QFilter journalFilter = new QFilter("archiveid", "in", relatedArchiveMap.keySet());
		   // Initialisation clears all journals of the related archives; recalculation clears only
		   // those dated on or after the start of the begin day.
		   if (!isInit) {
			   journalFilter = journalFilter.and("billdate", ">=", DateUtil.getStartOfDay(beginDate));
		   }
		   //删除重算日期后的台账 
		   DeleteServiceHelper.delete("ccm_journaldetail", journalFilter.toArray());
		   // Runs after the delete so the copied rows are not removed by it, and before
		   // removeReCalJournal so the staging rows still exist when they are copied.
		   DbUtil.execute(DBRoute.of("scm"), INSERT_JOURNAL_SQL, new Object[]{taskId});
		   // 删除重算台账明细
		   removeReCalJournal(taskId);
	}
	
	/**
	 * Returns a map from related archive id to the recalculated archive id, matched on a
	 * "scheme_dimensionvalue" key. For example, archive 7 with scheme 3 and value "A" gives the
	 * key "3_A", and every archive with scheme 3 and value "A", archive 7 included, maps to 7.
	 */
	private Map<Long, Long> getRelatedArchiveIds(Set<Long> archiveIds){
		Map<Long, Long> relatedArchiveMap = new HashMap<>(16);
		if(archiveIds == null || archiveIds.isEmpty()) {
			return relatedArchiveMap;
		}
		QFilter qFilter = new QFilter("id", "in", archiveIds);
		DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", "id,scheme,dimensionvalue", qFilter.toArray());
		
		//第一步 查出给定档案的方案和维度值
		Map<String,Long> schemeDimensionMap = new HashMap<>(16);
		Set<Long> schemeIds = new HashSet<>(16);
		Set<String> dimensionValues = new HashSet<>(16);
		for(DynamicObject archive : archives) {
			long schemeId = archive.getLong("scheme");
			String dimensionValue = archive.getString("dimensionvalue");
			schemeIds.add(schemeId);
			dimensionValues.add(dimensionValue);
			schemeDimensionMap.put(schemeId+"_"+dimensionValue, archive.getLong("id"));
		}
		if(schemeIds.isEmpty() || dimensionValues.isEmpty()) {
			return relatedArchiveMap;
		}
		
		//第二步 查出所有关联档案
		qFilter = new QFilter("scheme", "in", schemeIds).and("dimensionvalue", "in", dimensionValues);
		archives = QueryServiceHelper.query("ccm_archive", "id,scheme,dimensionvalue", qFilter.toArray());
		for(DynamicObject archive : archives) {
			long schemeId = archive.getLong("scheme");
			String dimensionValue = archive.getString("dimensionvalue");
			String key = schemeId+"_"+dimensionValue;
			if(schemeDimensionMap.containsKey(key)) {
				relatedArchiveMap.put(archive.getLong("id"), schemeDimensionMap.get(key));
			}
		}
		
		return relatedArchiveMap;
	}

	/**
	 * 将id列表以批处理大小分割为集合列表
	 * @param ids ids
	 * @param batchSize batchSize
	 * @param <T> T
	 * @return List of Set of T
	 */
	private <T> List<Set<T>> splitIntoBatches(List<T> ids, int batchSize) {
		// Each slice is a subList view copied into a HashSet, so duplicates within one batch
		// collapse and ordering is lost; an empty id list yields no batches.
		List<Set<T>> batches = new ArrayList<>(16);
		for (int i = 0; i < ids.size(); i += batchSize) {
			int end = Math.min(i + batchSize, ids.size());
			List<T> batch = ids.subList(i, end);
			batches.add(new HashSet<>(batch));
		}
		return batches;
	}

	/**
	 * 作废重算过程中的异常日志
	 * @param reCalTaskId reCalTaskId
	 * @param message message
	 */
	public void updateReCalLogFail(long reCalTaskId,String message) {
		// A null message is stored as empty text, and longer text is cut to the first MSG_LENGTH
		// characters.
		if(message==null) {
			message="";
		}
		if(message.length()>MSG_LENGTH) {
			message=message.substring(0, MSG_LENGTH);
		}
		DbUtil.execute(DBRoute.of("scm"), UPDATE_LOG_FAIL, new Object[] { message, reCalTaskId });
	}
	
	/**
	 * 更新重算日志
	 */
	public void updateReCalLog(long reCalTaskId, Set<Long> archiveIds, Date beginDate, boolean isInit) {
		QFilter qFilter = new QFilter("taskid", "=", reCalTaskId);

		// Expects the log created by createReCalLog for this task; its entries are changed in
		// place and saved together at the end.
		DynamicObject logInfo = BusinessDataServiceHelper.loadSingle("ccm_recallog",
				"recaltype,recstatus,newreducesum,newincreasesum,newbalance,archiveid", qFilter.toArray());
		String recStatus = logInfo.getString("recstatus");
		// A log already marked failed ('C') keeps that status; otherwise it moves to 'B'.
		if (!"C".equals(recStatus)) {
			logInfo.set("recstatus", "B");
		}

		Map<Long, DynamicObject> recalArchiveMap = new HashMap<>(16);
		DynamicObjectCollection entries = logInfo.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : entries) {
			recalArchiveMap.put(entry.getLong("archiveid"), entry);
		}

		try (AlgoContext algoContext = Algo.newContext()) {
			// 汇总重算开始日期前的历史台账
			if (!isInit) {
				Map<Long, Long> relatedArchiveMap = getRelatedArchiveIds(archiveIds);
				QFilter oldJournalFilter = new QFilter("archiveid", "in", relatedArchiveMap.keySet())
						.and("billdate", "<", DateUtil.getStartOfDay(beginDate));
				DataSet oldJournal = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ccm_journaldetail",
						"archiveid,direction,amount", oldJournalFilter.toArray(), "archiveid");
				// Grouping by archive and direction gives one summed amount per pair, so
				// calculateReCalArchive applies each direction of an archive once.
				oldJournal = oldJournal.groupBy(new String[]{"archiveid", "direction"}).sum("amount").finish();
				oldJournal = oldJournal.orderBy(new String[]{"archiveid"});
				calculateReCalArchive(oldJournal, recalArchiveMap, relatedArchiveMap);
			}

			// 汇总重算台账明细
			QFilter newJournalFilter = new QFilter("archiveid", "in", archiveIds)
					.and("taskid", "=", reCalTaskId);
			DataSet newJournal = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ccm_recaljournaldetail",
					"archiveid,direction,amount", newJournalFilter.toArray(), "archiveid");
			newJournal = newJournal.groupBy(new String[]{"archiveid", "direction"}).sum("amount").finish();
			newJournal = newJournal.orderBy(new String[]{"archiveid"});
			calculateReCalArchive(newJournal, recalArchiveMap, null);

			// 保存重算日志
			SaveServiceHelper.save(new DynamicObject[]{logInfo});
		}
	}

	/**
	 * 创建重算日志
	 * @param taskId taskId
	 * @param reCalType reCalType
	 * @param beginDate beginDate
	 * @param dimensionId dimensionId
	 * @param archiveIds archiveIds
	 */
	public void createReCalLog(Long taskId, String reCalType,
			Date beginDate, long dimensionId, Set<Long> archiveIds) {
		// newbalance is seeded with the quota below, and updateReCalLog then adjusts it from the
		// grouped journal amounts.
		DynamicObject reCalLog = BusinessDataServiceHelper.newDynamicObject("ccm_recallog");

		// 重算类型
		reCalLog.set("recaltype", reCalType);
		// 重算开始日期
		reCalLog.set("begindate", beginDate);
		// 重算时间
		Date reCalDate = new Date();
		reCalLog.set("recalculatetime", reCalDate);
		// 重算人
		reCalLog.set("recalculator", RequestContext.get().getCurrUserId());

		// 关联维度信息
		reCalLog.set("dimension", dimensionId);

		//角色类型
		DynamicObject dimensionObj = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "ccm_dimension", "role");
		DynamicObjectCollection entries = dimensionObj.getDynamicObjectCollection("entry");
		// The role type of the i-th dimension role is written into field "roletype" + i, so the
		// log needs one such field per role in the dimension.
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			DynamicObject role = entry.getDynamicObject("role");
			DynamicObject baseData = role.getDynamicObject("basedata");
			String entityNum = baseData.getString("id");
			reCalLog.set("roletype"+i, entityNum);
		}

		// 重算状态
		reCalLog.set("recstatus", "A");
		reCalLog.set("taskid", taskId);

		QFilter idFilter = new QFilter("id", "in", archiveIds);
		DataSet archiveDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "ccm_archive",
				"id,scheme,role0,role1,role2,role3,quota,balance,reducesum,increasesum,initdate,recaldate",
				 idFilter.toArray(), "");
		try{
			for(Row row : archiveDataSet){
				DynamicObject entry = reCalLog.getDynamicObjectCollection("billentry").addNew();
				entry.set("archiveid", row.getLong("id"));
				entry.set("scheme", row.getLong("scheme"));
				entry.set("role0", row.getLong("role0"));
				entry.set("role1", row.getLong("role1"));
				entry.set("role2", row.getLong("role2"));
				entry.set("role3", row.getLong("role3"));
				entry.set("quota", row.getBigDecimal("quota"));
				entry.set("oldreducesum", row.getBigDecimal("reducesum"));
				entry.set("oldincreasesum", row.getBigDecimal("increasesum"));
				entry.set("oldbalance", row.getBigDecimal("balance"));
				// Starting the new balance at the quota lets calculateReCalArchive derive the
				// balance as quota minus reduce amounts plus increase amounts.
				entry.set("newbalance", row.getBigDecimal("quota"));
				// "RECAL" keeps the archive's init date and moves recaldate to the begin date; any
				// other type sets initdate to the begin date and keeps recaldate.
				if (reCalType.equals("RECAL")) {
					entry.set("initdate", row.getDate("initdate"));
					entry.set("recaldate", beginDate);
				} else {
					entry.set("initdate", beginDate);
					entry.set("recaldate", row.getDate("recaldate"));
				}
			}
		}finally {
			if(archiveDataSet != null){
				archiveDataSet.close();
			}
		}
		// The log is saved through the entity's "save" operation, not by a direct
		// SaveServiceHelper call.
		OperationServiceHelper.executeOperate("save", "ccm_recallog", new DynamicObject[]{reCalLog}, OperateOption.create());
	}
	
	/**
	 * Any direction other than REDUCE counts as an increase. For example, with a starting
	 * newbalance of 1000, REDUCE 300 and INCREASE 50 give newreducesum +300, newincreasesum +50
	 * and newbalance 1000 − 300 + 50 = 750. Rows whose archive id, after mapping, has no log entry
	 * are skipped.
	 */
	private void calculateReCalArchive(DataSet journalDataSet, Map<Long, DynamicObject> reCalArchiveMap, Map<Long,Long> relatedArchiveMap) {
		for(Row journalRow : journalDataSet) {
			Long archiveId = journalRow.getLong("archiveid");
			if(relatedArchiveMap != null && relatedArchiveMap.containsKey(archiveId)) {
				archiveId = relatedArchiveMap.get(archiveId);
			}
			DynamicObject reCalArchive = reCalArchiveMap.get(archiveId);                                     
			if(reCalArchive == null) {
				continue;
			}

			String direction = journalRow.getString("direction");
			BigDecimal amount = journalRow.getBigDecimal("amount");
			if(Direction.REDUCE.name().equals(direction)) {
				reCalArchive.set("newreducesum", reCalArchive.getBigDecimal("newreducesum").add(amount));
				reCalArchive.set("newbalance", reCalArchive.getBigDecimal("newbalance").subtract(amount));
			}else {
				reCalArchive.set("newincreasesum", reCalArchive.getBigDecimal("newincreasesum").add(amount));
				reCalArchive.set("newbalance", reCalArchive.getBigDecimal("newbalance").add(amount));
			}
		}
	}

	/**
	 * 转为重算台账明细实体
	 * @param journal journal
	 * @param reCalTaskParam reCalTaskParam
	 * @return DynamicObject
	 */
	private DynamicObject convertToReCalDetail(JournalDetail journal, ReCalTaskParam reCalTaskParam) {
		DynamicObject reCalDetailObj = BusinessDataServiceHelper.newDynamicObject("ccm_recaljournaldetail");
		// 维度
		DimensionValue dimensionValue = journal.getDimensionValue();
		long dimensionId = dimensionValue.getDimension().getId();
		DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimensionId);

		List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
		List<String> fieldKeys = mapper.getRoleFieldKeys();
		List<Role> roles = dimensionValue.getDimension().getRoles();
		Map<Role, Object> valueMap = dimensionValue.getValueMap();
		// The mapper's type-key and role-key lists are read by role position, so each must hold at
		// least as many entries as the dimension has roles.
		for (int i = 0; i < roles.size(); i++) {
			// 角色类型
			reCalDetailObj.set(fieldTypeKeys.get(i), mapper.getBaseDataKey(fieldTypeKeys.get(i)));
			// 角色值
			reCalDetailObj.set(fieldKeys.get(i), valueMap.get(roles.get(i)));
		}

		reCalDetailObj.set("scheme", journal.getScheme().getId());
		reCalDetailObj.set("org", journal.getOrg());
		reCalDetailObj.set("dimension", dimensionId);
		reCalDetailObj.set("dimensionvalue", dimensionValue.getValue());
		reCalDetailObj.set("checktype", journal.getCheckType());
		reCalDetailObj.set("direction", journal.getDirection());
		reCalDetailObj.set("quotatype", journal.getQuotaType());
		reCalDetailObj.set("originalunit", journal.getOriginalunit());
		reCalDetailObj.set("originalamount", journal.getOriginalamount());
		reCalDetailObj.set("conversionrate", journal.getConversionrate());
		reCalDetailObj.set("unit", journal.getUnit());
		reCalDetailObj.set("amount", journal.getAmount());
		reCalDetailObj.set("entityid", journal.getEntityId());
		reCalDetailObj.set("billno", journal.getBillNO());
		reCalDetailObj.set("billid", journal.getBillId());
		reCalDetailObj.set("entrykey", journal.getEntryKey());
		reCalDetailObj.set("entryid", journal.getEntryId());
		reCalDetailObj.set("createentitykey", journal.getCreateEntityKey());
		reCalDetailObj.set("createbillno", journal.getCreateBillNo());
		reCalDetailObj.set("createbillid", journal.getCreateBillId());
		reCalDetailObj.set("createentrykey", journal.getCreateEntryKey());
		reCalDetailObj.set("createentryid", journal.getCreateEntryId());
		reCalDetailObj.set("billdate", journal.getBillDate());
		reCalDetailObj.set("baseunit", journal.getBaseunit());
		reCalDetailObj.set("baseqty", journal.getBaseqty());
		reCalDetailObj.set("releasebaseqty", journal.getReleasebaseqty());
		reCalDetailObj.set("journaltype", journal.getJournalType());
		reCalDetailObj.set("srcjournalid", journal.getSrcJournalId());
		reCalDetailObj.set("createtime", journal.getCreateTime());
		reCalDetailObj.set("creator", journal.getCreator());
		reCalDetailObj.set("action", journal.getAction());

		if (reCalTaskParam.isInit()) {
			// 台账初始化
			reCalDetailObj.set("billop", INITOP);
		} else {
			// 台账重算
			reCalDetailObj.set("billop", RECALOP);
		}
		reCalDetailObj.set("taskid", reCalTaskParam.getTaskId());
		reCalDetailObj.set("subtaskid", reCalTaskParam.getSubTaskId());
		// The archive id comes from the task parameter, not from the journal, so every detail
		// staged by one task call belongs to that archive.
		reCalDetailObj.set("archiveid", reCalTaskParam.getArchiveId());

		return reCalDetailObj;
	}

	/**
	 * 删除重算任务对应的重算台账明细
	 * @param taskId taskId
	 */
	public void removeReCalJournal(long taskId){
		// Deletes every staged detail of the task across all its subtasks.
		QFilter qFilter = new QFilter("taskid", "=", taskId);
		// 删除重算台账明细
		DeleteServiceHelper.delete("ccm_recaljournaldetail", qFilter.toArray());
	}
}
