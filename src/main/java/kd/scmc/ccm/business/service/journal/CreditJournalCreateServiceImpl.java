/*
 * Builds credit journals for bills under one credit scheme. It also derives release rows, which
 * give back the amount still reserved on upstream source rows, and close rows, which reverse the
 * unbalanced part of journals already stored for a bill row. Return journals follow a fixed chain:
 * link entries and the botp tracker give the source rows, and rows outside the scheme or without
 * stored journals are dropped. Reserves then come from those journals, bill numbers and base
 * quantities from the source bills, and releases are split across the current rows. Source-row
 * records are shared across downstream rows, so each release lowers what later rows can take.
 */
package kd.scmc.ccm.business.service.journal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.ccm.business.ext.RowOpServiceManager;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Field;
import kd.scmc.ccm.business.pojo.QuotaType;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.business.pojo.recal.ReCalTaskParam;
import kd.scmc.ccm.business.service.journal.builder.JournalBuilder;
import kd.scmc.ccm.business.service.journal.builder.OverdueDayJournalBuilder;
import kd.scmc.ccm.business.service.journal.builder.PrivilegeBillJournalBuilder;
import kd.scmc.ccm.business.service.journal.builder.RuleBasedJournalBuilder;
import kd.scmc.ccm.business.service.journal.reader.JournalReader;
import kd.scmc.ccm.common.enums.Direction;
import kd.scmc.ccm.common.util.CreditContext;
import kd.scmc.ccm.common.util.DateUtil;

public class CreditJournalCreateServiceImpl implements ICreditJournalCreateService {
	/**
	 * Built once when the class loads, from the platform's date-time pattern, and used only to
	 * stamp begin and end times in the info log.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TimeServiceHelper.getDateTimeFormatString());
	private static final Log logger = LogFactory.getLog(CreditJournalCreateServiceImpl.class);
	
	/**
	 * 信用策略方案
	 */
	private CreditScheme scheme;
	
	/**
	 * 上下文
	 */
	private CreditContext context;
	
	/**
	 * 不需要返还的源单
	 */
	private static final Set<String> NO_RETURN_BILLS = new HashSet<>(Arrays.asList("cas_recbill", "cas_paybill"));
	
	/**
	 * Privilege quota types (privilegeamt, privilegeday) use their own builder and return early,
	 * without source-return rows. The types days and overdueamt use the overdue builder. Every
	 * other type uses the rule-based builder and then gets release rows added for upstream
	 * reserves. Both paths log the end time and write the journal log before returning.
	 */
	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		logger.info("credit buildjournals begin: {}",formatter.format(LocalDateTime.now()));
		List<JournalGroup> journalGroupList = null;

		// The audit scope closes on every exit, including the early return for privilege types and
		// any exception thrown by a builder.
		try (Auditable audit = Audit.audit("ccm.buildjournals")) {
			
			QuotaType quotaTypeObj = scheme.getQuotaType();
			String quotaType = quotaTypeObj.getQuotaType();
			// 特权期生成流水与其他流水不同
			if ("privilegeamt".equals(quotaType) || "privilegeday".equals(quotaType)) {
				JournalBuilder journalBuilder = new PrivilegeBillJournalBuilder(scheme, context);
				journalGroupList = journalBuilder.buildJournals(bills);
				logger.info("credit buildjournals end: {}", formatter.format(LocalDateTime.now()));
				writeCreateJournalLog(journalGroupList);
				return journalGroupList;
			}
			
			JournalBuilder journalBuilder = null;
			// 逾期天数、逾期金额生成流水与其他流水不同
			if(quotaType.equals("days") || quotaType.equals("overdueamt")) {
				journalBuilder = new OverdueDayJournalBuilder(scheme, context);
			} else {
				journalBuilder = new RuleBasedJournalBuilder(scheme, context);
			}
			journalGroupList = journalBuilder.buildJournals(bills);
			
			// Changes journalGroupList in place by adding release rows to the groups of bills that
			// consume an upstream reserve; the same list object is then returned.
			buildReturnSrcJournals(bills, journalGroupList);
			
			logger.info("credit buildjournals end: {}", formatter.format(LocalDateTime.now()));
			writeCreateJournalLog(journalGroupList);
			return journalGroupList;
		}
	}
		
	
	/**
	 * Recalculation always uses the rule-based builder, whatever the quota type. It reads source
	 * reserves through the recalculation query, which takes stored journals dated before the
	 * task's begin day plus the task's own recalculation journals.
	 */
	@Override
	public List<JournalGroup> buildReCalJournals(ReCalTaskParam param,List<DynamicObject> bills) {
		RuleBasedJournalBuilder ruleBasedJournalBuilder = new RuleBasedJournalBuilder(scheme, context);
		List<JournalGroup> journalGroupList = ruleBasedJournalBuilder.buildJournals(bills);
		
		buildReCalReturnSrcJournals(param,bills, journalGroupList);
		
		return journalGroupList;
	}
	
	/**
	 * Builds fresh journals for the bills and loads the journals already held for the given bill
	 * and entry ids under this recalculation task. It returns only close rows, for entries whose
	 * loaded increase and reduce totals differ.
	 */
	@Override
	public List<JournalGroup> buildReCalCloseJournals(ReCalTaskParam reCalTaskParam,List<DynamicObject> bills,
			Set<Long> billIds, Set<Long> entryIds) {
		JournalBuilder journalBuilder = new RuleBasedJournalBuilder(scheme, context);
		List<JournalGroup> journalGroupListBuild = journalBuilder.buildJournals(bills);
		
		JournalReader journalReader = new JournalReader();
		List<JournalGroup> journalGroupListLoad = journalReader.loadReCalJournals(reCalTaskParam,scheme, billIds, entryIds);
		return buildCloseReleaseJournal(journalGroupListBuild, journalGroupListLoad);
	}
	/**
	 * 下游生成返还源单流水
	 * 1.取连续生成的关联信息
	 * 2.分别找到源单保留金额，原币、本币，释放数量
	 * 3.依次按照每个单据行的可释放额度生成返还流水
	 * @param bills 当前单据
	 * @param journalGroupList 下游生成的流水
	 */
	private void buildReturnSrcJournals(List<DynamicObject> bills,List<JournalGroup> journalGroupList) {
		// 1、获取占用源单信息
		Map<Long, List<CreditSrcEntryInfo>> srcEntryInfosMap = getSrcBillInfo(bills);
		// 2、获取源单流水以及反写信息
		DynamicObjectCollection srcJournalInfo = getSrcJournalInfo(srcEntryInfosMap);
		// 3、占用源单信息按是否存在源单流水进行过滤
		Map<Long, CreditSrcEntryInfo> srcEntryInfoMap = filterSrcEntryInfo(srcEntryInfosMap,srcJournalInfo);
		// 4、源单流水告知
		fillSrcEntryInfoWithJournal(srcEntryInfoMap,srcJournalInfo);
		// 5、源单信息告知
		fillSrcEntryInfoWithBillInfo(srcEntryInfoMap);
		// 6、生成流水
		genReturnSrcJournals(bills, journalGroupList, srcEntryInfoMap);
	}
	
	/**
	 * Follows the same six steps as buildReturnSrcJournals; only step two differs. Journals in the
	 * main table dated on or after the begin day are not counted, and the current task's
	 * recalculation rows are added instead.
	 */
	private void buildReCalReturnSrcJournals(ReCalTaskParam param,List<DynamicObject> bills,List<JournalGroup> journalGroupList) {
		// 1、获取占用源单信息
		Map<Long, List<CreditSrcEntryInfo>> srcEntryInfosMap = getSrcBillInfo(bills);
		// 2、获取源单流水以及反写信息
		DynamicObjectCollection srcJournalInfo = getReCalSrcJournalInfo(param,srcEntryInfosMap);
		// 3、占用源单信息按是否存在源单流水进行过滤
		Map<Long, CreditSrcEntryInfo> srcEntryInfoMap = filterSrcEntryInfo(srcEntryInfosMap,srcJournalInfo);
		// 4、源单流水告知
		fillSrcEntryInfoWithJournal(srcEntryInfoMap,srcJournalInfo);
		// 5、源单信息告知
		fillSrcEntryInfoWithBillInfo(srcEntryInfoMap);
		// 6、生成流水
		genReturnSrcJournals(bills, journalGroupList, srcEntryInfoMap);
	}
	
	/**
	 * Matches each bill to its built group by main bill id; a later group with the same id
	 * replaces an earlier one in the map. Release rows that isIncrease marks as adding credit go
	 * to the front of the group, and the rest go to the end. Within one bill, the rows put at the
	 * front therefore end up in the reverse of their build order.
	 */
	private void genReturnSrcJournals(List<DynamicObject> bills,List<JournalGroup> journalGroupList,Map<Long, CreditSrcEntryInfo> srcEntryInfoMap) {
		// 不存在源单返还的场景
		if(srcEntryInfoMap.isEmpty() || bills.isEmpty() || journalGroupList.isEmpty()) {
			return;
		}
		// 1、将生成流水转换为map，{单据id，流水组}
		Map<Long, JournalGroup> journalGroupMap = new HashMap<>(journalGroupList.size());
		for(JournalGroup journalGroup:journalGroupList) {
			journalGroupMap.put(journalGroup.getMainBillId(), journalGroup);
		}
		
		for(DynamicObject bill: bills) {
			// 获取当前单据生成的流水
			JournalGroup journalGroup = journalGroupMap.get(bill.getLong("id"));
			// 不存在流水，跳过当前单据
			if(journalGroup == null) {
				continue;
			}
			// 2、获取一个单据需要返还的流水
			List<JournalDetail> returnSrcJournalDetails = buildReturnSrcJournalOfOneBill(bill,journalGroup,srcEntryInfoMap);
			for(JournalDetail srcJournal: returnSrcJournalDetails) {
				String direction = srcJournal.getDirection();
				boolean isNegative = srcJournal.getAmount().compareTo(BigDecimal.ZERO)<0;
				// Example: a release row with direction REDUCE and amount 40 on a normal,
				// non-reverse operation gives isAdd false and negative false, so it is put after
				// the bill's own rows.
				if (isIncrease(context.isReverse(), direction, isNegative)) {
					journalGroup.getJournals().add(0, srcJournal);
				} else {
					journalGroup.getJournals().add(srcJournal);
				}
			}
		}
	}
	
	/**
	 * 单据生成源单反写流水
	 * @param bill 单据
	 * @param journalGroup 本次单据生成流水
	 * @param srcEntryInfoMap 可释放额度源单保留金额，原币、本币，释放数量
	 * @return 反写流水集合
	 */
	private List<JournalDetail> buildReturnSrcJournalOfOneBill(DynamicObject bill,JournalGroup journalGroup,Map<Long, CreditSrcEntryInfo> srcEntryInfoMap){
		BillStrategy billStrategy = scheme.getBillStrategy(context.getEntityKey());
		String entryKey = billStrategy.getEntryKey();
		List<JournalDetail> returnSrcJournals = new ArrayList<>(16);
		
		// Built journals are keyed by entry id so each bill row finds its own journal; if two
		// journals share an entry id, only the last one is kept.
		Map<Long,JournalDetail> journalDetailMap = new HashMap<>(journalGroup.getJournals().size());
		List<JournalDetail> journals = journalGroup.getJournals();
		for(JournalDetail journal:journals) {
			journalDetailMap.put(journal.getEntryId(), journal);
		}
		// 单据存在分录，按分录处理
		if (StringUtils.isNotBlank(entryKey)) {
			// Rows are handled in entry order. Because source records are shared, an earlier row
			// releases first and can leave nothing for a later row that points to the same source
			// row.
			DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
			for (DynamicObject entry : entries) {
				long entryId = entry.getLong("id");
				CreditSrcEntryInfo srcEntryInfo = srcEntryInfoMap.get(entryId);
				JournalDetail journal = journalDetailMap.get(entryId);
				JournalDetail returnSrcJournal = buildReturnSrcJournalDetail(srcEntryInfo,journal,entry);
				if (returnSrcJournal != null) {
					returnSrcJournals.add(returnSrcJournal);
				}
			}
		} else { // 单头处理
			// Without an entry key, the bill id is the row key for both the source map and the
			// journal map.
			long billId = bill.getLong("id");
			CreditSrcEntryInfo srcEntryInfo = srcEntryInfoMap.get(billId);
			JournalDetail journal = journalDetailMap.get(billId);
			JournalDetail returnSrcJournal = buildReturnSrcJournalDetail(srcEntryInfo,journal,bill);
			if (returnSrcJournal != null) {
				returnSrcJournals.add(returnSrcJournal);
			}
		}
		return returnSrcJournals;
	}
	
	/**
	 * 生成单次反写行流水
	 * @param srcEntryInfo 源单信息
	 * @param journal 生成流水行
	 * @param entry 当前单据分录行
	 * @return 生成反写流水
	 */
	private JournalDetail buildReturnSrcJournalDetail(CreditSrcEntryInfo srcEntryInfo,JournalDetail journal,DynamicObject entry) {
		// 当前单据未生成流水，无法反写源单
		if(srcEntryInfo==null||journal == null) {
			return null;
		}
		// 非金额额度控制，不进行流水反写
		if(!"amount".equals(journal.getQuotaType())) {
			return null;
		}
		
		// The line-type field decides for each row whether the release follows quantity;
		// getIsQtyControl returns null, true or false.
		BillStrategy billStrategy = scheme.getBillStrategy(context.getEntityKey());
		Field lineTypeField = billStrategy.getConfig().getLineTypeField();
		Boolean isQtyControl = getIsQtyControl(lineTypeField, entry);
		
		Field baseQtyField = billStrategy.getConfig().getBaseQtyField();
		String srcEntityNum = srcEntryInfo.getEntityNum();
		// 源单可以释放额度方向
		String srcDirection = scheme.getBillStrategy(srcEntityNum).getDirection().name();
		// 源单当前剩余保留金额
		BigDecimal reserveAmount = srcEntryInfo.getReserveAmount();
		// A zero reserve means nothing is left to release on the source row (a record starts at
		// zero), so no row is built.
		if(reserveAmount.compareTo(BigDecimal.ZERO)==0) {
			return null;
		}
		// 源单当前剩余保留原币金额
		BigDecimal reserveOriginalAmount = srcEntryInfo.getReserveOriginalAmount();
		// 当前单据释放额度
		
		BigDecimal curReleaseQty = BigDecimal.ZERO;
		BigDecimal curReleaseOriginalAmount = BigDecimal.ZERO;
		BigDecimal curReleaseAmount = BigDecimal.ZERO;
		// 原币、本币精度
		int originalUnitPrecision = journal.getOriginalUnitPrecision();
		int unitPrecision = journal.getUnitPrecision();
		// 当前单据生成流水方向
		String direction = journal.getDirection();
		
		// 当前单据配置了基本数量字段，且源单基本数量非零
		boolean hasQtyField = StringUtils.isNotBlank(baseQtyField.getKey()) && srcEntryInfo.getSrcBaseQty().compareTo(BigDecimal.ZERO)!=0;
		// 按数量控制的行，但缺少基本数量，没法计算释放额度
		if(isQtyControl!=null&&isQtyControl&&!hasQtyField) {
			// A quantity-controlled row cannot be released by amount. A missing base-quantity
			// field or a zero source quantity therefore stops the whole operation instead of
			// skipping the row.
			throw new KDBizException(ResManager.loadKDString("请到“信用控制管理-单据注册应用”维护当前单据及上游信用管控单据的基本数量和基本单位，确保信用返还计算正确。", "CCM-W-132020", "scmc-ccm"));
		}
		// 可以用基本数量计算进行金额释放
		// 1、不控制明细，所有单据都用数量计算释放 
		// 2、按行控制，源头和当前都生成了基本数量
		boolean returnByQty = (isQtyControl == null||isQtyControl)&&hasQtyField;
		
		// The quantity path applies when the line type is unknown (null) or quantity-controlled
		// and a source quantity exists. Otherwise the amount path compares the current journal
		// amount with the reserve.
		if (returnByQty) {
			// 当前单据释放额度
			// 处理当前单据数量为空和正反负号处理
			BigDecimal curBaseQty = (baseQtyField.getValue(entry) instanceof BigDecimal)?(BigDecimal)baseQtyField.getValue(entry):BigDecimal.ZERO;
			BigDecimal srcBaseQty = srcEntryInfo.getSrcBaseQty();
			if(curBaseQty.compareTo(BigDecimal.ZERO)==0 || srcBaseQty.compareTo(BigDecimal.ZERO)==0) {
				return null;
			}
			// 数量正负与更新方向同时一致，或同时相反（不需要返还的源单除外）时，才生成释放流水
			
			boolean qtySameDirection = (curBaseQty.signum()==srcBaseQty.signum());
			boolean sameUpdateDirection = Objects.equals(srcDirection, direction);
			
			// In the opposite-sign, opposite-direction case, the current bill's entity, not the
			// source's, is checked against NO_RETURN_BILLS. For example, quantity -4 with
			// direction REDUCE is refused when the current entity is cas_recbill or cas_paybill.
			boolean needCreateJournal = (qtySameDirection&&sameUpdateDirection ||!qtySameDirection&&!sameUpdateDirection && !NO_RETURN_BILLS.contains(context.getEntityKey()));
			
			if(!needCreateJournal) {
				return null;
			}
			
			// 原保留基本数量
			BigDecimal reserveBaseQty = srcEntryInfo.getReserveBaseQty();
			// 原保留金额
			BigDecimal amount = srcEntryInfo.getAmount();
			
			// amount and originalAmount hold the source row's creation-journal figures, so the
			// share is taken from the full original amount and not from what remains.
			BigDecimal originalAmount = srcEntryInfo.getOriginalAmount();
			
			// 当前数量不小于保留数量，直接释放全部保留额度
			if(curBaseQty.abs().compareTo(reserveBaseQty.abs())>=0) {
				// Taking the whole remainder avoids rounding leftovers. Example: source quantity
				// 10 and amount 100, with rows of 4 and then 6, release 40 and then exactly the
				// remaining 60.
				curReleaseQty = reserveBaseQty;
				curReleaseOriginalAmount = reserveOriginalAmount;
				curReleaseAmount = reserveAmount;
			}else {
				// 否则，当前数量释放
				curReleaseQty = curBaseQty;
				// 原保留原币金额 * 当前数量/ 原保留数量
				curReleaseOriginalAmount = originalAmount.multiply(curBaseQty).divide(srcBaseQty, originalUnitPrecision, RoundingMode.HALF_UP);
				//  原保留金额 * 当前数量/ 原保留数量
				curReleaseAmount =  amount.multiply(curBaseQty).divide(srcBaseQty, unitPrecision, RoundingMode.HALF_UP);
				// 算完可能因为精度导致大于可以释放
				if(curReleaseAmount.abs().compareTo(reserveAmount.abs())>=0) {
					// HALF_UP rounding can push the proportional figure to or past what is left
					// after earlier releases. The remainder is then released whole, so the reserve
					// reaches exactly zero.
					curReleaseQty = reserveBaseQty;
					curReleaseOriginalAmount = reserveOriginalAmount;
					curReleaseAmount = reserveAmount;
				}
			}
			// 修改释放基本数量的正反负
			if(srcBaseQty.signum()<0) {
				// Signs follow the source quantity. A negative source row gets a negative release
				// quantity and negative amounts, and subtracting them moves its negative reserve
				// toward zero.
				curReleaseQty = curReleaseQty.abs().negate();
				curReleaseOriginalAmount = curReleaseOriginalAmount.abs().negate();
				curReleaseAmount = curReleaseAmount.abs().negate();
			} else {
				curReleaseQty = curReleaseQty.abs();
				curReleaseOriginalAmount = curReleaseOriginalAmount.abs();
				curReleaseAmount = curReleaseAmount.abs();
			}
			// 更新剩余额度
			srcEntryInfo.subtractReserveAmount(curReleaseAmount);
			// Releases are subtracted from the shared record, so the next downstream row that
			// points to the same source row sees only what is left.
			srcEntryInfo.subtractReserveOriginalAmount(curReleaseOriginalAmount);
			// Raising releaseBaseQty lowers getReserveBaseQty by the same quantity for later rows.
			srcEntryInfo.addReleaseBaseQty(curReleaseQty);
		}else {
			// 取当前单据流水
			BigDecimal amount = journal.getAmount();
			// 金额为0不释放
			if(amount.compareTo(BigDecimal.ZERO)==0 || reserveAmount.compareTo(BigDecimal.ZERO)==0) {
				return null;
			}
			// Example: journal amount 30 and reserve 100, both positive and in the same direction,
			// release 30 and leave a reserve of 70. With an amount of 150, only the remaining 100
			// and its original-currency reserve are released.
			boolean amtSameDirection = amount.signum()==reserveAmount.signum();
			boolean sameUpdateDirection = Objects.equals(srcDirection, direction);
			
			boolean needCreateJournal = (amtSameDirection&&sameUpdateDirection || !amtSameDirection&&!sameUpdateDirection && !NO_RETURN_BILLS.contains(context.getEntityKey()));
			
			if(!needCreateJournal) {
				return null;
			}
			// 1.预留可释放额度不小于需要释放额度，直接释放当前流水金额
			// 2.预留额度小于需要释放额度，直接将可释放额度释放出去
			if(reserveAmount.abs().compareTo(amount.abs())>=0) {
				// When the reserve covers the journal, both currency amounts are copied from the
				// current journal as magnitudes.
				curReleaseOriginalAmount = journal.getOriginalamount().abs();
				curReleaseAmount =  amount.abs();
			}else {
				// 使用源单预留金额
				curReleaseOriginalAmount = reserveOriginalAmount.abs();
				curReleaseAmount = reserveAmount.abs();
			}
			
			// 修改释放金额的正反负
			if(reserveOriginalAmount.signum()<0) {
				// The sign follows the original-currency reserve; a zero original-currency reserve
				// leaves both amounts positive.
				curReleaseOriginalAmount = curReleaseOriginalAmount.negate();
				curReleaseAmount = curReleaseAmount.negate();
			}
			
			// 更新源单保留
			srcEntryInfo.subtractReserveOriginalAmount(curReleaseOriginalAmount);
			srcEntryInfo.subtractReserveAmount(curReleaseAmount);
		}
		
		// 释放金额均为0，无需生成流水
		if(curReleaseOriginalAmount.compareTo(BigDecimal.ZERO)==0 && curReleaseAmount.compareTo(BigDecimal.ZERO)==0) {
			// In the quantity path this happens, for example, when a proportional share rounds to
			// zero at the journal's precisions.
			return null;
		}
		
		// The release row is a copy of the current journal, pointed at the source bill, entry and
		// entity. Its direction is opposite to the source strategy's direction, it carries the
		// release amounts and quantity (zero in the amount path), and it links back to the journal
		// that caused it.
		JournalDetail copyJournal = journal.copy();
		// 流水方向反转
		copyJournal.setDirection(getReverseDirection(srcDirection));
		copyJournal.setBillNO(srcEntryInfo.getSrcBillNo());
		copyJournal.setEntityId(srcEntityNum);
		copyJournal.setBillId(srcEntryInfo.getSrcId());
		copyJournal.setEntryId(srcEntryInfo.getSrcEntryId());
		copyJournal.setOriginalamount(curReleaseOriginalAmount);
		copyJournal.setAmount(curReleaseAmount);
		copyJournal.setReleasebaseqty(curReleaseQty);
		copyJournal.setSrcJournalId(journal.getJournalId());
		copyJournal.setJournalType("RELEASE");
		
		return copyJournal;
	}
	
	/**
	 * 获取行是否为按行控制
	 * @param lineTypeField 行类型
	 * @param entry 行数据
	 * @return Null表示控制不明确
	 */
	private Boolean getIsQtyControl(Field lineTypeField,DynamicObject entry) {
		// There are three outcomes: null when the strategy has no line-type field, true when the
		// row's line type has controlcriterion "0", and false for any other value.
		Boolean isQtyControl = null;
		// 行类型字段不为空
		if(StringUtils.isNotBlank(lineTypeField.getKey())) {
			DynamicObject lineType = (DynamicObject)lineTypeField.getValue(entry);
			// 取行类型控制状态，行类型数据不含该属性时从缓存加载
			boolean hasControlField = lineType.getDataEntityType().getProperties().get("controlcriterion") != null;
			if(!hasControlField) {
				lineType = BusinessDataServiceHelper.loadSingleFromCache(lineType.getPkValue(), "bd_linetype");
			}
			
			isQtyControl = lineType.getString("controlcriterion").equals("0");
		} 
		return isQtyControl;
	}
	
	/**
	 * An unknown or null input yields INCREASE, while getDirectionReverse yields REDUCE for the
	 * same input.
	 */
	private String getReverseDirection(String direction) {
		return Direction.INCREASE.name().equals(direction) ? Direction.REDUCE.name() : Direction.INCREASE.name();
	}
	/**
	 * 查询源单，补充源单编号和基本数量
	 * @param srcEntryInfoMap
	 */
	private void fillSrcEntryInfoWithBillInfo(Map<Long, CreditSrcEntryInfo> srcEntryInfoMap) {
		if(srcEntryInfoMap.isEmpty()) {
			return;
		}
		// 存放确定源单信息
		Map<Long,CreditSrcEntryInfo> infoMap = new HashMap<>(srcEntryInfoMap.size());
		// 不同源单类型分组处理
		Map<String,Set<Long>> entityEntryIdMap = new HashMap<>(16);
		// Records are re-keyed by source row id, because the incoming map is keyed by downstream
		// row. Several downstream rows that share one record collapse to a single entry here, and
		// the query results update that shared record.
		for(CreditSrcEntryInfo srcEntryInfo: srcEntryInfoMap.values()) {
			long srcEntryId = srcEntryInfo.getSrcEntryId();
			infoMap.put(srcEntryId, srcEntryInfo);
			
			String entityNum = srcEntryInfo.getEntityNum();
			// Grouping by entity lets each source bill type be queried once, with its own
			// base-quantity field and entry key.
			entityEntryIdMap.computeIfAbsent(entityNum, k->new HashSet<>()).add(srcEntryId);
		}
		// 拼接查询构造器
		StringBuilder selector = new StringBuilder(100);
		// 按照实体分组查询
		for(Map.Entry<String, Set<Long>> entityEntry :entityEntryIdMap.entrySet()) {
			String entityNum = entityEntry.getKey();
			Set<Long> entryIds = entityEntry.getValue();
			// 获取字段
			Field qtyField = scheme.getBillStrategy(entityNum).getConfig().getBaseQtyField();
			String entryKey = scheme.getBillStrategy(entityNum).getEntryKey();
			// 查询单据编号，单据
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
			// For bills without a billno property, the id is used as the bill number further down.
			boolean hasBillNo = dataEntityType.findProperty("billno") != null;
			// 构造selector
			selector.setLength(0);
			selector.append("id");
			// 单据数量
			if(StringUtils.isNotBlank(qtyField.getKey())) {
				selector.append(",").append(qtyField.getReferenceKey());
			}
			// 分录ID
			if(StringUtils.isNotBlank(entryKey)) {
				selector.append(",").append(entryKey).append(".id");
			}
			// 单据编号
			if(hasBillNo) {
				selector.append(",").append("billno");
			}
			
			QFilter filter;
			// The filter matches the requested ids against the entry id when the strategy has an
			// entry key, and against the bill id otherwise.
			if(StringUtils.isNotBlank(entryKey)) {
				filter = new QFilter(entryKey+".id","in",entryIds);
			}else {
				filter = new QFilter("id", "in", entryIds);
			}
			// 查询源单携带信息
			DynamicObjectCollection srcBills = QueryServiceHelper.query(entityNum, selector.toString(), filter.toArray());
			for(DynamicObject srcBill:srcBills) {
				// 分录取分录ID，单据取单据ID
				long srcEntryId = 0;
				if(StringUtils.isNotBlank(entryKey)) {
					srcEntryId = srcBill.getLong(entryKey+".id");
				}else {
					srcEntryId = srcBill.getLong("id");
				}
				
				CreditSrcEntryInfo srcEntryInfo = infoMap.get(srcEntryId);
				if(srcEntryInfo == null) {
					continue;
				}
				
				srcEntryInfo.setSrcBillNo(hasBillNo? srcBill.getString("billno"):srcBill.getString("id"));
				
				if(StringUtils.isNotBlank(qtyField.getKey())) {
					// Without a base-quantity field, srcBaseQty stays zero, which later turns off
					// the quantity path in buildReturnSrcJournalDetail.
					srcEntryInfo.setSrcBaseQty(srcBill.getBigDecimal(qtyField.getReferenceKey()));
				}
			}
		}
	}
	
	/**
	 * 设置覆盖源单的额度金额信息
	 * @param srcEntryInfoMap
	 */
	private void fillSrcEntryInfoWithJournal(Map<Long, CreditSrcEntryInfo> srcEntryInfoMap,
			DynamicObjectCollection srcJournalInfo) {
		// A null collection comes from the journal getters when there were no source rows.
		if(srcEntryInfoMap.isEmpty() || srcJournalInfo == null || srcJournalInfo.isEmpty()) {
			return;
		}
		// 源单流水方向,根据实体取得当前信用方向
		Map<String,String> entityDirectionMap = new HashMap<>(16);
		BillStrategy billStrategy;
		// Each strategy's entity maps to its credit direction. A source journal in that direction
		// is a creation row; a journal in any other direction counts against the reserve.
		Iterator<BillStrategy> billStrategies = scheme.getBillStrategies().iterator();
		while(billStrategies.hasNext()) {
			billStrategy = billStrategies.next();
			String entityNum = billStrategy.getEntityKey();
			String direction = billStrategy.getDirection().name();
			
			entityDirectionMap.put(entityNum, direction);
		}
		
		// 源单行ID和源单恢复创建行额度
		Map<Long,BigDecimal> billAmountMap = new HashMap<>(16);
		Map<Long,BigDecimal> billOrginalAmountMap = new HashMap<>(16);
		Map<Long,BigDecimal> billReserveAmountMap = new HashMap<>(16);
		Map<Long,BigDecimal> billReserveOrginalAmountMap = new HashMap<>(16);
		Map<Long,BigDecimal> billReturnQtyMap = new HashMap<>(16);
		
		// Example for one source row: INCREASE 100 (a creation row, with strategy direction
		// INCREASE) followed by REDUCE 30 gives amount 100 and reserve 100 - 30 = 70. Release
		// quantities are summed as stored, without a sign change.
		for(DynamicObject srcJournal:srcJournalInfo) {
			String srcDirection = srcJournal.getString("direction");
			Long srcEntryid = srcJournal.getLong("entryid");
			
			BigDecimal amount = srcJournal.getBigDecimal("amount");
			BigDecimal originalAmount = srcJournal.getBigDecimal("originalamount");
			BigDecimal returnBaseQty = srcJournal.getBigDecimal("releasebaseqty");
			
			String srcEntityNum = srcJournal.getString("entityid");
			String creditDirection = entityDirectionMap.get(srcEntityNum);
			
			// 源单创建行流水方向记录原值，其余方向金额取反
			if(srcDirection.equals(creditDirection)) {
				// putIfAbsent keeps the first creation row for each source row. Query results are
				// ordered by id, and the recalculation rows come after the main-table rows, so the
				// earliest main-table row wins.
				billAmountMap.putIfAbsent(srcEntryid, amount);
				billOrginalAmountMap.putIfAbsent(srcEntryid, originalAmount);
			}else {
				amount = amount.negate();
				originalAmount = originalAmount.negate();
			}
			
			billReserveAmountMap.put(srcEntryid, billReserveAmountMap.getOrDefault(srcEntryid, BigDecimal.ZERO).add(amount));
			billReserveOrginalAmountMap.put(srcEntryid, billReserveOrginalAmountMap.getOrDefault(srcEntryid, BigDecimal.ZERO).add(originalAmount));
			billReturnQtyMap.put(srcEntryid, billReturnQtyMap.getOrDefault(srcEntryid, BigDecimal.ZERO).add(returnBaseQty));
		}
		
		// Every record is overwritten here; a source row id missing from the sums gets zero for
		// every figure.
		for(Map.Entry<Long, CreditSrcEntryInfo> srcEntryInfoEntry:srcEntryInfoMap.entrySet()) {
			CreditSrcEntryInfo srcEntryInfo = srcEntryInfoEntry.getValue();
			long srcEntryId = srcEntryInfo.getSrcEntryId();
			srcEntryInfo.setAmount(billAmountMap.getOrDefault(srcEntryId, BigDecimal.ZERO));
			srcEntryInfo.setOriginalAmount(billOrginalAmountMap.getOrDefault(srcEntryId, BigDecimal.ZERO));
			srcEntryInfo.setReserveAmount(billReserveAmountMap.getOrDefault(srcEntryId, BigDecimal.ZERO));
			srcEntryInfo.setReserveOriginalAmount(billReserveOrginalAmountMap.getOrDefault(srcEntryId, BigDecimal.ZERO));
			srcEntryInfo.setReleaseBaseQty(billReturnQtyMap.getOrDefault(srcEntryId, BigDecimal.ZERO));
		}		
	}
	
	/**
	 * 源单可用额度按照源单是否存在流水过滤
	 * @param srcEntryInfosMap
	 * @param srcJournalInfo
	 */
	private Map<Long, CreditSrcEntryInfo> filterSrcEntryInfo(Map<Long, List<CreditSrcEntryInfo>> srcEntryInfosMap,DynamicObjectCollection srcJournalInfo){
		// Also returns an empty map when no journals were found, which makes every later step do
		// nothing.
		if(srcEntryInfosMap.isEmpty() || srcJournalInfo==null || srcJournalInfo.isEmpty()) {
			return new HashMap<>(0);
		}
		Set<Long> hasJournalSrcEntryIds = new HashSet<>(16);
		for(DynamicObject srcJournal:srcJournalInfo) {
			hasJournalSrcEntryIds.add(srcJournal.getLong("entryid"));
		}
		// 存在流水的源单信息
		Map<Long,CreditSrcEntryInfo> hasJournalSrcEntryInfoMap = new HashMap<>(16);
		// Only the first source record with stored journals is kept for each downstream row. Lists
		// hold direct sources before farther ones, so direct sources are tried first.
		for(Map.Entry<Long, List<CreditSrcEntryInfo>> srcEntryInfoEntry: srcEntryInfosMap.entrySet()) {
			Long entryId = srcEntryInfoEntry.getKey();
			List<CreditSrcEntryInfo> srcEntryInfos = srcEntryInfoEntry.getValue();
			for(CreditSrcEntryInfo srcEntryInfo:srcEntryInfos) {
				long srcEntryId = srcEntryInfo.getSrcEntryId();
				// 存在源头流水，可用作释放，退出内循环
				if(hasJournalSrcEntryIds.contains(srcEntryId)) {
					// 放入返还map
					hasJournalSrcEntryInfoMap.put(entryId, srcEntryInfo);
					break;
				}
			}
		}
		return hasJournalSrcEntryInfoMap;
	}


	/**
	 * Returns null when there are no source rows; both callers treat null and empty alike.
	 */
	private DynamicObjectCollection getReCalSrcJournalInfo(ReCalTaskParam param,Map<Long, List<CreditSrcEntryInfo>> srcEntryInfoMap) {
		if(srcEntryInfoMap.isEmpty()) {
			return null;
		}
		// 查询源单源头行
		Set<Long> srcEntryIds = new HashSet<>(16);
		for(List<CreditSrcEntryInfo> creditSrcInfos:srcEntryInfoMap.values()) {
			for(CreditSrcEntryInfo creditSrcInfo:creditSrcInfos) {
				srcEntryIds.add(creditSrcInfo.getSrcEntryId());
			}
		}
		
		DynamicObjectCollection srcJournals = new DynamicObjectCollection();
		long taskId = param.getTaskId();
		Date beginDate = param.getBeginDate();
		// Both queries select the same columns, so rows from the main table and the recalculation
		// table can be summed together later.
		String selectFields = "id,originalamount,amount,entryid,createentryid,direction,releasebaseqty,entityid";
		// 重算开始日期之前的流水
		QFilter journalFilter = new QFilter("scheme", "=", scheme.getId())
				.and("entryid","in", srcEntryIds)
				.and("billdate","<", DateUtil.getStartOfDay(beginDate));
				
				
		// Only journals dated before the start of the recalculation begin day are taken from the
		// main table.
		DynamicObjectCollection journalDetails = QueryServiceHelper.query("ccm_journaldetail", selectFields, journalFilter.toArray(),"id");
		srcJournals.addAll(journalDetails);
		
		// 当前重算任务的流水
		QFilter reCalJournalFilter = new QFilter("scheme", "=", scheme.getId())
				.and("entryid","in", srcEntryIds)
				.and("taskid","=", taskId);
		
		journalDetails = QueryServiceHelper.query("ccm_recaljournaldetail", selectFields, reCalJournalFilter.toArray(),"id");
		srcJournals.addAll(journalDetails);

		return srcJournals;
	}
	
	/**
	 * Reads every stored journal of this scheme for the collected source rows, ordered by id, with
	 * no date limit.
	 */
	private DynamicObjectCollection getSrcJournalInfo(Map<Long, List<CreditSrcEntryInfo>> srcEntryInfoMap) {
		if(srcEntryInfoMap.isEmpty()) {
			return null;
		}
		// 查询源单源头行
		Set<Long> srcEntryIds = new HashSet<>(16);
		for(List<CreditSrcEntryInfo> creditSrcInfos:srcEntryInfoMap.values()) {
			for(CreditSrcEntryInfo creditSrcInfo:creditSrcInfos) {
				srcEntryIds.add(creditSrcInfo.getSrcEntryId());
			}
		}
		// 查询主流水
		DynamicObjectCollection srcJournals = new DynamicObjectCollection();
		String selectFields = "id,originalamount,amount,entryid,createentryid,direction,releasebaseqty,entityid";
		QFilter journalFilter = new QFilter("scheme", "=", scheme.getId())
				.and("entryid","in", srcEntryIds);	
				
		DynamicObjectCollection journalDetails = QueryServiceHelper.query("ccm_journaldetail", selectFields, journalFilter.toArray(),"id");
		srcJournals.addAll(journalDetails);

		return srcJournals;
	}
	/**
	 * 查询分录行关联的源单行信息，记录当前单据行与上游占用行的关系，一条下游行关联多条上游行时全部记录
	 * 1、查询当前分录行的直接上游
	 * 2、查询更上游单据信息
	 * 3、过滤不在方案单据策略中的源单，返回结果集
	 * @param bills 当前单据
	 * @return 当前单据分录行ID与源单可释放信息map
	 */
	private Map<Long,List<CreditSrcEntryInfo>> getSrcBillInfo(List<DynamicObject> bills) {
		if(bills == null || bills.isEmpty()) {
			return new HashMap<>(0);
		}
		// 源单行和源单信息
		Map<Long,CreditSrcEntryInfo> creditSrcEntryInfoMap = new HashMap<>(16);

	    // 当前单据分录行和源单信息
		Map<Long,List<CreditSrcEntryInfo>> srcEntryInfoMap = new HashMap<>(16);
		// 1、收集查询直接上游信息
		// 上游单据类型和单据ID
		Map<String,Set<Long>> dirSrcIdMap = new HashMap<>(16);
		// 2、生成直接上游ID和当前单据行ID MAp
		Map<Long,Long> entryId2dirSrcEntryIdMap = buildDirSrcBillInfo(bills, dirSrcIdMap, srcEntryInfoMap,creditSrcEntryInfoMap);
		// 3、存在直接上游时查询更上游关联信息
		if(!dirSrcIdMap.isEmpty()) {
			// 通过BFTracker查询所有上游信息
			Map<Long, List<CreditSrcEntryInfo>> unDirSrcEntryInfoMap = getUnDirSrcBillInfo(dirSrcIdMap,creditSrcEntryInfoMap);
			// 合并上游信息到源头	
			for(Map.Entry<Long, List<CreditSrcEntryInfo>> srcEntryInfoEntry: srcEntryInfoMap.entrySet()) {
				Long entryId = srcEntryInfoEntry.getKey();
				// Only the direct source row last recorded for each downstream row is used to look
				// up farther sources, because entryId2dirSrcEntryIdMap holds one id per row.
				Long dirSrcEntryId = entryId2dirSrcEntryIdMap.get(entryId);
				if(dirSrcEntryId == null || unDirSrcEntryInfoMap.get(dirSrcEntryId) == null) {
					continue;
				}
				srcEntryInfoEntry.getValue().addAll(unDirSrcEntryInfoMap.get(dirSrcEntryId));
			}
		}
		// 剔除不在方案单据策略中的源单
		Iterator<Map.Entry<Long, List<CreditSrcEntryInfo>>> iterator = srcEntryInfoMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Long, List<CreditSrcEntryInfo>> srcInfoEntry = iterator.next();
			List<CreditSrcEntryInfo> srcEntryInfos = srcInfoEntry.getValue();
			// Filtering runs after the merge, so farther sources outside the scheme are dropped
			// too. A downstream row left with no sources is removed from the map.
			srcEntryInfos.removeIf(srcEntryInfo ->{
				return !isSrcEntityInBusinessRoute(srcEntryInfo.getEntityNum());
			});
			
			if(srcEntryInfos.isEmpty()) {
				iterator.remove();
			}
		}
		
		return srcEntryInfoMap;
	}
	
	/**
	 * 查询获取所有上游信息
	 * @param dirSrcIdMap 直接上游单据类型和单据ID
	 * @param creditSrcEntryInfoMap 所有源单行信息
	 * @return 直接上游行-所有更上游信息 
	 */
	private Map<Long,List<CreditSrcEntryInfo>> getUnDirSrcBillInfo(Map<String, Set<Long>> dirSrcIdMap,Map<Long, CreditSrcEntryInfo> creditSrcEntryInfoMap) {
		// 直接上游行-所有更上游
		Map<Long,List<CreditSrcEntryInfo>> srcCreditSrcEntryInfoMap = new HashMap<>(16);
		// One tracker call per direct-source entity loads the upward link tree of the direct
		// source bills.
		for(Map.Entry<String, Set<Long>> dirSrcIdEntry: dirSrcIdMap.entrySet()) {
			String entityNum = dirSrcIdEntry.getKey();
			Set<Long> srcIds = dirSrcIdEntry.getValue();
			// 执行查询获取所有上游信息
			List<BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityNum, srcIds.toArray(new Long[0]), OperateOption.create());
			
			for(BFRowLinkUpNode upNode: upNodes) {
				BFRowId rowId = upNode.getRowId();
				// Each up node is a direct source row; its entry id is the key that getSrcBillInfo
				// matches against the direct source ids it recorded.
				Long entryId = rowId.getEntryId();
				Map<BFRowId, BFRowLinkUpNode> sNodesMap = upNode.getSNodes();
				// 逐层获取所有上游源头行，循环层数控制
				int num = 0;
				// The walk stops after 100 levels or when a node has no sources, so a cyclic link
				// chain cannot loop forever. Every source node in a level is recorded, but
				// sNodesMap ends up holding the sources of the last node visited, so only that
				// branch is followed to the next level.
				while(num++ < 100 && sNodesMap != null && !sNodesMap.isEmpty()) {
					for(Map.Entry<BFRowId, BFRowLinkUpNode> sNodeEntry:sNodesMap.entrySet()) {
						BFRowLinkUpNode srcNode = sNodeEntry.getValue();
						BFRowId srcRowId = srcNode.getRowId();
						// The source entity number is resolved from the row's main table id, as in
						// buildDirSrcBillInfo.
						TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcRowId.getMainTableId());
						String srcEntityNumber = tableDefine.getEntityNumber();
						Long srcBillId = srcRowId.getBillId();
						Long srcEntryId = srcRowId.getEntryId();
						
						// Records are shared by source row id with the direct-source pass. Every
						// downstream row that reaches this row gets the same record and sees its
						// later reserve updates.
						CreditSrcEntryInfo creditSrcEntryInfo = creditSrcEntryInfoMap.computeIfAbsent(srcEntryId, k->new CreditSrcEntryInfo(srcEntityNumber, srcBillId, srcEntryId));
						srcCreditSrcEntryInfoMap.computeIfAbsent(entryId, k->new ArrayList<>(16)).add(creditSrcEntryInfo);
						// 下一层上游行
						sNodesMap = srcNode.getSNodes();
					}
				}
			}
		}
		return srcCreditSrcEntryInfoMap;
	}

	/**
	 * 根据单据分录行获取单据关联的直接上游
	 * @param bills 查询单据
	 * @param dirSrcIdMap 直接上游单据类型和单据ID
	 * @param srcCreditSrcEntryInfoMap 直接下游行和直接上游信息
	 * @param creditSrcEntryInfoMap 源单行和源单信息
	 * @return 直接下游分录行ID和关联上游分录行ID映射关系
	 */
	private Map<Long,Long> buildDirSrcBillInfo(List<DynamicObject> bills,Map<String, Set<Long>> dirSrcIdMap,Map<Long, List<CreditSrcEntryInfo>> srcCreditSrcEntryInfoMap, Map<Long, CreditSrcEntryInfo> creditSrcEntryInfoMap) {
		// 单据下游行ID和单据上游行ID映射关系
		Map<Long,Long> entryId2srcEntryIdMap = new HashMap<>(16);
		String entityNum = context.getEntityKey();
		String entryKey = scheme.getBillStrategy(entityNum).getEntryKey();
		// 本场景仅有单据属性分录
		String entryLk = null;
		String entrySid = null;
		String entrySbillid = null;
		String entryStableid = null;
		// The link entity is the LinkEntryType whose parent is the strategy's entry entity. With a
		// blank entry key no entity matches, and the method returns an empty map.
		MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(entityNum);
		// 取单据分录关联属性字段名
		for(Map.Entry<String, EntityType> entityEntry:billEntity.getAllEntities().entrySet()) {
			// 分录key
			String key = entityEntry.getKey();
			// 分录属性（可能是单据体）
			EntityType entryEntity = entityEntry.getValue();
			if(!(entryEntity instanceof LinkEntryType) || entryEntity.getParent() == null || !entryEntity.getParent().getName().equals(entryKey)) {
				continue;
			}
			// 是分录关联类型并取得
			entryLk = key;
			// 源头单据分录行
			entrySid = ((LinkEntryType)entryEntity).getSIdProp().getName();
			// 源头单据ID
			entrySbillid = ((LinkEntryType)entryEntity).getSBillIdProp().getName();
			// 源头单据分录表ID
			entryStableid = ((LinkEntryType)entryEntity).getSTableIdProp().getName();
			// Only the first matching link entity is used.
			break;
		}
		// 存在直接上游关联，处理数据
		if(StringUtils.isNotBlank(entryLk)) {
			// 遍历单据，获取单据关联字段
			for(DynamicObject bill:bills) {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
				for(DynamicObject entry:entries) {
					boolean hasLinkEntry = false;
					// Rows whose type lacks the link property are skipped.
					if(entry.getDataEntityType() instanceof EntryType)
						hasLinkEntry = ((EntryType)entry.getDataEntityType()).findProperty(entryLk) != null;
					
					if(!hasLinkEntry) {
						continue;
					}
					long entryId = entry.getLong("id");
					// 当前单据分录行存在直接上游关联
					DynamicObjectCollection linkEntries = entry.getDynamicObjectCollection(entryLk);
					// 关联信息不为空，加入上游信息
					if(linkEntries!=null&&!linkEntries.isEmpty()) {
						for(DynamicObject linkEntry:linkEntries) {
							// Each link row gives the source table id, bill id and row id; the
							// table id resolves to the source entity number.
							long srcTableId = linkEntry.getLong(entryStableid);
							TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcTableId);
							String srcEntityNumber = tableDefine.getEntityNumber();
							long srcEntryId = linkEntry.getLong(entrySid);
							long srcBillId = linkEntry.getLong(entrySbillid);
							
							// Direct source bill ids are collected per entity for the tracker
							// query in getUnDirSrcBillInfo.
							dirSrcIdMap.computeIfAbsent(srcEntityNumber, k->new HashSet<>(16)).add(srcBillId);
							
							// 缓存直接上游信息
							entryId2srcEntryIdMap.put(entryId, srcEntryId);
							
							// When a row links to several sources, all of them join its list, but
							// the id map above keeps only the last one.
							CreditSrcEntryInfo creditSrcEntryInfo = creditSrcEntryInfoMap.computeIfAbsent(srcEntryId, k->new CreditSrcEntryInfo(srcEntityNumber, srcBillId, srcEntryId));
							srcCreditSrcEntryInfoMap.computeIfAbsent(entryId, k->new ArrayList<>(16)).add(creditSrcEntryInfo);
						}
					}
				}
			}
		}

		return entryId2srcEntryIdMap;
	}


	/**
	 * Returns whether the row adds credit. isAdd is true for INCREASE on a normal operation or
	 * REDUCE on a reverse one, and a negative amount flips the result. Example: REDUCE on a
	 * reverse operation with amount -20 gives isAdd true and negative true, so the result is
	 * false.
	 */
	private boolean isIncrease(boolean isReverseOp, String direction, boolean negative) {
		boolean isAdd = Direction.REDUCE.name().equals(direction) && isReverseOp
				|| Direction.INCREASE.name().equals(direction) && !isReverseOp;
		return isAdd && !negative || !isAdd && negative;
	}

	/**
	 * 载入单据已生成的流水
	 * @param bills 单据
	 * @param billIds 单据ID
	 * @param operateEntryIds 操作分录行ID
	 * @return 流水组
	 */
	@Override
	public List<JournalGroup> loadJournals(List<DynamicObject> bills,Set<Long> billIds, Set<Long> operateEntryIds) {
		
		// Reads the stored creation journals for the given bills and rows, passing the strategy's
		// reverse operations and whether this is a close operation.
		try(Auditable audit = Audit.audit("ccm.loadjournals")) {
			Set<String> reverseOps = context.getStrategyReverseOps();
			JournalReader journalReader = new JournalReader();
			List<JournalGroup> journalGroupList = journalReader.loadCreateJournals(scheme,context.getEntityKey(), reverseOps, context.isCloseOp(),billIds,operateEntryIds);
			logger.info("credit loadJournals is:{}", journalGroupList);
			writeCreateJournalLog(journalGroupList);
			return journalGroupList;
		}
		
	}
	
	/**
	 * Totals one bill row's loaded journals by direction for close processing. Sums are computed
	 * once, on the first getter or balanced call, so details added after that are not counted.
	 */
	private class EntryJournalGroupInfo {
		private boolean calculateAmountCalled = false;
		private BigDecimal originalamountReduce = BigDecimal.ZERO;
		
		private BigDecimal amountReduce = BigDecimal.ZERO;
		private BigDecimal originalamountIncrease = BigDecimal.ZERO;
		
		private BigDecimal amountIncrease = BigDecimal.ZERO;
		private BigDecimal curReleaseQty =  BigDecimal.ZERO;	
		private Long entryId;
		private List<JournalDetail> journalDetailsReduce;
		
		private List<JournalDetail> journalDetailsIncrease;
		 
		public EntryJournalGroupInfo(){
			journalDetailsReduce = new ArrayList<>();
			journalDetailsIncrease = new ArrayList<>();
		}
		
		public void add2DetailsReduce(JournalDetail journalDetail) {
			this.journalDetailsReduce.add(journalDetail);
		}
		
		public void add2DetailsIncrease(JournalDetail journalDetail) {
			this.journalDetailsIncrease.add(journalDetail);
		}
		
		public Long getEntryId() {
			return entryId;
		}
		
		public void setEntryId(Long entryId) {
			this.entryId = entryId;
		}
		
		public BigDecimal getOriginalamount() {
			if(!calculateAmountCalled) {
				calculate();
			}
			// Returns the net amount as a magnitude: for example, reduce 30 and increase 100 give
			// |30 - 100| = 70.
			return originalamountReduce.abs().subtract(originalamountIncrease.abs()).abs();
		}
		
		public BigDecimal getAmount() {
			if(!calculateAmountCalled) {
				calculate();
			}
			return amountReduce.abs().subtract(amountIncrease.abs()).abs();
		}
		
		public BigDecimal getCurReleaseQty() {
			if(!calculateAmountCalled) {
				calculate();
			}
			return curReleaseQty;
		}
		
		private void calculate() {
			calculateAmountCalled = true;
			if( journalDetailsReduce != null) {
				for(JournalDetail detail : journalDetailsReduce) {
					this.originalamountReduce = this.originalamountReduce.add(detail.getOriginalamount());
					this.amountReduce = this.amountReduce.add(detail.getAmount());
					if(detail.getReleasebaseqty()!= null) {
						// Release quantity is summed from both lists alike, whatever their
						// direction.
						this.curReleaseQty = this.curReleaseQty.add(detail.getReleasebaseqty());
					}
				}
			}
			if( journalDetailsIncrease != null) {
				for(JournalDetail detail : journalDetailsIncrease) {
					this.originalamountIncrease = this.originalamountIncrease.add(detail.getOriginalamount());
					this.amountIncrease = this.amountIncrease.add(detail.getAmount());
					if(detail.getReleasebaseqty()!= null) {
						this.curReleaseQty = this.curReleaseQty.add(detail.getReleasebaseqty());
					}
				}
			}
		}
		
		/**
		 * Compares the signed sums directly, while the getters work with magnitudes; for example,
		 * reduce -50 and increase 50 count as unbalanced here.
		 */
		public boolean balanced() {
			if(!calculateAmountCalled) {
				calculate();
			}
			return (originalamountReduce.compareTo(originalamountIncrease)==0 && amountReduce.compareTo(amountIncrease)==0);
		}
	}
	
	/**
	 * Collects the bills' ids, entry ids and per-bill entry sets under the given entry key; with a
	 * blank key or no bills, all three stay empty.
	 */
	private class SrcBillEntryMappingInfo {
		private Set<Long> billIds = new HashSet<Long>();
		private Set<Long> entryIds = new HashSet<Long>();
		private Map<Long,Set<Long>> billEntryIdsMapping = new HashMap<Long,Set<Long>>();
		
		public void initMapping(List<DynamicObject> bills, String entryKey) {
			if(bills == null || bills.isEmpty() || StringUtils.isBlank(entryKey)) {
				return;
			}
			for(DynamicObject bill : bills) {
				Long billId = bill.getLong("id");
				billIds.add(billId);
				Set<Long> current = new HashSet<>();
				DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
                for(DynamicObject entry:entries){
                	Long entryId = entry.getLong("id");
                	entryIds.add(entryId);
                	current.add(entryId);
                }
                billEntryIdsMapping.put(billId, current);
			}
		}
		
		public Set<Long> getBillIds() {
			return billIds;
		}
		public Set<Long> getEntryIds() {
			return entryIds;
		}
		public Map<Long, Set<Long>> getBillEntryIdsMapping() {
			return billEntryIdsMapping;
		}
	}
	
	/**
	 * Stops with an error while any downstream bill of these rows is unaudited. It then picks the
	 * overdue builder for days and overdueamt and the rule-based builder for every other type,
	 * privilege types included. Finally it loads the stored journals and returns close rows for
	 * entries whose stored journals do not balance.
	 */
	@Override
	public List<JournalGroup> loadJournalsAndBuildJournals(List<DynamicObject> bills, Set<Long> billIds, Set<Long> operateEntryIds) {
		List<JournalGroup> journalGroupListBuild;
		List<JournalGroup> journalGroupListLoad;
		SrcBillEntryMappingInfo mappingInfo;
		try (Auditable audit = Audit.audit("ccm.loadJournalsAndBuildJournals")) {
			mappingInfo = new SrcBillEntryMappingInfo();
			String entryKey = scheme.getBillStrategy(context.getEntityKey()).getEntryKey();
			mappingInfo.initMapping(bills, entryKey);
			
			// The bills and the scheme reach the downstream-audit check through this parameter
			// map.
			Map<String,Object> otherParams = new HashMap<>();
			otherParams.put("bills", bills);
			otherParams.put("scheme", scheme);
			// 存在非审核状态的下游单据时，不允许关闭更新信用
			if(RowOpServiceManager.existUnAuditDownBill(context.getEntityKey(),billIds,entryKey,mappingInfo.getEntryIds(),otherParams)){
				String errmsg = ResManager.loadKDString("存在非审核状态的下游单据，单据关闭更新信用会出现问题，请先审核下游单据。", "CCM-W-537732", "scmc-ccm");
				throw new KDBizException(errmsg);
			}
			
			QuotaType quotaTypeObj = scheme.getQuotaType();
			String quotaType = quotaTypeObj.getQuotaType();
			boolean isOverduDay = quotaType.equals("days") || quotaType.equals("overdueamt");
			JournalBuilder journalBuilder = isOverduDay ? new OverdueDayJournalBuilder(scheme, context)
					: new RuleBasedJournalBuilder(scheme, context);
			journalGroupListBuild = journalBuilder.buildJournals(bills);
			
			JournalReader journalReader = new JournalReader();
			journalGroupListLoad = journalReader.loadJournals(scheme, context.getEntityKey(), billIds, operateEntryIds);
			
			List<JournalGroup> journalGroupNeedReturn = buildCloseReleaseJournal(journalGroupListBuild, journalGroupListLoad);
			logger.info("credit loadJournalsAndBuildJournals is:{}", journalGroupNeedReturn);
			writeCreateJournalLog(journalGroupNeedReturn);
			return journalGroupNeedReturn;
		}
	}

	/**
	 * Groups the loaded journals by entry id into reduce and increase lists and marks the entries
	 * whose totals differ. Each built journal of a marked entry becomes a close row: its amounts
	 * are set to the net loaded amount, its action to CLOSE, its base quantity is reduced by the
	 * released quantity, and its direction is reversed. Built groups with no marked entry are
	 * dropped, and kept groups hold only their close rows. Both JournalDetail and JournalGroup
	 * objects are changed in place.
	 */
	private List<JournalGroup> buildCloseReleaseJournal(List<JournalGroup> journalGroupListBuild, List<JournalGroup> journalGroupListLoad) {
		Map<Long,EntryJournalGroupInfo> groupInfoMap = new HashMap<Long,EntryJournalGroupInfo>();
		for(JournalGroup group : journalGroupListLoad) {
			List<JournalDetail> journals = group.getJournals();
			for(JournalDetail journalDetail : journals) {
				Long entryId = journalDetail.getEntryId();
				EntryJournalGroupInfo groupInfo = groupInfoMap.get(entryId);
				if(groupInfo == null) {
					groupInfo = new EntryJournalGroupInfo();
					groupInfo.setEntryId(journalDetail.getEntryId());
					groupInfoMap.put(entryId, groupInfo);
				}
				// Any direction other than REDUCE, null included, is counted as an increase.
				if(Direction.REDUCE.name().equals(journalDetail.getDirection())) {
					groupInfo.add2DetailsReduce(journalDetail);
				}else {
					groupInfo.add2DetailsIncrease(journalDetail);
				}
			}
		}
		Set<Long> needBuildJournalEntryIds = new HashSet<Long>();
		for(Map.Entry<Long,EntryJournalGroupInfo> mapEntry : groupInfoMap.entrySet()) {
			Long entryId = mapEntry.getKey();
			EntryJournalGroupInfo value = mapEntry.getValue();
			if(!value.balanced()) {
				needBuildJournalEntryIds.add(entryId);
			}
		}
		List<JournalGroup> journalGroupNeedReturn = new ArrayList<JournalGroup>();
		for(JournalGroup  journalGroup : journalGroupListBuild) {
			List<JournalDetail> journals = journalGroup.getJournals();
			List<JournalDetail> journalsNeedReturn = new ArrayList<JournalDetail>();
			boolean journalGroupNeedReturnFlag = false;
			for(JournalDetail journalDetail : journals) {
				Long entryId = journalDetail.getEntryId();
				if(needBuildJournalEntryIds.contains(entryId)) {
					EntryJournalGroupInfo groupInfo = groupInfoMap.get(entryId);
					journalDetail.setOriginalamount(groupInfo.getOriginalamount());
					journalDetail.setAmount(groupInfo.getAmount());
					journalDetail.setAction("CLOSE");
					// Example: a built base quantity of 10, with 4 already released on the stored
					// rows, gives a close quantity of 6.
					journalDetail.setBaseqty(journalDetail.getBaseqty().subtract(groupInfo.getCurReleaseQty()));
					// Example: loaded INCREASE 100 and REDUCE 30 leave 70 open, so a built
					// INCREASE journal becomes a REDUCE close row of 70.
					journalDetail.setDirection(this.getDirectionReverse(journalDetail.getDirection()));
					journalsNeedReturn.add(journalDetail);
					journalGroupNeedReturnFlag = true;
				}
			}
			if(journalGroupNeedReturnFlag) {
				journalGroup.setJournals(journalsNeedReturn);
				journalGroupNeedReturn.add(journalGroup);
			}
		}
		return journalGroupNeedReturn;
	}
	
	/**
	 * An unknown or null input yields REDUCE.
	 */
	private String getDirectionReverse(String direction) {
		return Direction.REDUCE.name().equals(direction) ? Direction.INCREASE.name() : Direction.REDUCE.name();
	}
	
	
	/**
	 * Every method reads these two fields, and none of them reassigns them.
	 */
	public CreditJournalCreateServiceImpl(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.context = context;
	}
	/**
	 * Static factory that does the same as the constructor.
	 */
	public static CreditJournalCreateServiceImpl doCreate(CreditScheme scheme, CreditContext context) {
		return new CreditJournalCreateServiceImpl(scheme, context);
	}
	/**
	 * The service holds nothing that needs releasing, so closing does nothing.
	 */
	@Override
	public void close() throws Exception {
	}	

	
	/**
	 * 创建流水日志记录
	 * @param journalGroupList
	 */
	private void writeCreateJournalLog(List<JournalGroup> journalGroupList) {
		// Groups are logged only when at least one group has a row. An empty list, or groups with
		// no rows, log a message saying that strategy evaluation matched nothing. The log key is
		// creditjournal$$ followed by the scheme number.
		boolean flag = false;
		for (JournalGroup group : journalGroupList) {
			List<JournalDetail> journals = group.getJournals(); 
			if (journals.size() > 0) {
				flag = true;
				break;
			}
		}
		if (flag) {
			CreditLogCollectInfo.collectCreditLogInfo("creditjournal".concat("$$").concat(scheme.getNumber()),
					journalGroupList);
		} else {
			CreditLogCollectInfo.collectCreditLogInfo("creditjournal".concat("$$").concat(scheme.getNumber()),
					ResManager.loadKDString("单据策略取值过程未能匹配生成流水。", "CreditJournalCreateServiceImpl_0", "scmc-ccm"));
		}
		logger.info("credit buildjournals is:{}",journalGroupList.size());
	}
	
	/**
	 * Searches the scheme's bill strategies one by one for this entity key; a null key matches
	 * only a strategy whose entity key is null.
	 */
	protected boolean isSrcEntityInBusinessRoute(String srcEntityKey) {
		List<BillStrategy> billSettings = scheme.getBillStrategies();
		for (BillStrategy billSetting : billSettings) {
			if (Objects.equals(srcEntityKey, billSetting.getEntityKey())) {
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Mutable record for one source row, shared by all downstream rows that reach it. It holds the
	 * journal figures from fillSrcEntryInfoWithJournal, the bill number and base quantity from
	 * fillSrcEntryInfoWithBillInfo, and the reserve that each release subtracts from.
	 */
	private class CreditSrcEntryInfo {
		//保留金额：可释放金额，随着更新减少，0不释放
		// 实体KEY
		private String entityNum;
		// 分录key
		private String entryKey;
		// 上游源单ID
		private long srcId;
		// 上游源单分录行ID
		private long srcEntryId;
		// 上游源单编号
		private String srcBillNo;
		// 源单创建行原币
		private BigDecimal originalAmount = BigDecimal.ZERO;
		// 源单创建行本币
		private BigDecimal amount = BigDecimal.ZERO;
		// （源头）基本数量
		private BigDecimal srcBaseQty = BigDecimal.ZERO;
		// 保留金额
		private BigDecimal reserveAmount = BigDecimal.ZERO;
		//保留原币金额
		private BigDecimal reserveOriginalAmount = BigDecimal.ZERO;
		//已释放基本数量
		private BigDecimal releaseBaseQty = BigDecimal.ZERO;

		
		public CreditSrcEntryInfo(String entityNum,long srcId, long srcEntryId) {
			super();
			this.entityNum = entityNum;
			this.srcId = srcId;
			this.srcEntryId = srcEntryId;
		}
		public String getSrcBillNo() {
			return srcBillNo;
		}
		public void setSrcBillNo(String srcBillNo) {
			this.srcBillNo = srcBillNo;
		}
		public long getSrcId() {
			return srcId;
		}
		public long getSrcEntryId() {
			return srcEntryId;
		}
		public void setSrcEntryId(long srcEntryId) {
			this.srcEntryId = srcEntryId;
		}
		
		public void setSrcId(long srcId) {
			this.srcId = srcId;
		}
		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}
		
		public String getEntityNum() {
			return entityNum;
		}
		public void setEntityNum(String entityNum) {
			this.entityNum = entityNum;
		}
		public String getEntryKey() {
			return entryKey;
		}
		public void setEntryKey(String entryKey) {
			this.entryKey = entryKey;
		}
		public BigDecimal getSrcBaseQty() {
			return srcBaseQty;
		}
		public void setSrcBaseQty(BigDecimal srcBaseQty) {
			this.srcBaseQty = srcBaseQty;
		}
		public BigDecimal getAmount() {
			return amount;
		}
		public BigDecimal getReserveAmount() {
			return reserveAmount;
		}
		public void setReserveAmount(BigDecimal reserveAmount) {
			this.reserveAmount = reserveAmount;
		}
		public BigDecimal getOriginalAmount() {
			return originalAmount;
		}
		public void setOriginalAmount(BigDecimal originalAmount) {
			this.originalAmount = originalAmount;
		}
		public BigDecimal getReserveOriginalAmount() {
			return reserveOriginalAmount;
		}
		public void setReserveOriginalAmount(BigDecimal reserveOriginalAmount) {
			this.reserveOriginalAmount = reserveOriginalAmount;
		}
		public BigDecimal getReserveBaseQty() {
			// The remaining quantity is derived rather than stored: for example, source quantity
			// 10 with 4 released gives 6.
			return srcBaseQty.subtract(releaseBaseQty);
		}
		public void setReleaseBaseQty(BigDecimal releaseBaseQty) {
			this.releaseBaseQty = releaseBaseQty;
		}

		public void addReleaseBaseQty(BigDecimal releaseBaseQty) {
			this.releaseBaseQty = this.releaseBaseQty.add(releaseBaseQty);
		}
		/**
		 * The caller passes a signed amount, so a negative release on a negative reserve moves the
		 * reserve toward zero.
		 */
		public void subtractReserveAmount(BigDecimal amount) {
			this.reserveAmount = this.reserveAmount.subtract(amount);
		}
		public void subtractReserveOriginalAmount(BigDecimal originalAmount) {
			this.reserveOriginalAmount = this.reserveOriginalAmount.subtract(originalAmount);
		}
		
	}
}
