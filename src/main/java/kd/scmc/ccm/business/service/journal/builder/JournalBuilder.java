/*
 * Turns the operated bills into journal groups, one group per bill, for credit updating.
 */
package kd.scmc.ccm.business.service.journal.builder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

/**
 * 流水构建器：每张单据一个流水分组
 */
public interface JournalBuilder {

	List<JournalGroup> buildJournals(List<DynamicObject> bills);
}
