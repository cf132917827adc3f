/*
 * Decides whether any downstream bill linked from the given source rows is still unaudited.
 * existUnAuditDownBill first builds two sets of entities to watch, one quantity-checked and one
 * amount-checked, and a quantity-control flag for each row. It then walks the BOTP link tree level
 * by level and groups the bill ids and entry ids of watched downstream rows by entity number in
 * DownBillInfo. Last, it runs one existence query per entity for saved or submitted bills and
 * returns true at the first hit.
 */
package kd.scmc.ccm.business.ext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class StandardBillDownNodeService implements DownNodeService {
	
	/**
	 * These status values count as not yet audited, and both go into the billstatus filter of the
	 * final query.
	 */
	public static final String STATUS_SAVE = "A";
	
	public static final String STATUS_SUBMIT = "B";
	
	@Override
	public boolean existUnAuditDownBill(String srcEntityKey, Set<Long> billIds, String entryKey,
			Set<Long> entryIds, Map<String, Object> otherParams) {
		// Both sets depend only on srcEntityKey. For a source not listed, both are empty, so
		// nothing is collected and the method returns false.
		Set<String> qtyDownEntities = getQtyCheckDownEntitys(srcEntityKey, otherParams);
		Set<String> amountDownEntities = getAmountCheckDownEntitys(srcEntityKey, otherParams);
		// A row missing from this map counts as quantity-controlled. The map is filled only for
		// sm_salorder, so a sm_delivernotice row, for example, always watches im_saloutbill.
		Map<Long, Boolean> rowStoreTypeControlMap = getRowStoreTypeIsQtyControlMap(srcEntityKey, entryKey,
				entryIds, otherParams);
		List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(srcEntityKey,
				entryKey, billIds.toArray(new Long[0]), entryIds.toArray(new Long[0]), OperateOption.create());
		Map<String, DownBillInfo> downBillInfoMap = new HashMap<>(bfRowLinkDownNodes.size());
		for (BFRowLinkDownNode downNode : bfRowLinkDownNodes) {
			BFRowId rowId = downNode.getRowId();
			Long entryId = rowId.getEntryId();
			// 判断是否为数量管控
			boolean isQtyControl = rowStoreTypeControlMap.get(entryId) == null ? true : rowStoreTypeControlMap.get(entryId);
			// 下游链追溯
			Map<BFRowId, BFRowLinkDownNode> tNodes = downNode.getTNodes();
			// Each pass visits one downstream level and gathers the next level into nextNodes, so
			// the walk stops after 100 levels. Because the map is keyed by BFRowId, a row reached
			// twice in one level is kept once.
			for (int i = 0; i < 100 && tNodes != null && !tNodes.isEmpty(); i++) {
				Map<BFRowId, BFRowLinkDownNode> nextNodes = new HashMap<>();
				for (Entry<BFRowId, BFRowLinkDownNode> tNodeEntry : tNodes.entrySet()) {
					BFRowLinkDownNode srcNode = tNodeEntry.getValue();
					BFRowId downRowId = srcNode.getRowId();
					// The entity number comes from the table metadata of the row's main table id.
					TableDefine tableDefine = EntityMetadataCache.loadTableDefine(downRowId.getMainTableId());
					String downEntityNumber = tableDefine.getEntityNumber();
					// A row checks one set only: rows flagged for quantity control use the
					// quantity set, and rows flagged false use the amount set, which is
					// ar_finarbill for sales orders.
					boolean needCheck = (isQtyControl && qtyDownEntities.contains(downEntityNumber))
							|| (!isQtyControl && amountDownEntities.contains(downEntityNumber));
					if (needCheck) {
						Long downBillId = downRowId.getBillId();
						Long downEntryId = downRowId.getEntryId();
						DownBillInfo downBillInfo = downBillInfoMap.computeIfAbsent(downEntityNumber,
								k -> new DownBillInfo(downEntityNumber));
						downBillInfo.getDownBillIds().add(downBillId);
						downBillInfo.getDownEntryIds().add(downEntryId);
					}
					// 继续追溯下一层的数据
					if (srcNode.getTNodes() != null) {
						// Unwatched nodes still pass their children on, so a watched bill below an
						// unwatched one is still found.
						nextNodes.putAll(srcNode.getTNodes());
					}
				}
				tNodes = nextNodes;
			}
		}
		if (downBillInfoMap.isEmpty()) {
			return false;
		}
		// 下游存在未审核，返回true
		for (DownBillInfo downBillInfo : downBillInfoMap.values()) {
			String downEntity = downBillInfo.getDownEntity();
			// The entry path differs by entity (see getEntityEntryKey), and bill id, entry id and
			// status A or B must all match.
			QFilter qFilter = new QFilter("id", QCP.in, downBillInfo.getDownBillIds())
					.and(getEntityEntryKey(downEntity) + ".id", QCP.in, downBillInfo.getDownEntryIds())
					.and("billstatus", QCP.in, new String[] { STATUS_SAVE, STATUS_SUBMIT });
			if (QueryServiceHelper.exists(downEntity, qFilter.toArray())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * ar_finarbill keeps its rows under "entry", and every other watched entity uses "billentry".
	 */
	private String getEntityEntryKey(String entity) {
		if ("ar_finarbill".equals(entity)) {
			return "entry";
		} else {
			return "billentry";
		}
	}
	
	/**
	 * Reads loaded sales order bills from otherParams under "bills" and flags each requested entry
	 * id. It returns an empty map for other sources or when no bills are passed.
	 */
	private Map<Long, Boolean> getRowStoreTypeIsQtyControlMap(String entityKey, String entryKey,
			Set<Long> entryIds, Map<String, Object> otherParams) {
		Map<Long, Boolean> controlMap = new HashMap<>(entryIds.size());
		if ("sm_salorder".equals(entityKey)) {
			List<DynamicObject> bills = (List<DynamicObject>) otherParams.get("bills");
			if (bills == null || bills.isEmpty()) {
				return controlMap;
			}
			for (DynamicObject bill : bills) {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
				for (DynamicObject entry : entries) {
					long entryId = entry.getLong("id");
					if (entryIds.contains(entryId)) {
						controlMap.put(entryId, getEntryIsQtyControl(entry, "lineType"));
					}
				}
			}
		}
		return controlMap;
	}
	
	/**
	 * A line type means quantity control when its controlcriterion is "0". If the loaded line type
	 * lacks that property, the full bd_linetype record is fetched from cache first.
	 */
	private boolean getEntryIsQtyControl(DynamicObject entry, String lineTypeField) {
		boolean isQtyControl = false;
		if (StringUtils.isNotBlank(lineTypeField)) {
			DynamicObject lineType = entry.getDynamicObject(lineTypeField);
			// 根据是否有控制纬度以及值判断是否为数量控制
			boolean hasControlField = lineType.getDataEntityType().getProperties().get("controlcriterion") != null;
			if (!hasControlField) {
				lineType = BusinessDataServiceHelper.loadSingleFromCache(lineType.getPkValue(), "bd_linetype");
			}
			isQtyControl = "0".equals(lineType.getString("controlcriterion"));
		}
		return isQtyControl;
	}
	
	/**
	 * Sales orders watch sm_delivernotice and im_saloutbill, while sm_delivernotice and
	 * sm_returnapply watch im_saloutbill only.
	 */
	private Set<String> getQtyCheckDownEntitys(String srcEntityKey, Map<String, Object> otherParams) {
		Set<String> entityKeyList = new HashSet<>();
		if (srcEntityKey.equals("sm_salorder")) {
			entityKeyList.add("sm_delivernotice");
			entityKeyList.add("im_saloutbill");
		} else if (srcEntityKey.equals("sm_delivernotice")) {
			entityKeyList.add("im_saloutbill");
		} else if (srcEntityKey.equals("sm_returnapply")) {
			entityKeyList.add("im_saloutbill");
		}
		return entityKeyList;
	}
	
	private Set<String> getAmountCheckDownEntitys(String srcEntityKey, Map<String, Object> otherParams) {
		Set<String> entityKeys = new HashSet<>();
		if (srcEntityKey.equals("sm_salorder")) {
			entityKeys.add("ar_finarbill");
		}
		return entityKeys;
	}
	
	/**
	 * Holds the ids to query for one downstream entity, and both sets drop duplicates, so a bill
	 * with several linked rows adds its id once.
	 */
	private class DownBillInfo {
		
		private String downEntity;
		
		private Set<Long> downBillIds = new HashSet<>(16);
		
		private Set<Long> downEntryIds = new HashSet<>(16);
		
		public DownBillInfo(String downEntity) {
			super();
			this.downEntity = downEntity;
		}
		
		public String getDownEntity() {
			return downEntity;
		}
		
		public void setDownEntity(String downEntity) {
			this.downEntity = downEntity;
		}
		
		public Set<Long> getDownBillIds() {
			return downBillIds;
		}
		
		public void setDownBillIds(Set<Long> downBillIds) {
			this.downBillIds = downBillIds;
		}
		
		public Set<Long> getDownEntryIds() {
			return downEntryIds;
		}
		
		public void setDownEntryIds(Set<Long> downEntryIds) {
			this.downEntryIds = downEntryIds;
		}
		
	}
	
}
