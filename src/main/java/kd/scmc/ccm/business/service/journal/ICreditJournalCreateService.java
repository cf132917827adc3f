/*
 * Declares how credit journal groups are built or loaded from bills, including recalculation
 * variants driven by a ReCalTaskParam. Because it extends AutoCloseable, implementations should be
 * closed after use, for example in try-with-resources.
 */
package kd.scmc.ccm.business.service.journal;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.recal.ReCalTaskParam;

/**
 * description: 信控流水创建服务类
 *
 */
public interface ICreditJournalCreateService extends AutoCloseable {

  List<JournalGroup> buildJournals( List<DynamicObject> bills);

  List<JournalGroup> loadJournals(List<DynamicObject> bills, Set<Long> usedBillIds, Set<Long> operateEntryIds);

  List<JournalGroup> loadJournalsAndBuildJournals(List<DynamicObject> bills, Set<Long> usedBillIds, Set<Long> operateEntryIds);

  List<JournalGroup> buildReCalJournals(ReCalTaskParam taskParam, List<DynamicObject> bills);

  List<JournalGroup> buildReCalCloseJournals(ReCalTaskParam taskParam, List<DynamicObject> closeBills, Set<Long> closeBillIds,
                                             Set<Long> closeEntryIds);
}
