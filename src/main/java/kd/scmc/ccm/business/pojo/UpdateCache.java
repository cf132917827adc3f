/*
 * Collects what a credit update produced: archive entries, journal IDs, an operation journal and
 * the lock keys obtained, so they can travel together in one serializable object. The add methods
 * append to the current lists, while the setters replace them.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateCache implements Serializable {
    private List<SimpleArchiveInfo> archiveInfos = new ArrayList<>();
    private List<String> journalIdList = new ArrayList<>();
    private String opJournal;
    /**
     * Unlike the other lists, it starts as null and stays null until setSuccessfulLockKeys is
     * called.
     */
    private List<String> successfulLockKeys;

    public List<String> getJournalIdList() {
        return journalIdList;
    }

    public void setJournalIdList(List<String> journalIdList) {
        this.journalIdList = journalIdList;
    }

    /**
     * Appends every ID from the given list in its order; duplicates are kept.
     */
    public void addJournalIdList(List<String>journalIdList){
        this.journalIdList.addAll(journalIdList);
    }


    public String getOpJournal() {
        return opJournal;
    }

    public void setOpJournal(String opJournal) {
        this.opJournal = opJournal;
    }

    public List<String> getSuccessfulLockKeys() {
        return successfulLockKeys;
    }

    public void setSuccessfulLockKeys(List<String> successfulLockKeys) {
        this.successfulLockKeys = successfulLockKeys;
    }

    public List<SimpleArchiveInfo> getArchiveInfos() {
        return archiveInfos;
    }

    public void setArchiveInfos(List<SimpleArchiveInfo> archiveInfos) {
        this.archiveInfos = archiveInfos;
    }

    public void addArchiveInfo(SimpleArchiveInfo archiveInfo){
        this.archiveInfos.add(archiveInfo);
    }
}
